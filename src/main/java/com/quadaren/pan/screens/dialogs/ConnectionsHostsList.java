/*
 * Shows the client's known hosts in a drag-sortable list and keeps that list in step with the
 * multiplayer service. refreshList pulls the hosts JSON from the bound service, turns each host
 * into a TabJoinItem with difficulty and spades icons, and hands the list to the adapter. A change
 * the adapter reports as made by the user triggers the same refresh. A drag writes the new address
 * order back to the service, and HostDragItem builds the floating copy of the dragged row.
 * refreshList and clearList both hold the adapter's locker while rebuilding.
 */
package com.quadaren.pan.screens.dialogs;

import android.content.Context;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.quadaren.pan.R;
import com.quadaren.pan.misc.JsonHelper;
import com.quadaren.pan.misc.SoundsHelper;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.models.TabJoinItem;
import com.quadaren.pan.multiplayer.MultiPlayerService;
import com.quadaren.pan.multiplayer.MultiPlayerServiceFacade;
import com.quadaren.pan.multiplayer.model.ServiceHostItem;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;

public class ConnectionsHostsList {

    /**
     * Time in milliseconds of the last new-row sound; starting at 0 lets the first change always
     * play.
     */
    private long _lastPeepTime = 0;

    private DragListView _listView = null;
    private TextView _tvNoHosts = null;

    public ConnectionsHostsList(View contentView) {

        // When the adapter reports a change made by the user, the whole list is reloaded from the
        // service rather than patched locally.
        ConnectionsHostsAdapter.ICallback callback = new ConnectionsHostsAdapter.ICallback() {
            @Override public void updatedByUser() {
                refreshList();
            }
        };

        final ConnectionsHostsAdapter listAdapter = new ConnectionsHostsAdapter(
                new ArrayList<Pair<Long, TabJoinItem>>(),
                R.layout.dialog_connections_row_host,
                R.id.join_host_dragger,
                callback);

        _tvNoHosts = (TextView) contentView.findViewById(R.id.connections_no_hosts);
        _listView = (DragListView) contentView.findViewById(R.id.connections_listview_hosts);

        // The drag item inflates the same row layout as the adapter, so onBindDragView finds the
        // same view ids in both views.
        _listView.setCustomDragItem(new HostDragItem(contentView.getContext(), R.layout.dialog_connections_row_host));

        _listView.setLayoutManager(new LinearLayoutManager(contentView.getContext()));
        _listView.setAdapter(listAdapter, true);
        _listView.setCanDragHorizontally(false);

        // store the new hosts order in the service after a drag
        _listView.setDragListListener(new DragListView.DragListListener() {
            @Override public void onItemDragStarted(int position) {}
            @Override public void onItemDragging(int itemPosition, float x, float y) {}
            // Runs after the adapter has reordered its items, so the list read here is already in
            // the new order; its addresses, top to bottom, become the service's host order. With
            // no bound service the new order is not stored.
            @Override public void onItemDragEnded(int fromPosition, int toPosition) {
                List<String> addresses = new ArrayList<>();
                List<Pair<Long, TabJoinItem>> list = _listView.getAdapter().getItemList();
                for (Pair<Long, TabJoinItem> item : list) {
                    addresses.add(item.second.Address);
                }
                MultiPlayerService service = MultiPlayerServiceFacade.GetBoundService();
                if (service != null)
                    service.getClientProcessor().setHostsOrder(addresses);
            }
        });
    }

    /**
     * Sets both flags so the list neither reacts nor accepts clicks while disabled.
     */
    public void setEnabled(boolean enabled) {
        _listView.setEnabled(enabled);
        _listView.setClickable(enabled);
    }

    /**
     * Hiding also hides the no-hosts label; showing does not bring it back, since the label is
     * only recomputed by the next list update.
     */
    public void setVisibility(boolean visible) {
        _listView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible)
            _tvNoHosts.setVisibility(View.GONE);
    }

    public boolean getVisibility() {
        return _listView.getVisibility() == View.VISIBLE;
    }

    /**
     * Takes the same lock as refreshList so a clear and a refresh cannot interleave their adapter
     * updates.
     */
    public void clearList() {
        synchronized(((ConnectionsHostsAdapter) _listView.getAdapter()).getLocker()) {
            updateHostsListView(new ArrayList<ServiceHostItem>());
        }
    }

    public void refreshList() {
        Tools.LogDebug("ConnectionsTabJoin - refreshTab!");
        synchronized(((ConnectionsHostsAdapter) _listView.getAdapter()).getLocker()) {

            List<ServiceHostItem> hosts;

            // Without a bound service the list is shown as empty, which also shows the no-hosts
            // label while the list is visible.
            MultiPlayerService service = MultiPlayerServiceFacade.GetBoundService();
            if (service != null) {
                hosts = JsonHelper.FromJson(service.getClientProcessor().getHosts(), new TypeToken<List<ServiceHostItem>>() {});
            }
            else {
                hosts = new ArrayList<>();
            }

            updateHostsListView(hosts);
        }
    }

    /**
     * Callers hold the adapter's locker. Any exception while building or setting the list is
     * logged and swallowed, and the label update at the end still runs.
     */
    private void updateHostsListView(List<ServiceHostItem> hosts) {
        try {
            Tools.LogDebug("updateHostsListView - hosts size: " + hosts.size());
            ConnectionsHostsAdapter adapter = (ConnectionsHostsAdapter)_listView.getAdapter();

            // create the list
            List<TabJoinItem> list = new ArrayList<>();
            for (int i=0; i < hosts.size(); ++i) {
                ServiceHostItem host = hosts.get(i);
                int diff = -1;
                int spades = -1;
                // Settings is read as two characters: the first picks the difficulty icon, the
                // second the spades icon, and an unknown character or a shorter string leaves -1.
                // For example "12" gives the smart difficulty and 3-player spades icons, while "1"
                // gives no icons at all.
                if (host.Settings.length() >= 2) {
                    switch (host.Settings.charAt(0)) {
                        case '0':
                            diff = R.drawable.connections_settings_diff_newbie;
                            break;
                        case '1':
                            diff = R.drawable.connections_settings_diff_smart;
                            break;
                    }
                    switch (host.Settings.charAt(1)) {
                        case '0':
                            spades = R.drawable.connections_settings_spades_off;
                            break;
                        case '1':
                            spades = R.drawable.connections_settings_spades_2pl;
                            break;
                        case '2':
                            spades = R.drawable.connections_settings_spades_3pl;
                            break;
                    }
                }
                list.add(new TabJoinItem
                        (
                                host.Selected, host.Connected, diff, spades,
                                host.PlayerName,
                                host.Address
                        )
                );
            }

            // set the list
            if(adapter.setData(list)) {
                // the list was modified, peep some noise
                long now = System.currentTimeMillis();
                // The sound is throttled to more than 3000 ms since the last one: changes at t and
                // t+2000 give one sound, and another change at t+3001 gives a second.
                if (_lastPeepTime < now - 3000) {
                    SoundsHelper.play(_listView.getContext(), SoundsHelper.ESounds.CONN_NEW_ROW);
                    _lastPeepTime = now;
                }
            }
        }
        catch (Exception ex) {
            Tools.Log("updateHostsListView - ex: " + ex.toString());
        }

        // update label
        _tvNoHosts.setVisibility(hosts.size() == 0 && getVisibility() ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the floating view shown while a row is dragged by copying the pressed row's checkbox,
     * icons, texts and their visibility into a fresh inflation of the row layout.
     */
    private static class HostDragItem extends DragItem {

        public HostDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {

            // checkbox
            CheckBox cb_selectedCV = (CheckBox) clickedView.findViewById(R.id.row_host_selected);
            CheckBox cb_selectedDV = (CheckBox) dragView.findViewById(R.id.row_host_selected);
            cb_selectedDV.setChecked(cb_selectedCV.isChecked());

            // connected
            ImageView iv_connectedCV = (ImageView) clickedView.findViewById(R.id.row_host_connected);
            ImageView iv_connectedDV = (ImageView) dragView.findViewById(R.id.row_host_connected);
            // newDrawable from the constant state gives the drag view its own Drawable instance
            // instead of sharing the row's; the row's image must be non-null here.
            iv_connectedDV.setImageDrawable(iv_connectedCV.getDrawable().getConstantState().newDrawable());
            iv_connectedDV.setVisibility(iv_connectedCV.getVisibility());

            // settings diff icon
            ImageView iv_settingsDiffCV = (ImageView) clickedView.findViewById(R.id.row_host_settings_difficulty);
            ImageView iv_settingsDiffDV = (ImageView) dragView.findViewById(R.id.row_host_settings_difficulty);
            iv_settingsDiffDV.setImageDrawable(iv_settingsDiffCV.getDrawable().getConstantState().newDrawable());
            iv_settingsDiffDV.setVisibility(iv_settingsDiffCV.getVisibility());

            // settings spades icon
            ImageView iv_settingsSpadesCV = (ImageView) clickedView.findViewById(R.id.row_host_settings_spades);
            ImageView iv_settingsSpadesDV = (ImageView) dragView.findViewById(R.id.row_host_settings_spades);
            iv_settingsSpadesDV.setImageDrawable(iv_settingsSpadesCV.getDrawable().getConstantState().newDrawable());
            iv_settingsSpadesDV.setVisibility(iv_settingsSpadesCV.getVisibility());

            // name
            TextView et_nameCV = (TextView) clickedView.findViewById(R.id.row_host_name);
            TextView et_nameDV = (TextView) dragView.findViewById(R.id.row_host_name);
            et_nameDV.setText(et_nameCV.getText());

            // address
            TextView et_addressCV = (TextView) clickedView.findViewById(R.id.row_host_address);
            TextView et_addressDV = (TextView) dragView.findViewById(R.id.row_host_address);
            et_addressDV.setText(et_addressCV.getText());

            // set visuals
            int position = ((Integer)clickedView.findViewById(R.id.row_host).getTag()).intValue();
            // The position comes from the Integer tag on the row's R.id.row_host view, so that tag
            // must be set when the row is bound.
            ConnectionsClientsAdapter.SetRowVisuals(dragView, position, true);

        }
    }
}
