/*
 * Shows the rules layout with a single close button. On the first display it plays a slide-in
 * sound and uses an enter-from-top animation. On later starts it stays silent and uses the
 * leave-only animation. Pressing close plays a click and a slide-off sound, then closes the
 * dialog.
 */
package com.quadaren.pan.screens.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quadaren.pan.R;
import com.quadaren.pan.misc.SoundsHelper;

public class RulesDialog extends BaseDialog {
    public static final int DIALOG_FRAGMENT_ID = 111;
    public static final String DIALOG_FRAGMENT_TAG = "RulesDialog";

    //region Life Cycle
    @Override
    public int getDialogId() { return DIALOG_FRAGMENT_ID; }
    @Override
    public String getDialogTag() { return DIALOG_FRAGMENT_TAG; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_rules, container);

        setOnTouchListener(view.findViewById(R.id.button_rules_close));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!alreadySeen())
            SoundsHelper.play(getActivity(), SoundsHelper.ESounds.DLGSLIDE_ON);
        // alreadySeen is checked again here, so the animation style and the sound decision above
        // always agree.
        getDialog().getWindow().setWindowAnimations(alreadySeen() ? R.style.SlideToTopStyle : R.style.SlideFromTopToTopStyle);
    }
    //endregion

    //region Private Methods
    private void setOnTouchListener(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean retValue = false;
                // Reacts on press; the event is consumed by returning true only for ACTION_DOWN.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    switch (v.getId()) {
                        case R.id.button_rules_close:
                            SoundsHelper.play(getActivity(), SoundsHelper.ESounds.BUT_CLICK);
                            SoundsHelper.play(getActivity(), SoundsHelper.ESounds.DLGSLIDE_OFF);
                            closeDialog();
                            break;
                    }
                    retValue = true;
                }
                return retValue;
            }
        });
    }
    //endregion
}
