/*
 * Creates, configures and shows the app's dialogs, and finds a dialog that is currently on screen.
 * Every Show method makes its dialog non-cancelable, passes any input through an arguments Bundle,
 * and registers it under the dialog's own getDialogTag, which is the tag FindInstance looks up.
 */
package com.quadaren.pan.screens.dialogs;

import android.app.FragmentManager;
import android.os.Bundle;

import com.quadaren.pan.misc.JsonHelper;
import com.quadaren.pan.models.Scores;

public class DialogsFactory {

    /**
     * Returns the fragment for the tag only while its dialog exists and is showing; an unknown
     * tag, or a fragment whose dialog is not created or not showing, yields null.
     */
    public static BaseDialog FindInstance(
            FragmentManager fragmentManager,
            String tag) {
        BaseDialog fragment = (BaseDialog) fragmentManager.findFragmentByTag(tag);
        if (fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing()) {
            fragment = null;
        }
        return fragment;
    }

    public static void ShowWhatsNewDialog(
            FragmentManager fm) {
        BaseDialog f = new WhatsNewDialog();
        f.setCancelable(false);
        f.show(fm, f.getDialogTag());
    }

    public static void ShowPlayerNameDialog(
            FragmentManager fm,
            String name) {
        BaseDialog f = new PlayerNameDialog();
        f.setCancelable(false);
        Bundle bundle = new Bundle();
        bundle.putString(PlayerNameDialog.DIALOG_FRAGMENT_BUNDLE_NAME, name);
        f.setArguments(bundle);
        f.show(fm, f.getDialogTag());
    }

    public static void ShowNewGameDialog(
            FragmentManager fm
    ) {
        BaseDialog f = new NewGameDialog();
        f.setCancelable(false);
        f.show(fm, f.getDialogTag());
    }

    public static void ShowScoreboardDialog(
            FragmentManager fm,
            Scores sc
    ) {
        BaseDialog f = new ScoreboardDialog();
        f.setCancelable(false);
        Bundle bundle = new Bundle();
        // Scores travel as JSON text under "BUNDLE_SCORES"; the dialog has to read the same key
        // and parse it back.
        bundle.putString("BUNDLE_SCORES", JsonHelper.ToJson(sc));
        f.setArguments(bundle);
        f.show(fm, f.getDialogTag());
    }

    public static void ShowConnectionsDialog(
            FragmentManager fm
    ) {
        BaseDialog f = new ConnectionsDialog();
        f.setCancelable(false);
        f.show(fm, f.getDialogTag());
    }

    public static void ShowPlayersNamesDialog(
            FragmentManager fm,
            String namesJsonData
    ) {
        BaseDialog f = new PlayersNamesDialog();
        f.setCancelable(false);
        Bundle bundle = new Bundle();
        // The names JSON is passed through unchanged under "BUNDLE_NAMES_LIST", the key the dialog
        // must read.
        bundle.putString("BUNDLE_NAMES_LIST", namesJsonData);
        f.setArguments(bundle);
        f.show(fm, f.getDialogTag());
    }

    public static void ShowRulesDialog(
            FragmentManager fm
    ) {
        BaseDialog f = new RulesDialog();
        f.setCancelable(false);
        f.show(fm, f.getDialogTag());
    }
}
