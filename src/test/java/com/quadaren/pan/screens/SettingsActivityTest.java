/*
 * Tests SettingsActivity under Robolectric, each test starting after PanHost.freshProcess with
 * newly initialized Settings, checking that preference changes reach the Settings singleton and
 * that the players' names dialog saves or refuses its edits. The helpers find preferences through
 * the list adapter, pick entries in the latest AlertDialog, find the dialog fragment by tag, send
 * touch events for buttons and drags, and idle the main looper after each step so posted work runs
 * before the asserts.
 */
package com.quadaren.pan.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.quadaren.pan.R;
import com.quadaren.pan.engine.PanHost;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.misc.SettingsPreferences;
import com.quadaren.pan.misc.preferences.custom.GameDifficultyPreference.EGameDifficulty;
import com.quadaren.pan.models.PlayersNamesItem;
import com.quadaren.pan.screens.dialogs.BaseDialog;
import com.quadaren.pan.screens.dialogs.DialogsFactory;
import com.quadaren.pan.screens.dialogs.PlayersNamesDialog;
import com.woxthebox.draglistview.DragListView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: the settings screen, its changes reaching Settings and the players' names dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        PanHost.freshProcess();
        Context ctx = RuntimeEnvironment.getApplication();
        Settings.Initialize(ctx, new SettingsPreferences(ctx));
    }

    private void start() {
        // setup() runs the activity through create, start and resume, so its preference list
        // exists for the helpers.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void changedPreferencesReachSettings() {
        start();
        Settings s = Settings.getInstance();
        assertEquals(EGameDifficulty.NEWBIE, s.GameDifficulty.getValue());
        assertTrue(s.AutoSort.getValue()); // now cached

        // Entry 1 of the difficulty list is SMART, one past the NEWBIE default.
        choose(R.string.preferences_game_difficulty_key, 1);
        // A click flips the auto-sort checkbox from its default true to false.
        clickPreference(R.string.preferences_auto_sort_key);
        idle();

        assertEquals(EGameDifficulty.SMART, s.GameDifficulty.getValue());
        assertFalse(s.AutoSort.getValue());
    }

    @Test
    public void playersNamesDialogResultIsSaved() {
        View dialog = openPlayersNames();
        RecyclerView rows = ((DragListView) dialog.findViewById(R.id.players_names_listview)).getRecyclerView();
        assertEquals(4, rows.getChildCount());
        ((CheckBox) row(rows, 3).findViewById(R.id.players_names_active)).setChecked(false);
        // Dragging row 3 onto row 1 reorders players 1,2,3,4 to 1,4,2,3: row 1 then holds the
        // unchecked fourth player, row 2 the second and row 3 the third, as the asserts below read
        // back.
        drag((DragListView) dialog.findViewById(R.id.players_names_listview), row(rows, 3), row(rows, 1));
        // after the drag the second player's row shows the third place
        ((EditText) row(rows, 2).findViewById(R.id.players_names_name)).setText("Zoe");
        press(dialog, R.id.button_names_accept);

        // Accept on valid input closes the dialog, so its fragment is no longer found.
        assertNull(DialogsFactory.FindInstance(activity.getFragmentManager(), PlayersNamesDialog.DIALOG_FRAGMENT_TAG));
        List<PlayersNamesItem> players = Settings.getInstance().PlayersNames.getValue().getAllPlayers();
        assertEquals(activity.getString(R.string.players_names_default_4), players.get(1).Name);
        assertFalse(players.get(1).Active);
        assertEquals("Zoe", players.get(2).Name);
        assertTrue(players.get(2).Active);
        assertEquals(activity.getString(R.string.players_names_default_3), players.get(3).Name);
    }

    @Test
    public void playersNamesDialogRefusesTooFewActiveAndEmptyName() {
        View dialog = openPlayersNames();
        RecyclerView rows = ((DragListView) dialog.findViewById(R.id.players_names_listview)).getRecyclerView();
        // Unchecking rows 1 to 3 leaves one active player, too few, so accept keeps the dialog
        // open.
        for (int i = 1; i < 4; i++)
            ((CheckBox) row(rows, i).findViewById(R.id.players_names_active)).setChecked(false);
        press(dialog, R.id.button_names_accept);
        assertNotNull(DialogsFactory.FindInstance(activity.getFragmentManager(), PlayersNamesDialog.DIALOG_FRAGMENT_TAG));

        ((CheckBox) row(rows, 2).findViewById(R.id.players_names_active)).setChecked(true);
        ((EditText) row(rows, 1).findViewById(R.id.players_names_name)).setText("");
        // Now two are active but row 1's name is empty, which accept also refuses.
        press(dialog, R.id.button_names_accept);
        assertNotNull(DialogsFactory.FindInstance(activity.getFragmentManager(), PlayersNamesDialog.DIALOG_FRAGMENT_TAG));

        List<PlayersNamesItem> players = Settings.getInstance().PlayersNames.getValue().getAllPlayers();
        // Nothing was saved: all four players are still active and player 1 keeps its default
        // name.
        assertEquals(4, Settings.getInstance().PlayersNames.getValue().getActivePlayers().size());
        assertEquals(activity.getString(R.string.players_names_default_2), players.get(1).Name);
    }

    private void clickPreference(int keyId) {
        String key = activity.getString(keyId);
        ListAdapter adapter = activity.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The list holds android.preference.Preference items; the match is on their key
            // string.
            if (key.equals(((android.preference.Preference) adapter.getItem(i)).getKey())) {
                activity.getListView().performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Picks a list preference's entry in its choice dialog. */
    private void choose(int keyId, int entry) {
        clickPreference(keyId);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
        idle();
    }

    private View openPlayersNames() {
        start();
        clickPreference(R.string.preferences_players_names_key);
        BaseDialog f = DialogsFactory.FindInstance(activity.getFragmentManager(), PlayersNamesDialog.DIALOG_FRAGMENT_TAG);
        assertNotNull(f);
        return f.getDialog().getWindow().getDecorView();
    }

    private void press(View dialog, int buttonId) {
        long t = SystemClock.uptimeMillis();
        // Sends one ACTION_DOWN at (1, 1) in the button's coordinates, with no ACTION_UP.
        dialog.findViewById(buttonId).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
    }

    private static View row(RecyclerView rows, int position) {
        // findViewHolderForAdapterPosition gives null for a row not laid out; with four rows all
        // four are.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Drags a row by its grab handle onto the place of another row. */
    private void drag(DragListView list, View from, View to) {
        View handle = from.findViewById(R.id.players_names_dragger);
        // x is the handle's horizontal centre, y the middle of the dragged row and toY the middle
        // of the target row.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = from.getTop() + from.getHeight() / 2f;
        float toY = to.getTop() + to.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / 10, 0));
        // The release comes at t + 300, 100 ms after the last move, at the target.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, toY, 0));
        idle();
    }

    private static void idle() {
        // Runs what is due on the main looper now; delayed posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
