/*
 * Checks the first launch of MainActivity through PanHost, starting from fresh preferences. The
 * splash gives way to the table, the what's-new dialog comes first, then the player-name dialog,
 * and only after a valid name is the game unpaused and dealt. The second test shows that both
 * dialogs stay shut on a later start within the same test, because the answers are kept in
 * preferences between hosts.
 */
package com.quadaren.pan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.engine.PanHost;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.screens.dialogs.DialogsFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the start, from the splash to the table and the start dialogs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private PanHost host;

    @After
    public void close() {
        // There is no null check, because every test creates its host before anything else runs.
        host.close();
    }

    private boolean open(String tag) {
        return DialogsFactory.FindInstance(host.activity.getFragmentManager(), tag) != null;
    }

    @Test
    public void startAsksWhatsNewThenThePlayersNameThenDeals() {
        host = new PanHost();
        // The first 500 ms let the splash run before the dialog is awaited.
        host.runFor(500);
        assertTrue(host.runUntil(() -> open("WhatsNewDialog"), 10000));
        assertEquals(View.GONE, host.activity.findViewById(R.id.splash_view).getVisibility());
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.cards_view).getVisibility());

        // The what's-new dialog closes through the same button id as the rules dialog.
        host.touch(host.find(R.id.button_rules_close));
        assertTrue(host.runUntil(() -> open("PlayerNameDialog"), 5000));
        // The name dialog opens only once the what's-new dialog is gone.
        assertTrue(!open("WhatsNewDialog"));

        EditText name = (EditText) host.find(R.id.player_name_conf_text);
        // An empty name and a 21-character name both leave the dialog open, which bounds the
        // accepted name at both ends.
        name.setText("");
        host.touch(host.find(R.id.button_player_name_accept));
        host.runFor(200);
        assertTrue("an empty name is refused", open("PlayerNameDialog"));
        name.setText("abcdefghijklmnopqrstu");
        host.touch(host.find(R.id.button_player_name_accept));
        host.runFor(200);
        assertTrue("21 characters are refused", open("PlayerNameDialog"));

        name.setText("Kasia");
        host.touch(host.find(R.id.button_player_name_accept));
        assertTrue(host.runUntil(() -> !open("PlayerNameDialog"), 5000));
        // The accepted name becomes the first player's name in Settings and NameConfirmed is set,
        // the preference that ScreenJobsTest writes to skip this dialog.
        assertEquals("Kasia", Settings.getInstance().PlayersNames.getValue().getAllPlayers().get(0).Name);
        assertTrue(Settings.getInstance().NameConfirmed.getValue());
        // The game is unpaused only after the name is accepted, and the first player's fan then
        // receives its cards.
        assertTrue(host.runUntil(() -> !GameEngine.getInstance().isPausedGame(), 5000));
        assertTrue(host.runUntil(() -> GameEngine.getInstance().getAllPlayers().get(0).getFan().getCards().size() > 0, 10000));
    }

    @Test
    public void theStartDialogsComeOncePerVersion() {
        host = new PanHost();
        assertTrue(host.runUntil(() -> open("WhatsNewDialog"), 10000));
        host.touch(host.find(R.id.button_rules_close));
        assertTrue(host.runUntil(() -> open("PlayerNameDialog"), 5000));
        // Accepting without typing anything must still close the dialog.
        host.touch(host.find(R.id.button_player_name_accept));
        assertTrue(host.runUntil(() -> !open("PlayerNameDialog"), 5000));
        host.close();

        host = new PanHost();
        // The second host runs for 2 s, after which neither dialog may exist while the engine
        // must.
        host.runFor(2000);
        assertNull(DialogsFactory.FindInstance(host.activity.getFragmentManager(), "WhatsNewDialog"));
        assertNull(DialogsFactory.FindInstance(host.activity.getFragmentManager(), "PlayerNameDialog"));
        assertNotNull(GameEngine.getInstance());
    }
}
