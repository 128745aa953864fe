/*
 * Asks for the player's name and returns it through closeDialogWithResult once it passes a length
 * check. The starting text comes from the arguments Bundle and is replaced by the saved text after
 * recreation. onSaveInstanceState copies the current edit text into _name and the saved state, so
 * typed text survives a configuration change.
 */
package com.quadaren.pan.screens.dialogs;

import android.os.Bundle;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quadaren.pan.R;
import com.quadaren.pan.misc.SoundsHelper;

public class PlayerNameDialog extends BaseDialog {

    // -------------------------------
    // Static Fields
    // -------------------------------
    public static final String DIALOG_FRAGMENT_TAG = "PlayerNameDialog";
    public static final int DIALOG_FRAGMENT_ID = 106;
    /**
     * Argument key the factory uses to pass the current name in.
     */
    public static final String DIALOG_FRAGMENT_BUNDLE_NAME = "DIALOG_FRAGMENT_BUNDLE_NAME";

    /**
     * Key for the typed text in the saved instance state.
     */
    private static final String NAME = "NAME";

    // -------------------------------
    // Fields
    // -------------------------------
    private String _name = "";

    private EditText _etPlayerName = null;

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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // getArguments must be non-null here; DialogsFactory.ShowPlayerNameDialog always sets a
        // Bundle with this key.
        if (bundle.containsKey(DIALOG_FRAGMENT_BUNDLE_NAME)) {
            _name = bundle.getString(DIALOG_FRAGMENT_BUNDLE_NAME);
        }

        if (savedInstanceState != null) {
            // Saved text wins over the argument; if the key is missing the argument name is kept
            // as the default.
            _name = savedInstanceState.getString(NAME, _name);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // create the view
        View v = inflater.inflate(R.layout.dialog_player_name, container);

        setOnTouchListener(v.findViewById(R.id.button_player_name_accept));

        _etPlayerName = (EditText) v.findViewById(R.id.player_name_conf_text);
        _etPlayerName.setText(_name);
        // Puts the cursor after the last character so typing appends to the prefilled name.
        Selection.setSelection(_etPlayerName.getText(), _etPlayerName.length());

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the EditText, so this relies on onCreateView having run before the state is saved.
        _name = _etPlayerName.getText().toString();
        outState.putString(NAME, _name);
    }

    // #endregion

    // #region Private methods
    // -------------------------------

    private void setOnTouchListener(View v) {
        v.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                // Acts on the finger going down; accept is the only button wired here.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    handled = true;
                    switch (v.getId()) {
                        case R.id.button_player_name_accept:
                            SoundsHelper.play(getActivity(), SoundsHelper.ESounds.BUT_CLICK);
                            String playerName = _etPlayerName.getText().toString();
                            // An invalid name leaves the dialog open with nothing else done and no
                            // message shown.
                            if (validate(playerName))
                                closeDialogWithResult(playerName);
                            break;
                    }
                }
                return handled;
            }
        });
    }

    private boolean validate(String playerName) {
        // Accepts 1 to 20 characters: "" and a 21-character name are rejected, "Ann" passes, and
        // spaces count as characters.
        return (playerName.length() != 0 && playerName.length() <= 20);
    }

    // #endregion
}
