/*
 * Adapter for a drag-sortable list of player names, each row showing a face, an active checkbox
 * and an editable name. Items are (id, PlayersNamesItem) pairs, and the id is the stable id the
 * drag list uses. Each ViewHolder owns one listener attached once in its constructor, and every
 * bind points it at the bound position, so typing and checking write straight into the item at
 * that index. The first row is the player: its checkbox is hidden and it is forced active.
 */
package com.quadaren.pan.screens.dialogs;

import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quadaren.pan.R;
import com.quadaren.pan.models.PlayersNames;
import com.quadaren.pan.models.PlayersNamesItem;
import com.quadaren.pan.models.Scores;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

public class PlayersNamesAdapter extends DragItemAdapter<Pair<Long, PlayersNamesItem>, PlayersNamesAdapter.ViewHolder> {

    private int mLayoutId = -1;
    private int mGrabHandleId = -1;
    /**
     * Passed, with the grab handle id, to each ViewHolder to set how a drag is started.
     */
    private boolean mDragOnLongPress = false;

    public PlayersNamesAdapter(
            ArrayList<Pair<Long, PlayersNamesItem>> list,
            int layoutId,
            int grabHandleId,
            boolean dragOnLongPress) {

        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;

        // Stable ids need getUniqueItemId to give each item a distinct value, taken from the
        // pair's first element.
        setHasStableIds(true);
        setItemList(list);
    }

    @Override
    public PlayersNamesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mLayoutId, parent, false);
        return new PlayersNamesAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PlayersNamesAdapter.ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        // set content

        PlayersNamesItem item = mItemList.get(position).second;
        // Must come before setText and setChecked below: those calls fire this listener, and with
        // the previous position they would write this item's name and state into another item.
        holder.myCustomListener.updatePosition(position);

        // Always uses the Happy variant of the item's face.
        int faceResId = PlayersNames.GetFaceResIdSmile(item.FaceId, Scores.EFace.Happy);
        holder.iv_face.setImageResource(faceResId);

        // set the active checkbox hidden, player must be always active
        holder.cb_active.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        // Row 0 is set active in the model, not just on screen, so whichever item is bound there
        // is stored as active, even one unchecked before a drag moved it to the top.
        if (position == 0)
            item.Active = true;
        holder.cb_active.setChecked(item.Active);

        holder.et_name.setText(item.Name);
        holder.et_name.setTextColor(holder.et_name.getContext().getResources().getColor(
                position == 0 ? R.color.players_names_item_text_player : R.color.players_names_item_text));

        // set visuals
        SetRowVisuals(holder.ll_row, position, false);
        // The bound position is kept as the row's tag so code that only holds the view can find
        // its index.
        holder.ll_row.setTag(position);

    }

    /**
     * The background depends only on the dragging flag: the plain row shape for bound rows, the
     * selected shape for a dragged one.
     */
    public static void SetRowVisuals(View v, int position, boolean dragging) {

        // set the visual of the row
        v.setBackgroundResource(
                !dragging
                        ? R.drawable.shape_listview_row
                        : R.drawable.shape_listview_row_selected);
    }

    @Override
    public long getUniqueItemId(int position) {
        return mItemList.get(position).first;
    }

    public class ViewHolder extends DragItemAdapter.ViewHolder {
        public LinearLayout ll_row;
        public ImageView iv_face;
        public CheckBox cb_active;
        public EditText et_name;

        /**
         * One listener per holder, reused across binds; only its position changes.
         */
        public MyCustomItemListener myCustomListener = new MyCustomItemListener();

        public ViewHolder(final View itemView) {

            super(itemView, mGrabHandleId, mDragOnLongPress);

            ll_row = (LinearLayout) itemView.findViewById(R.id.players_names_row);
            iv_face = (ImageView) itemView.findViewById(R.id.players_names_face);
            cb_active = (CheckBox) itemView.findViewById(R.id.players_names_active);
            et_name = (EditText) itemView.findViewById(R.id.players_names_name);

            cb_active.setOnCheckedChangeListener(myCustomListener);
            et_name.addTextChangedListener(myCustomListener);
        }

        @Override
        public void onItemClicked(View view) {
        }

        @Override
        public boolean onItemLongClicked(View view) {
            return true;
        }
    }

    private class MyCustomItemListener implements TextWatcher, CompoundButton.OnCheckedChangeListener
    {
        /**
         * Index into the adapter's item list, set on each bind.
         */
        private int position;

        public void updatePosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Writes on every keystroke, and also when onBindViewHolder sets the text.
            PlayersNamesItem item = getItemList().get(position).second;
            item.Name = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) { }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Also fires when onBindViewHolder sets the checked state, writing back the same
            // value.
            PlayersNamesItem item = getItemList().get(position).second;
            item.Active = isChecked;
        }
    }
}
