/*
 * Offers the new-game choice with three buttons and closes on the first touch of any of them,
 * handing the choice back as an integer result: 0 for close, 1 for single player, 2 for
 * multiplayer. onCreateView attaches one touch listener per button, and onStart sizes the window
 * to its content.
 */
package com.quadaren.pan.screens.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quadaren.pan.R;
import com.quadaren.pan.misc.SoundsHelper;

public class NewGameDialog extends BaseDialog {

    // -------------------------------
    // Static Fields
    // -------------------------------
    public static final String DIALOG_FRAGMENT_TAG = "NewGameDialog";
    public static final int DIALOG_FRAGMENT_ID = 101;

    // #region BaseDialog methods
    // -------------------------------

    @Override
    public int getDialogId() {
        return DIALOG_FRAGMENT_ID;
    }

    @Override
    public String getDialogTag() {
        return DIALOG_FRAGMENT_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_new_game, container);

        // One listener setup serves all three buttons; the switch on the view id decides the
        // result.
        setOnTouchListener(v.findViewById(R.id.button_new_game_single));
        setOnTouchListener(v.findViewById(R.id.button_new_game_multi));
        setOnTouchListener(v.findViewById(R.id.button_new_game_close));

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Called after super.onStart so the dialog window exists; wrap_content on both axes makes
        // the window fit the inflated layout.
        getDialog().getWindow().setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // #endregion

    // #region Listeners
    // -------------------------------

    public void setOnTouchListener(View v) {
        v.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                // Acts on the finger going down, not on release, so the dialog closes as soon as a
                // button is touched; the down event is consumed and any other action returns
                // false.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    handled = true;
                    // An id not in the switch still counts as handled but closes nothing.
                    switch (v.getId()) {
                        case R.id.button_new_game_close:
                            SoundsHelper.play(getActivity(), SoundsHelper.ESounds.BUT_CLICK);
                            closeDialogWithResult(0);
                            break;
                        case R.id.button_new_game_single:
                            SoundsHelper.play(getActivity(), SoundsHelper.ESounds.BUT_CLICK);
                            closeDialogWithResult(1);
                            break;
                        case R.id.button_new_game_multi:
                            SoundsHelper.play(getActivity(), SoundsHelper.ESounds.BUT_CLICK);
                            closeDialogWithResult(2);
                            break;
                    }
                }
                return handled;
            }
        });
    }

    // #endregion
}
