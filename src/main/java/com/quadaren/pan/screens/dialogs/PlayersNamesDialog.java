/*
 * Lets the user edit, reorder and enable player names, then closes with the resulting list. The
 * list arrives as a JSON string, either in the fragment arguments or, after recreation, in the
 * saved state. Gson parses it into id/item pairs, which are shown in a drag-and-drop list through
 * PlayersNamesAdapter. The same list instance that goes to the adapter is the one validated and
 * returned on accept. onSaveInstanceState writes it back to JSON, so a recreated dialog picks up
 * where it left off.
 */
package com.quadaren.pan.screens.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.quadaren.pan.R;
import com.quadaren.pan.misc.SoundsHelper;
import com.quadaren.pan.models.PlayersNamesItem;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;

public class PlayersNamesDialog extends BaseDialog {
    public static final int DIALOG_FRAGMENT_ID = 105;
    public static final String DIALOG_FRAGMENT_TAG = "PlayersNamesDialog";
    public static final String BUNDLE_NAMES_LIST = "BUNDLE_NAMES_LIST";

    //region Constants
    public final static int MAX_CHARS_NAME = 20;
    //endregion
    //region Fields
    private ArrayList<Pair<Long, PlayersNamesItem>> _dragItemArrayList = null;
    //endregion

    //region Life Cycle
    @Override
    public int getDialogId() { return DIALOG_FRAGMENT_ID; }
    @Override
    public String getDialogTag() { return DIALOG_FRAGMENT_TAG; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // retrieve input parameters
        Bundle bundle = getArguments();
        String jsonString;
        // Saved state takes priority over the arguments, because the arguments only hold the
        // initial list and would discard edits made before a configuration change.
        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_NAMES_LIST))
            jsonString = savedInstanceState.getString(BUNDLE_NAMES_LIST);
        else
            jsonString = bundle.getString(BUNDLE_NAMES_LIST);
        // convert json string to object and store it
        Gson gson = new GsonBuilder().create();
        // The anonymous TypeToken subclass keeps the full generic type at runtime, so Gson builds
        // Pair<Long, PlayersNamesItem> elements rather than plain maps.
        java.lang.reflect.Type listType = new TypeToken<ArrayList<Pair<Long, PlayersNamesItem>>>() {}.getType();
        _dragItemArrayList = gson.fromJson(jsonString, listType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_players_names, container);

        setOnTouchListener(view.findViewById(R.id.button_names_cancel));
        setOnTouchListener(view.findViewById(R.id.button_names_accept));

        DragListView dragListView = ((DragListView) view.findViewById(R.id.players_names_listview));
        dragListView.setCustomDragItem(new CustomDragItem(getActivity(), R.layout.dialog_players_names_row));
        dragListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        PlayersNamesAdapter listAdapter = new PlayersNamesAdapter(
                _dragItemArrayList,
                R.layout.dialog_players_names_row, R.id.players_names_dragger, false);
        dragListView.setAdapter(listAdapter, true);
        // Rows can only be dragged vertically, matching the vertical LinearLayoutManager set
        // above.
        dragListView.setCanDragHorizontally(false);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sets the size in onStart because the dialog window exists by then; wrapping content
        // keeps the dialog only as large as its layout.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // store the current names list as json
        outState.putString(BUNDLE_NAMES_LIST, new GsonBuilder().create().toJson(_dragItemArrayList));
    }
    //endregion

    //region Private Methods
    private static class CustomDragItem extends DragItem {
        public CustomDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // Relies on the adapter having stored the row position as an Integer tag on the row
            // view; a missing tag would fail when unboxed.
            int position = ((Integer) clickedView.findViewById(R.id.players_names_row).getTag());

            EditText et_nameCV = ((EditText) clickedView.findViewById(R.id.players_names_name));
            EditText et_nameDV = ((EditText) dragView.findViewById(R.id.players_names_name));
            et_nameDV.setText(et_nameCV.getText());
            et_nameDV.setTextColor(et_nameCV.getCurrentTextColor());

            ImageView iv_faceCV = ((ImageView) clickedView.findViewById(R.id.players_names_face));
            ImageView iv_faceDV = ((ImageView) dragView.findViewById(R.id.players_names_face));
            // Creates a new drawable from the constant state, so the floating drag copy does not
            // share bounds or state with the drawable still shown in the row.
            iv_faceDV.setImageDrawable(iv_faceCV.getDrawable().getConstantState().newDrawable());

            CheckBox cb_activeCV = ((CheckBox) clickedView.findViewById(R.id.players_names_active));
            CheckBox cb_activeDV = ((CheckBox) dragView.findViewById(R.id.players_names_active));
            // The first row is drawn as always active, with its checkbox hidden, whatever the
            // row's own checkbox says.
            cb_activeDV.setChecked(position == 0 ? true : cb_activeCV.isChecked());
            cb_activeDV.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);

            PlayersNamesAdapter.SetRowVisuals(dragView, position, true);
        }
    }

    private void setOnTouchListener(View view){
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean retValue = false;
                // Acts on the press rather than the release. It returns true only for ACTION_DOWN,
                // which consumes that event.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    switch (v.getId()) {
                        case R.id.button_names_cancel:
                            SoundsHelper.play(getActivity(), SoundsHelper.ESounds.BUT_CLICK);
                            closeDialog();
                            break;
                        case R.id.button_names_accept:
                            SoundsHelper.play(getActivity(), SoundsHelper.ESounds.BUT_CLICK);
                            // If validation fails, the dialog simply stays open with no message.
                            if (validate(_dragItemArrayList))
                                closeDialogWithResult(_dragItemArrayList);
                            break;
                    }
                    retValue = true;
                }
                return retValue;
            }
        });
    }

    /**
     * Returns true only when every name is 1 to 20 characters long and at least two items are
     * active. Example: "Ann", "Bob", "Cy" with only Ann active gives count 1, so false. Any empty
     * name returns false at once, and an empty list gives count 0, so also false.
     */
    private boolean validate(ArrayList<Pair<Long, PlayersNamesItem>> items){
        int count = 0;
        for (Pair<Long, PlayersNamesItem> item : items){
            if (item.second.Name.length() == 0 || item.second.Name.length() > MAX_CHARS_NAME)
                return false;
            else if (item.second.Active)
                count ++;
        }
        return count >= 2;
    }
    //endregion
}
