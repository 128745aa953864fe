/*
 * Backs the draggable hosts list, where each row pairs a Long id with a host item. setData merges
 * a newly received host list into the rows by matching Address, keeping existing ids. A checkbox
 * click takes the adapter's lock and clears every selection. It then selects at most the clicked
 * host, tells the client processor which address to use (an empty string for none) and reports
 * through the callback. The same lock object is handed out so other code can synchronize with
 * these clicks.
 */
package com.quadaren.pan.screens.dialogs;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadaren.pan.R;
import com.quadaren.pan.models.TabJoinItem;
import com.quadaren.pan.multiplayer.MultiPlayerService;
import com.quadaren.pan.multiplayer.MultiPlayerServiceFacade;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Each row pairs a stable id with its host item. The id, not the position, is returned by
 * getUniqueItemId because stable ids are on.
 */
public class ConnectionsHostsAdapter extends DragItemAdapter<Pair<Long, TabJoinItem>, ConnectionsHostsAdapter.ViewHolder> {

    private int mLayoutId = -1;
    private int mGrabHandleId = -1;
    /**
     * Called after every checkbox click without a null check, so the constructor must receive a
     * non-null callback.
     */
    private ICallback mCallback = null;

    private Object _locker;

    public interface ICallback {
        void updatedByUser();
    }

    public ConnectionsHostsAdapter(ArrayList<Pair<Long, TabJoinItem>> list, int layoutId, int grabHandleId, ICallback callback) {
        _locker = new Object();
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mCallback = callback;
        // Stable ids must be switched on before the adapter is attached to a RecyclerView;
        // RecyclerView rejects the change once observers are registered.
        setHasStableIds(true);
        setItemList(list);
    }

    /** Returns locker to be used by the list handler for thread safety. */
    public Object getLocker() {
        return _locker;
    }

    /** Sets data from the list of host items.
     * @param list A list of host items.
     * @return Is any new host available? */
    public boolean setData(List<TabJoinItem> list) {
        boolean isAnyNew = false;
        List<Pair<Long, TabJoinItem>> listMine = getItemList();

        // First remove items absent in the new list.
        for (int i=listMine.size()-1; i>=0; i--) {
            boolean isAbsent = true;
            for (int j=0; j<list.size(); j++) {
                if ( listMine.get(i).second.Address.equals(list.get(j).Address) ) {
                    // Item from our list also exists in the new list - just update status.
                    listMine.get(i).second.copyFrom(list.get(j));
                    isAbsent = false;
                    break;
                }
            }
            if ( isAbsent ) {
                removeItem(i);
            }
        }

        // Add new items.
        for (int i=0; i < list.size(); i++) {
            boolean isNew = true;
            for (int j=0; j<listMine.size(); j++) {
                if ( list.get(i).Address.equals(listMine.get(j).second.Address) ) {
                    isNew = false;
                    break;
                }
            }
            if ( isNew ) {
                // A new row gets the largest current id plus one. Example: ids 1, 2 and 5 give 6,
                // and an empty list gives 1. The new row stores the incoming item object itself.
                long biggestId = 0;
                for (int j=0; j<listMine.size(); j++) {
                    if ( listMine.get(j).first > biggestId ) biggestId = listMine.get(j).first;
                }
                addItem(getItemList().size(), new Pair<>(biggestId + 1, list.get(i)));
                isAnyNew = true;
            }
        }

        // A full rebind follows the individual removeItem and addItem calls. The return value is
        // true only when at least one host was appended.
        notifyDataSetChanged();

        return isAnyNew;
    }

    @Override
    public ConnectionsHostsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mLayoutId, parent, false);
        return new ConnectionsHostsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ConnectionsHostsAdapter.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        TabJoinItem p = mItemList.get(position).second;
        // The row's listener learns the bound position, so a later checkbox click acts on this
        // row.
        holder.myCustomListener.updatePosition(position);

        holder.cb_selected.setChecked(p.Selected);
        holder.iv_connected.setVisibility(p.Connected ? View.VISIBLE : View.INVISIBLE);
        // A resource id of -1 means there is no icon, and the image is hidden.
        if ( p.SettingsDiffResId == -1 ) {
            holder.iv_settingsDiff.setVisibility(View.INVISIBLE);
        }
        else {
            holder.iv_settingsDiff.setVisibility(View.VISIBLE);
            holder.iv_settingsDiff.setImageResource(p.SettingsDiffResId);
        }
        if ( p.SettingsSpadesResId == -1 ) {
            holder.iv_settingsSpades.setVisibility(View.INVISIBLE);
        }
        else {
            holder.iv_settingsSpades.setVisibility(View.VISIBLE);
            holder.iv_settingsSpades.setImageResource(p.SettingsSpadesResId);
        }
        holder.tv_name.setText(p.Name);
        holder.tv_address.setText(p.Address);
        SetRowVisuals(holder.ll_row, position, false);
        // The row view is tagged with its current position; binding always resets the non-dragging
        // background.
        holder.ll_row.setTag(position);
    }

    public static void SetRowVisuals(View v, int position, boolean dragging) {
        // Dragging rows use the selected shape, and all others use the plain row shape.
        v.setBackgroundResource(!dragging ? R.drawable.shape_listview_row : R.drawable.shape_listview_row_selected);
    }

    @Override
    public long getUniqueItemId(int position) {
        // Returning the pair's id instead of the position keeps ids attached to hosts when rows
        // move or are removed.
        return mItemList.get(position).first;
    }

    /**
     * One listener is created per view holder and reused as the holder is rebound to different
     * positions.
     */
    private class HostRowItemListener implements View.OnClickListener {

        private int position;

        public HostRowItemListener( ) {
        }

        public void updatePosition( int position ) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            synchronized (getLocker()) {
                // The bounds check skips clicks whose stored position no longer exists after the
                // list shrank.
                if (position >= 0 && position < getItemList().size()) {
                    CheckBox cb = (CheckBox) v;
                    // A CheckBox has already toggled its checked state when onClick runs, so this
                    // is the state the user wants.
                    boolean newSelectedState = cb.isChecked();

                    // Clearing the current selection.
                    for (int i = 0; i < mItemList.size(); i++) {
                        TabJoinItem player = getItemList().get(i).second;
                        if (player.Selected) {
                            player.Selected = false;
                            player.Connected = false;
                        }
                    }

                    // Calling the multiplayer service to connect to or disconnect from the selected host.
                    MultiPlayerService service = MultiPlayerServiceFacade.GetBoundService();
                    if (service != null) {
                        if (newSelectedState && position >= 0 && position < getItemList().size()) {
                            TabJoinItem playerToConnectTo = getItemList().get(position).second;
                            playerToConnectTo.Selected = true;
                            service.getClientProcessor().setHostSelected(playerToConnectTo.Address);
                        } else {
                            // Unchecking a row, or having no valid position, sends an empty
                            // address to deselect the host.
                            service.getClientProcessor().setHostSelected("");
                        }
                    }
                    notifyDataSetChanged();
                    mCallback.updatedByUser();
                }
            }
        }
    }

    public class ViewHolder extends DragItemAdapter.ViewHolder {

        public HostRowItemListener myCustomListener = new HostRowItemListener();

        public LinearLayout ll_row;
        public CheckBox cb_selected;
        public ImageView iv_connected;
        public ImageView iv_settingsDiff;
        public ImageView iv_settingsSpades;
        public TextView tv_name;
        public TextView tv_address;

        public ViewHolder(final View itemView) {
            super(itemView, mGrabHandleId, false);
            ll_row = (LinearLayout)itemView.findViewById(R.id.row_host);
            cb_selected = (CheckBox)itemView.findViewById(R.id.row_host_selected);
            iv_connected = (ImageView)itemView.findViewById(R.id.row_host_connected);
            iv_settingsDiff = (ImageView)itemView.findViewById(R.id.row_host_settings_difficulty);
            iv_settingsSpades = (ImageView)itemView.findViewById(R.id.row_host_settings_spades);
            tv_name = (TextView)itemView.findViewById(R.id.row_host_name);
            tv_address = (TextView)itemView.findViewById(R.id.row_host_address);
            // Only the checkbox reacts to clicks: onItemClicked below does nothing, and
            // onItemLongClicked consumes long clicks by returning true.
            cb_selected.setOnClickListener(myCustomListener);
        }

        @Override
        public void onItemClicked(View view) {
        }

        @Override
        public boolean onItemLongClicked(View view) {
            return true;
        }
    }
}
