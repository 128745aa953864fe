/*
 * Drives the multiplayer lobby of MainActivity through PanHost while the test itself acts as the
 * other phone, reading and writing Parse objects through the Parse SDK. setUp resets the broadcast
 * singleton and marks the start dialogs as already seen, so each test begins at a running table.
 * One test sees a stored ParseHost listed, switches to hosting, answers a join query with
 * acceptance and a game start through ParseMessage rows, then leaves through a new single game.
 * The other test closes the lobby and checks that the service stops. Messages to the test's phone
 * are read in creation order through the shared read counter in next().
 */
package com.quadaren.pan.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseQuery;
import com.quadaren.pan.R;
import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.engine.PanHost;
import com.quadaren.pan.engine.states.GameStateManager;
import com.quadaren.pan.misc.JsonHelper;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.multiplayer.messages.OnlineMessage;
import com.quadaren.pan.multiplayer.messages.SetupMessageToClient;
import com.quadaren.pan.multiplayer.messages.SetupMessageToHost;
import com.quadaren.pan.multiplayer.parseserver.classes.ParseHost;
import com.quadaren.pan.multiplayer.parseserver.classes.ParseMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

/**
 * Job 10 through MainActivity: New game -> multiplayer -> the lobby, with the app's own
 * MultiPlayerService on the Parse Server that server/start.sh runs. The test is the other phone,
 * through the Parse SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
    private PanHost host;
    /**
     * Set only by the test that stores a host row; close() deletes that row from the server.
     */
    private ParseHost otherHost = null;

    @Before
    public void start() throws Exception {
        // As in a new process: no receivers left by activities of earlier tests.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        // Marks the current what's-new version as seen and the name as confirmed, so no start
        // dialog opens; commit() writes before the activity reads the preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.preferences_last_version_code_key),
                        app.getResources().getInteger(R.integer.pan_whatsnew_version_code))
                .putBoolean(app.getString(R.string.preferences_name_confirmed_key), true).commit();
        host = new PanHost();
        // Each test starts from a running, unpaused game, allowing up to 30 seconds.
        assertTrue(host.runUntil(() -> GameEngine.getInstance() != null && !GameEngine.getInstance().isPausedGame(), 30000));
    }

    @After
    public void close() throws Exception {
        host.close();
        if (otherHost != null) otherHost.delete();
    }

    /** New game -> multiplayer: the lobby opens, its service starts and logs in as a client. */
    private MultiPlayerService openLobby() {
        // performClick skips touch dispatch; the host's runUntil then runs the work it posts.
        host.activity.findViewById(R.id.button_widget_start).performClick();
        assertTrue(host.runUntil(() -> host.find(R.id.button_new_game_multi) != null, 10000));
        host.touch(host.find(R.id.button_new_game_multi));
        // The lobby counts as open once the service is bound and has logged in as a client.
        assertTrue(host.runUntil(() -> MultiPlayerServiceFacade.GetBoundService() != null
                && MultiPlayerServiceFacade.GetBoundService().getRole() == MultiPlayerService.ERole.Client, 30000));
        return MultiPlayerServiceFacade.GetBoundService();
    }

    /** The row of the list whose name field reads name, once it is shown. */
    private View row(int listId, int nameId, String name) {
        // The one-element array lets the lambda hand back the row; the runUntil result is ignored,
        // and assertNotNull reports a miss with the name.
        View[] found = {null};
        host.runUntil(() -> (found[0] = host.findRow(listId, nameId, name)) != null, 30000);
        assertNotNull(name + " listed", found[0]);
        return found[0];
    }

    @Test
    public void lobbyListsAHost_asHostAcceptsAJoinAndStarts_aNewSingleGameStopsTheService() throws Exception {
        MultiPlayerService service = openLobby();
        otherHost = new ParseHost();
        // A random id per run, so rows left by earlier runs cannot match; the lobby shows this id
        // as the row's address.
        otherHost.setHostId("test-host-" + UUID.randomUUID());
        otherHost.setName("Hosting Hanna");
        otherHost.setVersion(Settings.getInstance().getMultiplayerVersion());
        otherHost.setSettings("12");
        otherHost.save();
        View hanna = row(R.id.connections_listview_hosts, R.id.row_host_name, "Hosting Hanna");
        assertEquals(otherHost.getHostId(), ((TextView) hanna.findViewById(R.id.row_host_address)).getText().toString());

        host.touch(host.find(R.id.conn_host_toggler_host));
        assertTrue(host.runUntil(() -> service.getRole() == MultiPlayerService.ERole.Host, 30000));
        String me = service.getMyAddress();
        // After switching to host, exactly one ParseHost row carries this phone's address.
        ParseQuery<ParseHost> myRow = ParseQuery.getQuery(ParseHost.class).whereEqualTo(ParseHost.ColumnHostId, me);
        assertEquals(1, myRow.count());
        // In the host role the list of other hosts is hidden.
        assertEquals(View.GONE, host.find(R.id.connections_listview_hosts).getVisibility());

        String client = "test-client-" + UUID.randomUUID();
        // The join query comes from a random client address, which next() later reads the replies
        // for.
        send(me, client, new SetupMessageToHost(SetupMessageToHost.EType.CanJoinQuery, "Joining Jo"));
        View jo = row(R.id.connections_listview_clients, R.id.row_client_name, "Joining Jo");
        // Before any player is accepted the start button is invisible.
        assertEquals(View.INVISIBLE, host.find(R.id.button_conn_host_start).getVisibility());
        host.touch(jo.findViewById(R.id.row_client_selected));
        assertEquals(SetupMessageToClient.EType.JoinAccepted, next(client, SetupMessageToClient.class).Type);
        assertEquals(View.VISIBLE, host.find(R.id.button_conn_host_start).getVisibility());

        // Starting sends HostStartsGame to the accepted client, checked by the next line.
        host.touch(host.find(R.id.button_conn_host_start));
        assertEquals(SetupMessageToClient.EType.HostStartsGame, next(client, SetupMessageToClient.class).Type);
        // The test confirms the start message as a client would, then waits for the game to turn
        // multiplayer.
        send(me, client, new SetupMessageToHost(SetupMessageToHost.EType.RequestConfirmation,
                MultiPlayerServiceHelper.GetDataInfoForRequestConfirmation("SetupToClient", "HostStartsGame")));
        assertTrue(host.runUntil(() -> GameEngine.getInstance().getCfg().isMultiplayer(), 30000));
        assertFalse(open("ConnectionsDialog"));
        // Once the game starts, the host row is removed from the server.
        assertEquals(0, myRow.count());

        // New game -> single asks first; yes stops the game (the client is told) and the service
        host.activity.findViewById(R.id.button_widget_start).performClick();
        assertTrue(host.runUntil(() -> host.find(R.id.button_new_game_single) != null, 10000));
        host.touch(host.find(R.id.button_new_game_single));
        assertTrue(host.runUntil(() -> open("MULTIPLAYER_STOP_CONFIRMATION_DLG_FRAG_TAG"), 10000));
        DialogFragment stop = (DialogFragment) host.activity.getFragmentManager().findFragmentByTag("MULTIPLAYER_STOP_CONFIRMATION_DLG_FRAG_TAG");
        ((AlertDialog) stop.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> !GameEngine.getInstance().getCfg().isMultiplayer() && !GameEngine.getInstance().isPausedGame(), 10000));
        // Stopping tells the accepted client that the host closed.
        assertEquals(SetupMessageToClient.EType.HostClosed, next(client, SetupMessageToClient.class).Type);
        assertNull(MultiPlayerServiceFacade.GetBoundService());
        assertFalse(MultiPlayerServiceFacade.IsRunning(host.activity));
        // No service connection is left bound to the application.
        assertEquals(0, shadowOf(host.activity.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void closingTheLobbyStopsTheServiceAndReturnsToTheGame() {
        MultiPlayerService service = openLobby();
        // Opening the lobby pauses the game.
        assertTrue(GameEngine.getInstance().isPausedGame());
        host.touch(host.find(R.id.connections_button_close));
        assertTrue(host.runUntil(() -> !open("ConnectionsDialog") && !GameEngine.getInstance().isPausedGame(), 10000));
        // The service's address becomes empty once it has logged out.
        assertTrue(host.runUntil(() -> service.getMyAddress().isEmpty(), 10000));
        assertNull(MultiPlayerServiceFacade.GetBoundService());
        assertFalse(MultiPlayerServiceFacade.IsRunning(host.activity));
        // Relies on the declaration order of EState: the state is GAME_STARTING or one declared
        // after it.
        assertTrue(GameEngine.getInstance().getCurrentState().compareTo(GameStateManager.EState.GAME_STARTING) >= 0);
    }

    private boolean open(String tag) {
        return host.activity.getFragmentManager().findFragmentByTag(tag) != null;
    }

    /**
     * Counts the messages next() has consumed and is used as the skip offset; there is one counter
     * for every address, and each test here reads for a single client address only.
     */
    private int read = 0;

    /** The next message the app sent to the test's phone at addressTo, unwrapped. */
    private <T> T next(String addressTo, Class<T> type) throws Exception {
        ParseQuery<ParseMessage> query = ParseQuery.getQuery(ParseMessage.class);
        // Oldest first, skipping those already read, so the first result is the next unread
        // message.
        query.whereEqualTo(ParseMessage.ColumnAddressTo, addressTo).orderByAscending("createdAt").setSkip(read);
        List<ParseMessage>[] messages = new List[1];
        assertTrue(host.runUntil(() -> {
            try {
                return !(messages[0] = query.find()).isEmpty();
            } catch (Exception e) {
                return false;
            }
        }, 30000));
        read++;
        // Unwrapped twice: the row's data is an OnlineMessage in JSON, whose Data field holds the
        // JSON of the requested type.
        return JsonHelper.FromJson(JsonHelper.FromJson(messages[0].get(0).getData(), OnlineMessage.class).Data, type);
    }

    private void send(String addressTo, String addressFrom, SetupMessageToHost setupMessage) throws Exception {
        ParseMessage message = new ParseMessage();
        message.setAddressTo(addressTo);
        message.setAddressFrom(addressFrom);
        // Wrapped the same way next() unwraps: the setup message as JSON inside a SetupToHost
        // OnlineMessage, itself stored as JSON.
        message.setData(JsonHelper.ToJson(new OnlineMessage(OnlineMessage.EType.SetupToHost, addressFrom, JsonHelper.ToJson(setupMessage))));
        message.save();
    }
}
