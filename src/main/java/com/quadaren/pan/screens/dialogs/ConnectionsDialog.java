/*
 * Runs the multiplayer connection screen. It makes sure a multiplayer service is running, then
 * mirrors the service's status and role in the labels, the hosts and clients lists and the role
 * and start buttons. Most refreshes go through applyStatusAndRoleChanged, which reads status and
 * role from the bound service and passes them to refreshLabels, refreshLists and refreshButtons.
 * If no service is bound yet, it uses Off and None instead. Button clicks ask the service to
 * switch role or start a game and then refresh. When the service reports Playing with a confirmed
 * start, the dialog starts the multiplayer game in the engine and closes itself.
 */
package com.quadaren.pan.screens.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadaren.pan.R;
import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.misc.SoundsHelper;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.multiplayer.MultiPlayerService;
import com.quadaren.pan.multiplayer.MultiPlayerServiceFacade;

/**
 * The connections dialog
 */
public class ConnectionsDialog extends BaseDialog {
    public static final int DIALOG_FRAGMENT_ID = 112;
    public static final String DIALOG_FRAGMENT_TAG = "ConnectionsDialog";

    private LinearLayout _layoutDetails;
    private LinearLayout _layoutStatus;

    private TextView _tvAddress;
    private TextView _tvName;
    private TextView _tvStatus;

    private Button _hostTogglerHost;
    private Button _hostTogglerClient;
    private Button _butStartGame;

    /**
     * Both lists stay null until onCreateView builds them, and refreshLists and refreshButtons
     * dereference them, so no refresh may run before the view exists.
     */
    private ConnectionsClientsList _listClients = null;
    private ConnectionsHostsList _listHosts = null;

    private TextView _tvGameStarting = null;

    @Override
    public int getDialogId() { return DIALOG_FRAGMENT_ID; }

    @Override
    public String getDialogTag() { return DIALOG_FRAGMENT_TAG; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is started only when none is bound. Its initialization runs in the connected
        // callback, after binding delivers the service. By then onCreateView may already have
        // refreshed with the Off/None fallback, which shows the connecting text.
        if ( MultiPlayerServiceFacade.GetBoundService() == null ) {
            MultiPlayerServiceFacade.StartService(getActivity(), new MultiPlayerServiceFacade.ConnectedListener() {
                @Override
                public void onConnectedListener(MultiPlayerService boundService) {
                    boundService.initializeMultiplayerService();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tools.LogDebug("[ConnectionsDialog] onCreateView");

        View v = inflater.inflate(R.layout.dialog_connections, container);

        _layoutDetails = (LinearLayout)v.findViewById(R.id.connections_details_layout);
        _layoutStatus = (LinearLayout)v.findViewById(R.id.connections_status_layout);

        _tvAddress = (TextView)v.findViewById(R.id.connections_textview_address);
        _tvName = (TextView)v.findViewById(R.id.connections_textview_name);
        _tvStatus = (TextView)v.findViewById(R.id.connections_textview_status);
        _tvGameStarting = (TextView)v.findViewById(R.id.connections_textview_game_starting);

        _hostTogglerHost = (Button)v.findViewById(R.id.conn_host_toggler_host);
        _hostTogglerClient = (Button)v.findViewById(R.id.conn_host_toggler_client);
        _butStartGame = (Button)v.findViewById(R.id.button_conn_host_start);
        setOnClickListener(_hostTogglerHost);
        setOnClickListener(_hostTogglerClient);
        setOnClickListener(_butStartGame);

        // The clients list reports selection changes here, so a full refresh re-evaluates whether
        // the host may start the game (canStartButtonExecute in refreshButtons).
        ConnectionsClientsAdapter.ICallback clientsListCallback = new ConnectionsClientsAdapter.ICallback() {
            @Override
            public void selectionChanged() { applyStatusAndRoleChanged(); }
        };

        // The lists must exist before the applyStatusAndRoleChanged call below, because
        // refreshLists and refreshButtons use them.
        _listHosts = new ConnectionsHostsList(v);
        _listClients = new ConnectionsClientsList(v, clientsListCallback);
        applyStatusAndRoleChanged();
        // The close button is wired through a touch listener and reacts on finger down, not
        // through the click listener used for the other buttons.
        setOnTouchListener(v.findViewById(R.id.connections_button_close));
        return v;
    }

    private void setOnTouchListener(View v) {
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only ACTION_DOWN is consumed; every other touch action returns false and passes
                // through.
                boolean b = false;
                if ( event.getAction() == MotionEvent.ACTION_DOWN) {
                    b = true;
                    switch (view.getId()) {
                        case R.id.connections_button_close:
                            SoundsHelper.play(getActivity(), SoundsHelper.ESounds.BUT_CLICK);
                            MultiPlayerService service = MultiPlayerServiceFacade.GetBoundService();
                            // The service is stopped before the dialog closes, so leaving this
                            // screen ends multiplayer when a service is bound.
                            if ( service != null ) service.stopMultiplayerService();
                            closeDialog();
                            break;
                    }
                }
                return b;
            }
        });
    }

    private void setOnClickListener(View v) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MultiPlayerService service = MultiPlayerServiceFacade.GetBoundService();
                // Without a bound service every button click is ignored.
                if ( service == null ) return;
                switch ( view.getId() ) {
                    case R.id.conn_host_toggler_host:
                        // Pressing the role that is already active does nothing: host is started
                        // only from Client, and stopped only from Host.
                        if ( service.getRole() == MultiPlayerService.ERole.Client ) {
                            service.getClientProcessor().startHost();
                            applyStatusAndRoleChanged();
                        }
                        break;
                    case R.id.conn_host_toggler_client:
                        if ( service.getRole() == MultiPlayerService.ERole.Host ) {
                            service.getHostProcessor().stopHost();
                            applyStatusAndRoleChanged();
                        }
                        break;
                    case R.id.button_conn_host_start:
                        service.getHostProcessor().startGame();
                        refreshLabels();
                        // Start game forces the Playing layout at once instead of re-reading the
                        // service. For Playing, refreshLists and refreshButtons ignore the role,
                        // so None here changes nothing: both lists are hidden, the starting text
                        // shows, and all buttons are disabled.
                        refreshLists(MultiPlayerService.EStatus.Playing, MultiPlayerService.ERole.None);
                        refreshButtons(MultiPlayerService.EStatus.Playing, MultiPlayerService.ERole.None);
                        break;
                }
            }
        });
    }

    /** Refreshes the dialog after the status or role changed. */
    public void applyStatusAndRoleChanged() {
        MultiPlayerService service = MultiPlayerServiceFacade.GetBoundService();

        // Defaults used when no service is bound, which refreshLabels shows as connecting.
        MultiPlayerService.EStatus status = MultiPlayerService.EStatus.Off;
        MultiPlayerService.ERole role = MultiPlayerService.ERole.None;

        if ( service != null) {
            status = service.getStatus();
            role = service.getRole();
        }

        // Playing can only come from a bound service, so service is non-null inside this branch.
        if (status == MultiPlayerService.EStatus.Playing) {
            refreshLabels();
            refreshLists(MultiPlayerService.EStatus.Playing, role);
            refreshButtons(MultiPlayerService.EStatus.Playing, role);

            // Until the start is confirmed, the dialog only shows the starting state. Each later
            // call re-checks, and the confirmed call plays the sound, starts and unpauses the
            // game, and closes the dialog.
            if ( service.isGameStartConfirmed() ) {
                SoundsHelper.play(getActivity(), SoundsHelper.ESounds.MPGAME_BEGINS);
                GameEngine.getInstance().startGameMultiPlayer(MultiPlayerServiceFacade.GetBoundService());
                GameEngine.getInstance().unpauseGame();
                closeDialog();
            }
        }
        else {
            refreshLabels();
            refreshLists(status, role);
            refreshButtons(status, role);
        }
    }

    private void refreshLabels() {
        MultiPlayerService service = MultiPlayerServiceFacade.GetBoundService();
        // A missing service counts as Off. Example: no service bound gives the status panel with
        // the connecting text. A bound service that is Off and not connecting gives disconnected.
        // Any other status hides the status panel and shows this player's name and address.
        if ( service == null || service.getStatus() ==  MultiPlayerService.EStatus.Off) {
            _layoutStatus.setVisibility(View.VISIBLE);
            _layoutDetails.setVisibility(View.INVISIBLE);

            if ( service == null || service.isConnecting() ) {
                _tvStatus.setText(getResources().getString(R.string.connections_connecting));
            }
            else {
                _tvStatus.setText(getResources().getString(R.string.connections_disconnected));
            }

        } else {
            _layoutStatus.setVisibility(View.INVISIBLE);
            _layoutDetails.setVisibility(View.VISIBLE);

            _tvName.setText(service.getMyPlayerName());
            _tvAddress.setText(service.getMyAddress());
        }
    }

    private void refreshButtons(MultiPlayerService.EStatus status, MultiPlayerService.ERole role) {
        // Only Configuring can enable the role toggles, and only in the settled Client or Host
        // roles. The Starting roles show the pending side with the unknown background and keep
        // every button disabled.
        if (status == MultiPlayerService.EStatus.Configuring) {
            switch (role) {
                case None:
                default:
                    _hostTogglerHost.setBackgroundResource(R.drawable.connections_role_host_off);
                    _hostTogglerClient.setBackgroundResource(R.drawable.connections_role_client_off);
                    _hostTogglerHost.setEnabled(false);
                    _hostTogglerClient.setEnabled(false);
                    _butStartGame.setEnabled(false);
                    break;
                case ClientStarting:
                    _hostTogglerHost.setBackgroundResource(R.drawable.connections_role_host_off);
                    _hostTogglerClient.setBackgroundResource(R.drawable.connections_role_client_unknown);
                    _hostTogglerHost.setEnabled(false);
                    _hostTogglerClient.setEnabled(false);
                    _butStartGame.setEnabled(false);
                    break;
                case HostStarting:
                    _hostTogglerHost.setBackgroundResource(R.drawable.connections_role_host_unknown);
                    _hostTogglerClient.setBackgroundResource(R.drawable.connections_role_client_off);
                    _hostTogglerHost.setEnabled(false);
                    _hostTogglerClient.setEnabled(false);
                    _butStartGame.setEnabled(false);
                    break;
                case Client:
                    _hostTogglerHost.setBackgroundResource(R.drawable.connections_role_host_off);
                    _hostTogglerClient.setBackgroundResource(R.drawable.connections_role_client_on);
                    _hostTogglerHost.setEnabled(true);
                    _hostTogglerClient.setEnabled(true);
                    _butStartGame.setEnabled(false);
                    break;
                case Host:
                    _hostTogglerHost.setBackgroundResource(R.drawable.connections_role_host_on);
                    _hostTogglerClient.setBackgroundResource(R.drawable.connections_role_client_off);
                    _hostTogglerHost.setEnabled(true);
                    _hostTogglerClient.setEnabled(true);
                    // Only a host can start, and only when the clients list allows it.
                    _butStartGame.setEnabled(_listClients.canStartButtonExecute());
                    break;
            }
        } else {
            _hostTogglerHost.setBackgroundResource(R.drawable.connections_role_host_off);
            _hostTogglerClient.setBackgroundResource(R.drawable.connections_role_client_off);
            _hostTogglerHost.setEnabled(false);
            _hostTogglerClient.setEnabled(false);
            _butStartGame.setEnabled(false);
        }
        // The start button is hidden whenever it is disabled, so it appears only for a host whose
        // clients list permits starting.
        _butStartGame.setVisibility(_butStartGame.isEnabled() ? View.VISIBLE : View.INVISIBLE);
    }

    private void refreshLists(MultiPlayerService.EStatus status, MultiPlayerService.ERole role) {
        // Arguments to setupLayout are hosts visible, hosts enabled, clients visible, clients
        // enabled. Example: Client shows the hosts list and lets its items be used. Host shows an
        // enabled clients list. ClientStarting shows hosts read-only. Off, None and HostStarting
        // show clients read-only.
        switch (status) {
            case Off:
            default:
                setupLayout(false, false, true, false);
                break;
            case Configuring:
                switch (role) {
                    case None:
                    default:
                        setupLayout(false, false, true, false);
                        break;
                    case ClientStarting:
                        setupLayout(true, false, false, false);
                        break;
                    case HostStarting:
                        setupLayout(false, false, true, false);
                        break;
                    case Client:
                        setupLayout(true, true, false, false);
                        break;
                    case Host:
                        setupLayout(false, false, true, true);
                        break;
                }
                break;
            case Playing:
                setupLayout(false, false, false, false);
                // The game-starting text is made visible only here; no other branch in this dialog
                // changes it.
                _tvGameStarting.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Hidden lists are cleared and visible ones refreshed on every call, so a list shown again is
     * rebuilt rather than showing old rows.
     */
    private void setupLayout(boolean hostsListVisible, boolean hostsListItemsEnabled,
                             boolean clientsListVisible, boolean clientsListItemsEnabled) {
        _listHosts.setVisibility(hostsListVisible);
        _listHosts.setEnabled(hostsListItemsEnabled);
        if ( hostsListVisible ) _listHosts.refreshList(); else _listHosts.clearList();
        _listClients.setVisibility(clientsListVisible);
        _listClients.setEnabled(clientsListItemsEnabled);
        if ( clientsListVisible ) _listClients.refreshList(); else _listClients.clearList();
    }
}
