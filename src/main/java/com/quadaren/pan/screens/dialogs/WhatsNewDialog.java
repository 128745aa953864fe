/*
 * Shows a dialog built from the whats-new layout, whose close button plays a click sound and calls
 * closeDialog as soon as it is pressed. The id and tag it reports through the BaseDialog overrides
 * are fixed constants.
 */
package com.quadaren.pan.screens.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quadaren.pan.R;
import com.quadaren.pan.misc.SoundsHelper;

public class WhatsNewDialog extends BaseDialog {

    public static final int DIALOG_FRAGMENT_ID = 116;
    public static final String DIALOG_FRAGMENT_TAG = "WhatsNewDialog";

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
        View v = inflater.inflate(R.layout.dialog_whatsnew,
                container);

        // Only the close button gets a touch listener, so no other view in the layout reacts to
        // touches through this code.
        setOnTouchListener(v.findViewById(R.id.button_rules_close));

        return v;
    }

    private void setOnTouchListener(View v){
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                boolean ret = false;
                // The dialog closes on press rather than release, and every other touch action
                // returns false.
                if (me.getAction() == MotionEvent.ACTION_DOWN) {
                    ret = true;
                    // Any view other than the close button that reaches this listener still has
                    // its press consumed, but nothing happens.
                    switch (v.getId()) {
                        case R.id.button_rules_close:
                            SoundsHelper.play(getActivity(), SoundsHelper.ESounds.BUT_CLICK);
                            closeDialog();
                            break;
                    }
                }
                return ret;
            }
        });
    }

}
