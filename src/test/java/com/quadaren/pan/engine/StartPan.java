/*
 * Launches MainActivity through PanHost with the screen qualifiers from pan.screen and runs it
 * against real time, writing PNG screens under target/screenshots. Without pan.multiplayer it
 * captures the start dialogs, closes them, lets the game run for pan.seconds and captures the
 * table. With pan.multiplayer set, this process plays one of two phones: it sets a fixed player
 * name, enters the lobby, either hosts and accepts the other name or joins the other name's game,
 * then plays its own turns until the scoreboard and leaves back to a single-player game. Every
 * wait is a runUntil on app state with a timeout that fails with the role and what was missing.
 */
package com.quadaren.pan.engine;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quadaren.pan.R;
import com.quadaren.pan.engine.states.GameStateManager.EState;
import com.quadaren.pan.models.Scores;
import com.quadaren.pan.multiplayer.MultiPlayerService;
import com.quadaren.pan.multiplayer.MultiPlayerServiceFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts Pan as Android would, with Robolectric as the host, and writes the screen with the start
 * dialogs to target/screenshots/pan-start.png; then closes those dialogs as the player would, lets
 * the game run and writes the table to target/screenshots/pan.png. The README's start command,
 * left out of the test run:
 *   mvn -B test -Dtest=StartPan [-Dpan.screen=w411dp-h731dp-port] [-Dpan.seconds=20]
 * With -Dpan.multiplayer=host or client the launcher is the person at that phone instead: the
 * host (Hanna) opens the lobby, hosts, accepts Jo and starts; the client (Jo) joins Hanna's game.
 * Each plays its own moves until the hand ends, then leaves; screens go to
 * target/screenshots/host-*.png or client-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPan {

    /**
     * Created in start() and used by every helper below.
     */
    private PanHost host;
    /**
     * Empty in single-player mode; "host" hosts, and any other non-empty value plays the joining
     * side.
     */
    private String role;

    @Test
    public void start() throws Exception {
        // Qualifiers must be set before PanHost builds the activity, so resources and layout sizes
        // follow them.
        RuntimeEnvironment.setQualifiers(System.getProperty("pan.screen", "w411dp-h731dp-port"));
        role = System.getProperty("pan.multiplayer", "");
        host = new PanHost();
        // Two seconds of running lets the start dialogs open before anything is captured or
        // touched.
        host.runFor(2000);
        if (!role.isEmpty()) {
            multiplayer(role.equals("host"));
            return;
        }
        host.screenshot("target/screenshots/pan-start.png");
        // Then the player closes the start dialogs: what's new, and the offered name is kept.
        host.touch(host.find(R.id.button_rules_close));
        host.runFor(500);
        host.touch(host.find(R.id.button_player_name_accept));
        // pan.seconds must be an integer; any other value throws NumberFormatException.
        host.runFor(1000L * Integer.parseInt(System.getProperty("pan.seconds", "20")));
        File png = host.screenshot("target/screenshots/pan.png");
        host.close();
        System.out.println("Screen written to " + png.getAbsolutePath());
        // Only checks that a non-empty PNG was written; the image itself is for a person to look
        // at.
        assertTrue(png.length() > 0);
    }

    private void say(String what) {
        // Each line carries the role, so the output of two processes run side by side can be told
        // apart.
        System.out.println("[" + role + "] " + what);
    }

    private void shot(String name) throws Exception {
        // Files are named role-name.png, so host and client screens do not overwrite each other.
        say("screen " + host.screenshot("target/screenshots/" + role + "-" + name + ".png"));
    }

    private void waitFor(String what, java.util.function.BooleanSupplier condition, long seconds) {
        // Seconds become milliseconds for runUntil; a timeout fails with what was awaited and the
        // role.
        if (!host.runUntil(condition, seconds * 1000)) throw new AssertionError("[" + role + "] no " + what + " within " + seconds + " s");
    }

    private void multiplayer(boolean hosting) throws Exception {
        // Each side uses a fixed name and looks for the other's fixed name, so two processes with
        // opposite roles find each other.
        String me = hosting ? "Hanna" : "Jo", other = hosting ? "Jo" : "Hanna";
        // The start dialogs: what's new, then the name.
        host.touch(host.find(R.id.button_rules_close));
        waitFor("name dialog", () -> host.find(R.id.player_name_conf_text) != null, 10);
        ((EditText) host.find(R.id.player_name_conf_text)).setText(me);
        host.touch(host.find(R.id.button_player_name_accept));
        // The table counts as reached once the name dialog has gone and the engine is no longer
        // paused.
        waitFor("table", () -> host.find(R.id.player_name_conf_text) == null && !GameEngine.getInstance().isPausedGame(), 20);
        say("started as " + me);

        // New game -> multiplayer: the lobby
        host.touch(host.activity.findViewById(R.id.button_widget_start));
        waitFor("new game dialog", () -> host.find(R.id.button_new_game_multi) != null, 10);
        host.touch(host.find(R.id.button_new_game_multi));
        // The lobby shows the client role with the host switch enabled.
        waitFor("lobby", () -> MultiPlayerServiceFacade.GetBoundService() != null
                && MultiPlayerServiceFacade.GetBoundService().getRole() == MultiPlayerService.ERole.Client
                && host.find(R.id.conn_host_toggler_host) != null && host.find(R.id.conn_host_toggler_host).isEnabled(), 30);
        say("in the lobby as " + MultiPlayerServiceFacade.GetBoundService().getMyAddress());
        if (hosting) {
            host.touch(host.find(R.id.conn_host_toggler_host));
            waitFor("host role", () -> MultiPlayerServiceFacade.GetBoundService().getRole() == MultiPlayerService.ERole.Host, 30);
            say("hosting; waiting for " + other);
            // Up to 300 seconds, because the other process may start much later.
            waitFor(other + " asking to join", () -> host.findRow(R.id.connections_listview_clients, R.id.row_client_name, other) != null, 300);
            View row = host.findRow(R.id.connections_listview_clients, R.id.row_client_name, other);
            say(other + " asks to join from " + ((TextView) row.findViewById(R.id.row_client_address)).getText());
            // Ticking the row's selected box accepts the joining player.
            host.touch(row.findViewById(R.id.row_client_selected));
            // The start button becomes visible and enabled only after a player was accepted.
            waitFor("start button", () -> host.find(R.id.button_conn_host_start).getVisibility() == View.VISIBLE
                    && host.find(R.id.button_conn_host_start).isEnabled(), 10);
            shot("lobby");
            host.touch(host.find(R.id.button_conn_host_start));
            say("accepted " + other + " and started");
        } else {
            say("waiting for " + other + "'s game");
            // The person reads the list for a moment first, while the app drops the hosts of
            // earlier runs that no longer refresh their rows (it checks every TIME_PING_CHECKER).
            long looked = android.os.SystemClock.uptimeMillis() + 2 * MultiPlayerService.TIME_PING_CHECKER;
            waitFor(other + "'s game listed", () -> android.os.SystemClock.uptimeMillis() > looked && host.findRow(R.id.connections_listview_hosts, R.id.row_host_name, other) != null, 300);
            View row = host.findRow(R.id.connections_listview_hosts, R.id.row_host_name, other);
            say(other + " hosts at " + ((TextView) row.findViewById(R.id.row_host_address)).getText() + "; joining");
            host.touch(row.findViewById(R.id.row_host_selected));
            // Accepted once the connected marker shows on the row, or once the row has gone from
            // the hosts list.
            waitFor("acceptance", () -> {
                View r = host.findRow(R.id.connections_listview_hosts, R.id.row_host_name, other);
                return r == null || r.findViewById(R.id.row_host_connected).getVisibility() == View.VISIBLE;
            }, 120);
            shot("lobby");
            say("accepted by " + other + "; waiting for the start");
        }
        GameEngine engine = GameEngine.getInstance();
        // The person sees the game start when its dealt table shows and the players' turns run.
        waitFor("multiplayer game", () -> engine.getCfg().isMultiplayer() && !engine.isPausedGame()
                && engine.isPlayerStatesOngoing(), 120);
        say("game started: " + engine.getCfg().getPlayersNames().getActivePlayers().size() + " players");

        play(engine);
        shot("scoreboard");
        host.touch(host.find(R.id.button_scoreboard_close));
        leave(hosting);
        shot("left");
        host.close();
    }

    /** Plays this phone's moves as the finger would, until the hand ends in the scoreboard. */
    private void play(GameEngine engine) throws Exception {
        // Tracks the previous state, so the other side's move is logged once per entry into the
        // presenting state.
        EState seen = null;
        int mine = 0;
        // Ten minutes of wall time for the whole hand.
        long end = System.currentTimeMillis() + 600000;
        // The hand is over only when the state is TURN_ENDING and the scoreboard's close button
        // can be found.
        while (!(engine.getCurrentState() == EState.TURN_ENDING && host.find(R.id.button_scoreboard_close) != null)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("[" + role + "] the hand did not end");
            host.runFor(50);
            EState state = engine.getCurrentState();
            if (state != seen && state == EState.OPPONENT_MOVE_PRESENTING && engine.getCfg().getLastMove() != null)
                say("the other plays " + engine.getCfg().getLastMove());
            seen = state;
            // A move is played only in the awaiting state while no last move is recorded.
            if (state == EState.MAIN_PLAYER_MOVE_AWAITING && engine.getCfg().getLastMove() == null) {
                host.runFor(500);  // the person looks at the table before moving
                // Holds the same holder lock as PanHost.composeWindow, so no frame is rendered
                // while the move is being made.
                synchronized (((CardsView) host.activity.findViewById(R.id.cards_view)).getHolder()) {
                    say("I play " + CpuHandTest.fingerPlays(engine));
                }
                // The first of this phone's moves is also captured.
                if (++mine == 1) shot("hand");
            }
        }
        // Names and Totals are parallel lists, one entry per active player, read at TURN_ENDING.
        Scores scores = engine.getGameScores().getScores(EState.TURN_ENDING, engine.getCfg().getPlayersNames().getActivePlayers());
        StringBuilder lost = new StringBuilder();
        for (int i = 0; i < scores.Names.size(); i++) lost.append(" ").append(scores.Names.get(i)).append(" ").append(scores.Totals.get(i));
        say("hand over after " + mine + " moves of mine; rounds lost:" + lost);
    }

    /**
     * The client leaves at once: New game -> single, and yes to stopping the game. The host waits
     * for the notice that the other left and answers it; if none comes, it leaves the same way.
     */
    private void leave(boolean hosting) throws Exception {
        // The notice is found by its fragment tag in the activity's fragment manager.
        String notice = "UIMESSAGE_GAME_END_DLG_FRAG_TAG";
        // The host waits up to two minutes for the notice and answers it with the positive button;
        // without a notice it falls through to leave the same way as the client.
        if (hosting && host.runUntil(() -> open(notice), 120000)) {
            shot("notice");
            say("notice: " + ((TextView) host.find(android.R.id.message)).getText());
            host.touch(host.find(android.R.id.button1));
        } else if (!open(notice)) {
            host.touch(host.activity.findViewById(R.id.button_widget_start));
            waitFor("new game dialog", () -> host.find(R.id.button_new_game_single) != null, 10);
            host.touch(host.find(R.id.button_new_game_single));
            waitFor("stop question", () -> open("MULTIPLAYER_STOP_CONFIRMATION_DLG_FRAG_TAG"), 10);
            say("asked: " + ((TextView) host.find(android.R.id.message)).getText() + " - yes");
            host.touch(host.find(android.R.id.button1));
        }
        GameEngine engine = GameEngine.getInstance();
        // Leaving is done when the game is single-player and running, no service is bound and none
        // is listed as running.
        waitFor("single-player game", () -> !engine.getCfg().isMultiplayer() && !engine.isPausedGame()
                && MultiPlayerServiceFacade.GetBoundService() == null && !MultiPlayerServiceFacade.IsRunning(host.activity), 60);
        say("left: single-player game again, multiplayer service stopped");
    }

    private boolean open(String tag) {
        // True while a fragment with this tag is attached to the activity.
        return host.activity.getFragmentManager().findFragmentByTag(tag) != null;
    }
}
