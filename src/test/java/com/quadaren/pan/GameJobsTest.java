/*
 * Drives the whole app under Robolectric through PanHost, touching real views and sending finger
 * events to the cards view, then checks the engine state, Settings and the scoreboard's views.
 * Each test first calls start, and close shuts the host after it. playUntil polls the engine and
 * plays one move each time the main player is to move. It picks that move with putOrTake, or with
 * the breadth-first wayOut search over copies of the table and hands, and makes it by dragging
 * cards. The fields aimToGoOut and hasPut carry that choice from one move to the next within a
 * test.
 */
package com.quadaren.pan;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.view.View;
import android.widget.TextView;

import com.quadaren.pan.ai.PanLogic;
import com.quadaren.pan.arrangers.CardsFan;
import com.quadaren.pan.arrangers.CardsPile;
import com.quadaren.pan.effects.CardsEffectFanTouch;
import com.quadaren.pan.effects.CardsEffectPileTouch;
import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.engine.GameScores;
import com.quadaren.pan.engine.PanHost;
import com.quadaren.pan.engine.states.GameStateManager.EState;
import com.quadaren.pan.helpers.CardBitmapHelper;
import com.quadaren.pan.helpers.DeckHelper;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.misc.SettingsPreferences;
import com.quadaren.pan.misc.preferences.custom.GameDifficultyPreference.EGameDifficulty;
import com.quadaren.pan.models.CardBitmap;
import com.quadaren.pan.models.CardBitmapPosition;
import com.quadaren.pan.models.Deck24;
import com.quadaren.pan.models.FlagStates;
import com.quadaren.pan.models.Model2D;
import com.quadaren.pan.models.MoveItem;
import com.quadaren.pan.models.PanSet;
import com.quadaren.pan.models.Scores;
import com.quadaren.pan.screens.dialogs.DialogsFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;

/** Jobs 2, 7 and 8: a hand played by touch to the scoreboard; the scoreboard; the table's buttons. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {

    /**
     * Total views indexed by player number, as in the scores' Totals; job2 reads the loser's entry
     * and job7 checks all four.
     */
    private static final int[] TOTALS = {R.id.scoreboard_total_p0, R.id.scoreboard_total_p1,
            R.id.scoreboard_total_p2, R.id.scoreboard_total_p3};

    private PanHost host;
    /**
     * aimToGoOut turns on the wayOut search and is cleared once a search finds nothing; hasPut
     * becomes true at the first put, after which putOrTake is asked to take.
     */
    private boolean aimToGoOut, hasPut;

    @After
    public void close() {
        host.close();
    }

    private boolean open(String tag) {
        // A dialog counts as open while the fragment manager still finds it by its tag.
        return DialogsFactory.FindInstance(host.activity.getFragmentManager(), tag) != null;
    }

    private static GameEngine engine() {
        return GameEngine.getInstance();
    }

    private void waitFor(BooleanSupplier condition) {
        // Fails the test unless host.runUntil reports the condition met within its limit of 20000.
        assertTrue(host.runUntil(condition, 20000));
    }

    private boolean shown(int id) {
        return host.activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The app at the fast game speed (a player's setting); once the table shows, its start dialogs
     * closed as the player closes them; then the cards dealt.
     */
    private void start() {
        // Written before the host is built, so the app already has the fast speed when it starts.
        new SettingsPreferences(RuntimeEnvironment.getApplication()).setString("game_speed", "1");
        host = new PanHost();
        // The start dialogs come one after the other, so each one is awaited before its button is
        // touched.
        waitFor(() -> open("WhatsNewDialog"));
        host.touch(host.find(R.id.button_rules_close));
        waitFor(() -> open("PlayerNameDialog"));
        host.touch(host.find(R.id.button_player_name_accept));
        // Ready once the name dialog is gone, the game is not paused and the players' states are
        // ongoing.
        waitFor(() -> !open("PlayerNameDialog") && !engine().isPausedGame() && engine().isPlayerStatesOngoing());
    }

    /** Plays the main player's moves by touch until the condition holds. */
    private void playUntil(BooleanSupplier condition, long timeoutMillis) {
        // Wall-clock deadline, so time spent inside playMainPlayersMove's waits counts against it
        // too.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("in time", System.currentTimeMillis() < end);
            // Moves only while the engine awaits the main player and holds no last move; otherwise
            // the host runs another 50 and the condition is checked again.
            if (engine().getCurrentState() == EState.MAIN_PLAYER_MOVE_AWAITING && engine().getCfg().getLastMove() == null)
                playMainPlayersMove();
            host.runFor(50);
        }
    }

    /** The lowest card that may go on the table (unless taking), else a take of the top cards. */
    private static MoveItem putOrTake(Deck24 table, Deck24 hand, boolean take) {
        PanSet set = new PanSet();
        set.Table = table;
        // A sorted copy of the hand, so the first valid put is the lowest card and the caller's
        // hand stays untouched.
        set.Player = Deck24.newInstance().add(hand).sort();
        // When take is true the put loop is skipped entirely.
        for (int i = 0; i < set.Player.size() && !take; i++) {
            MoveItem put = new MoveItem(MoveItem.EMoveType.PUT);
            put.Cards.add(set.Player.get(i));
            if (PanLogic.IsValidMove(set, put)) return put;
        }
        // Fewer than two table cards cannot be taken. A forced take then falls back to the lowest
        // put, and a free choice with no valid put returns null. Example: a table of one card with
        // take true recurses with take false and gives a put or null.
        if (table.size() < 2) return take ? putOrTake(table, hand, false) : null;
        MoveItem get = new MoveItem(MoveItem.EMoveType.GET);
        // GetHighestThree fills the move's cards from the table; apply later removes that many
        // cards from the table's end.
        DeckHelper.GetHighestThree(table, get.Cards);
        return get;
    }

    /**
     * Plays a move in place. A put moves each card from the hand to the table's end. A take adds
     * each card to the hand and drops the table's last card, so the taken cards are assumed to be
     * the last ones on the table.
     */
    private static void apply(MoveItem move, Deck24 table, Deck24 hand) {
        for (int i = 0; i < move.Cards.size(); i++) {
            if (move.MoveType == MoveItem.EMoveType.PUT) {
                hand.removeAt(hand.indexOf(move.Cards.get(i)));
                table.add(move.Cards.get(i));
            } else {
                hand.add(move.Cards.get(i));
                table.removeAt(table.size() - 1);
            }
        }
    }

    /**
     * The player's foresight: the hand played on by the game's rules and the CPUs' NEWBIE answers;
     * the first move of the shortest way out while two CPUs still hold cards, or null.
     */
    private static MoveItem wayOut(Deck24 table0, Deck24[] hands0) {
        // Breadth-first, so the first path that wins has the fewest main-player moves. Each entry
        // holds the table, the hands and the first move of its path.
        ArrayDeque<Object[]> queue = new ArrayDeque<>();
        Set<String> seen = new HashSet<>();
        queue.add(new Object[] {table0, hands0, null});
        // At most 100000 positions are expanded; past that, or when the queue empties, null
        // reports no way out.
        for (int n = 0; n < 100000 && !queue.isEmpty(); n++) {
            Object[] at = queue.poll();
            for (boolean take : new boolean[] {false, true}) {
                // Fresh copies for each of the two choices, since apply changes decks in place and
                // both branches start from the same entry.
                Deck24 table = Deck24.newInstance().add((Deck24) at[0]);
                Deck24[] hands = Arrays.stream((Deck24[]) at[1]).map(h -> Deck24.newInstance().add(h)).toArray(Deck24[]::new);
                MoveItem move = putOrTake(table, hands[0], take);
                if (move == null) continue;
                apply(move, table, hands[0]);
                // The root entry has no first move, so the move made from it becomes the first
                // move carried down this path.
                MoveItem first = at[2] == null ? move : (MoveItem) at[2];
                // Emptying the main hand counts only while at least two other hands still hold
                // cards; otherwise this branch is dropped.
                if (hands[0].size() == 0) {
                    if (PanLogic.GetRemainingPlayersCount(hands) >= 2) return first;
                    continue;
                }
                // CPUs answer with their NEWBIE best moves while the next player index is above 0,
                // turning by the ReversingSpades setting.
                int player = 0;
                while ((player = PanLogic.GetNextPlayerIndex(player, table, hands, PanLogic.IsNextPlayerClockwise(
                        player, table, hands, Settings.getInstance().ReversingSpades.getValue()))) > 0) {
                    PanSet set = new PanSet();
                    set.Table = table;
                    set.Player = hands[player];
                    apply(PanLogic.GetBestMove(set, EGameDifficulty.NEWBIE, null, -1), table, hands[player]);
                }
                // Only positions where the turn is back with player 0 are queued, and seen keeps
                // each table-and-hands text once, so repeated positions are not searched again.
                if (player == 0 && seen.add(table + Arrays.toString(hands))) queue.add(new Object[] {table, hands, first});
            }
        }
        return null;
    }

    /** A point of the card that the hit test gives to it. */
    private static PointF pointOn(CardBitmap card, BiPredicate<Float, Float> hit) {
        // Searches outward from the card's current position in square rings stepping 2, testing
        // only each ring's top and bottom rows, up to the card's height. Example: d = 0 tests the
        // position itself; d = 2 tests x offsets -2, 0 and 2 at y offsets -2 and 2.
        CardBitmapPosition at = card.getCurrentPosition();
        for (float d = 0; d <= card.getCardHeight(); d += 2)
            for (float dx = -d; dx <= d; dx += 2)
                for (float dy : new float[] {-d, d})
                    if (hit.test(at.x + dx, at.y + dy)) return new PointF(at.x + dx, at.y + dy);
        throw new AssertionError("no visible point on " + card);
    }

    /** A finger pressed at p, moved to (x, y) until the cards follow, and lifted. */
    private void drag(PointF p, float x, float y, BooleanSupplier followed) {
        View cards = host.activity.findViewById(R.id.cards_view);
        // Moves only after the host reports a drag, so the move is handled as a drag; the finger
        // lifts only after the cards have followed.
        host.finger(cards, ACTION_DOWN, p.x, p.y);
        waitFor(host::dragging);
        host.finger(cards, ACTION_MOVE, x, y);
        waitFor(followed);
        host.finger(cards, ACTION_UP, x, y);
    }

    /**
     * The main player's move, made as a person makes it: a card dragged from the fan onto the
     * pile, or the top cards dragged from the pile into the fan. Aiming to go out, the player
     * follows its foresight; otherwise (or seeing no way out, for the rest of the hand) it puts
     * once and then takes.
     */
    private void playMainPlayersMove() {
        CardsFan fan = engine().getCfg().getMainPlayer().getFan();
        CardsPile pile = engine().getTable();
        // Waits for still cards with a flip of 1, so the positions read below and the touch land
        // where the cards rest.
        waitFor(() -> !pile.isAnyAnimating() && fan.getCards().stream().allMatch(
                c -> c.getState() == Model2D.EState.DOES_NOTHING && c.getCurrentPosition().flip == 1f));
        // Built from the cards as shown; hands[0] is taken as the main player's hand, the one the
        // drags below play.
        Deck24 table = CardBitmapHelper.GetDeck24(pile.getCards());
        Deck24[] hands = engine().getCfg().getGamePlayersList().stream()
                .map(p -> CardBitmapHelper.GetDeck24(p.getFan().getCards())).toArray(Deck24[]::new);
        // A failed search clears aimToGoOut until a test sets it again, leaving one put and then
        // takes.
        MoveItem plan = aimToGoOut ? wayOut(table, hands) : null;
        // hasPut is passed as take, so after the first put the player takes whenever at least two
        // table cards allow it.
        MoveItem move = plan != null ? plan : putOrTake(table, hands[0], hasPut);
        aimToGoOut = plan != null;
        int size = fan.getCards().size();
        if (move.MoveType == MoveItem.EMoveType.PUT) {
            hasPut = true;
            // The hit test below accepts only points that CardsEffectFanTouch maps to this same
            // index, so the finger starts on the chosen card and not on a card overlapping it.
            int index = CardBitmap.GetCardIndex(fan.getCards(), move.Cards.get(0));
            CardBitmap card = fan.getCards().get(index);
            CardBitmapPosition to = pile.getMainPosition();
            drag(pointOn(card, (x, y) -> CardsEffectFanTouch.IsTouchDown(fan, x, y) == index), to.x, to.y,
                    () -> Math.abs(card.getDestinationPosition().x - to.x) < 2 && Math.abs(card.getDestinationPosition().y - to.y) < 2);
            // Done when the fan has lost one card and the pile holds this card.
            waitFor(() -> fan.getCards().size() == size - 1 && pile.getCards().contains(card));
        } else {
            // Takes are dropped onto the middle card of the fan. The finger starts on a point the
            // pile's touch test accepts near its top card, and the drag counts as followed once
            // the fan has grown by the number of taken cards.
            CardBitmapPosition to = fan.getCards().get(size / 2).getCurrentPosition();
            drag(pointOn(pile.getCards().get(pile.getCards().size() - 1), (x, y) -> CardsEffectPileTouch.IsTouchDown(pile, x, y) >= 0),
                    to.x, to.y, () -> fan.getCards().size() == size + move.Cards.size());
        }
        // Waits for the engine to leave the awaiting state, so playUntil does not play the same
        // turn twice.
        waitFor(() -> engine().getCurrentState() != EState.MAIN_PLAYER_MOVE_AWAITING);
    }

    @Test
    public void job2_aHandPlayedByTouchEndsWithALoserOnTheScoreboard() {
        start();
        playUntil(() -> engine().getCurrentState() == EState.TURN_ENDING, 120000);
        // At least one card was put by touch before the hand ended.
        assertTrue(hasPut);
        waitFor(() -> open("ScoreboardDialog"));
        assertTrue(engine().isPausedGame());
        // Scores as the engine computes them for a turn's end over the active players.
        Scores scores = engine().getGameScores().getScores(EState.TURN_ENDING,
                engine().getCfg().getPlayersNames().getActivePlayers());
        assertEquals(Scores.EMode.TurnOver, scores.Mode);
        // Exactly one player loses the hand.
        assertEquals(1, scores.NegativePointsList.size());
        int loser = scores.NegativePointsList.get(0);
        int most = engine().getCfg().getGamePlayer(loser).getFan().getCards().size();
        assertTrue(most > 0);
        for (int i = 0; i < engine().getCfg().getGamePlayersCount(); i++) {
            // No player holds more cards than the loser. The loser scores 1 with a sad face; every
            // other player scores 0 with a happy face.
            assertTrue("the one holding the most cards loses", engine().getCfg().getGamePlayer(i).getFan().getCards().size() <= most);
            assertEquals(i == loser ? 1 : 0, (int) scores.Totals.get(i));
            assertEquals(i == loser ? Scores.EFace.Sad : Scores.EFace.Happy, scores.FacesList.get(i));
        }
        // The scoreboard view shows the same total for the loser.
        assertEquals("1", ((TextView) host.find(TOTALS[loser])).getText().toString());

        host.touch(host.find(R.id.button_scoreboard_close));
        waitFor(() -> !open("ScoreboardDialog") && engine().getCurrentState() != EState.TURN_ENDING);
    }

    @Test
    public void job7_theScoreboardShowsTotalsOpensFacebookAndOffersSmartAfterANewbieWin() {
        start();
        // Opened from the table's widget rather than at a turn's end, so the title is Scoreboard
        // and every total is 0.
        host.touch(host.activity.findViewById(R.id.button_widget_scores));
        waitFor(() -> open("ScoreboardDialog"));
        assertTrue(engine().isPausedGame());
        assertEquals("Scoreboard", ((TextView) host.find(R.id.scoreboard_title)).getText().toString());
        assertEquals("Player", ((TextView) host.find(R.id.scoreboard_name_0)).getText().toString());
        for (int total : TOTALS) assertEquals("0", ((TextView) host.find(total)).getText().toString());
        // This button starts a VIEW intent, checked by its action and data together.
        host.touch(host.find(R.id.button_scoreboard_facebook));
        Intent facebook = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://www.facebook.com/pan", facebook.getAction() + " " + facebook.getDataString());
        host.touch(host.find(R.id.button_scoreboard_close));
        waitFor(() -> !open("ScoreboardDialog") && !engine().isPausedGame());

        // A game over that the player won at NEWBIE, shown as the turn's end shows it.
        GameScores won = new GameScores(4);
        // Three turn losses, all by player 2, in a game of four players; the title check below
        // shows that this makes a game over.
        for (int i = 0; i < 3; i++) won.addTurnLooser(2);
        // Paused first, as a real turn's end leaves the game paused while the scoreboard shows.
        engine().pauseGame();
        DialogsFactory.ShowScoreboardDialog(host.activity.getFragmentManager(),
                won.getScores(EState.TURN_ENDING, engine().getCfg().getPlayersNames().getActivePlayers()));
        waitFor(() -> open("ScoreboardDialog"));
        assertEquals("Game over", ((TextView) host.find(R.id.scoreboard_title)).getText().toString());
        // Rating opens the store page, sets RatedFlag and then hides the button.
        host.touch(host.find(R.id.button_scoreboard_rate_me));
        assertEquals("market://details?id=com.quadaren.pan", shadowOf(host.activity).getNextStartedActivity().getDataString());
        assertTrue(Settings.getInstance().RatedFlag.getValue());
        View rateMe = host.find(R.id.button_scoreboard_rate_me);
        waitFor(() -> rateMe.getVisibility() == View.GONE);

        host.touch(host.find(R.id.button_scoreboard_close));
        // Closing first offers the SMART level in a confirmation dialog, found by its tag.
        waitFor(() -> host.activity.getFragmentManager().findFragmentByTag("SMART_DIFFLEVEL_CONFIRMATION_DLG_FRAG_TAG") != null);
        assertTrue("the scoreboard waits for the answer", open("ScoreboardDialog"));
        // button1 is the alert's positive button. Accepting sets SMART, both dialogs close and the
        // game resumes.
        host.touch(host.find(android.R.id.button1));
        waitFor(() -> !open("ScoreboardDialog") && !engine().isPausedGame());
        assertEquals(EGameDifficulty.SMART, Settings.getInstance().GameDifficulty.getValue());
    }

    @Test
    public void job8_sortEyeThenStopAndTurboWhenOnlyCpusPlay() {
        start();
        // The player aims to go out, so its hand can empty while CPUs still play.
        aimToGoOut = true;
        // Waits for the main player's turn with more than one table card and the eye button shown.
        playUntil(() -> engine().getCurrentState() == EState.MAIN_PLAYER_MOVE_AWAITING
                && engine().getTable().getCards().size() > 1 && shown(R.id.button_widget_eye), 60000);
        CardsFan fan = engine().getCfg().getMainPlayer().getFan();
        CardsPile pile = engine().getTable();

        Deck24 before = CardBitmapHelper.GetDeck24(fan.getCards());
        boolean order = Settings.getInstance().SortOrder.getValue();
        assertTrue(shown(R.id.button_widget_resort));
        host.touch(host.activity.findViewById(R.id.button_widget_resort));
        Deck24 after = CardBitmapHelper.GetDeck24(fan.getCards());
        // Resorting reverses the fan: card i before equals card size-1-i after, and SortOrder
        // flips.
        for (int i = 0; i < before.size(); i++) assertEquals(before.get(i), after.get(after.size() - 1 - i));
        assertEquals(!order, Settings.getInstance().SortOrder.getValue());

        View eye = host.activity.findViewById(R.id.button_widget_eye);
        // The pile counts as spread when any card's destination lies outside the pile's polygon.
        BooleanSupplier spread = () -> pile.getCards().stream().anyMatch(c ->
                !pile.getPolygonLocated().contains(c.getDestinationPosition().x, c.getDestinationPosition().y));
        // Holding the eye pauses the game and spreads the pile; lifting resumes the game and
        // gathers the pile back.
        host.finger(eye, ACTION_DOWN, 5, 5);
        waitFor(() -> engine().isPausedGame() && spread.getAsBoolean());
        host.finger(eye, ACTION_UP, 5, 5);
        waitFor(() -> !engine().isPausedGame() && !spread.getAsBoolean());

        // Out of cards, with continue-without-player on, the CPUs play on and stop/turbo show.
        assertTrue(Settings.getInstance().ContinueWithoutPlayer.getValue());
        // One deadline shared across all hands; a hand that ends without a way out is closed and
        // the next one is played.
        long end = System.currentTimeMillis() + 150000;
        while (!(shown(R.id.button_stop) && shown(R.id.button_turbo))) {
            playUntil(() -> engine().getCurrentState() == EState.TURN_ENDING
                    || (shown(R.id.button_stop) && shown(R.id.button_turbo)), end - System.currentTimeMillis());
            if (engine().getCurrentState() == EState.TURN_ENDING) {
                // The deal left no way out: the next hand.
                aimToGoOut = true;
                waitFor(() -> open("ScoreboardDialog"));
                host.touch(host.find(R.id.button_scoreboard_close));
                waitFor(() -> engine().getCurrentState() != EState.TURN_ENDING);
            }
        }
        assertEquals(0, fan.getCards().size());
        // Turbo is touched twice, on then off, and both Settings and FlagStates are checked each
        // time.
        for (boolean turbo : new boolean[] {true, false}) {
            host.touch(host.activity.findViewById(R.id.button_turbo));
            assertEquals(turbo, Settings.getInstance().GameSpeed.getTurboEnabled());
            assertEquals(turbo, FlagStates.getInstance().TurboActivated);
        }
        // Stop forces a stop and hides both buttons, and the hand then ends with the scoreboard.
        host.touch(host.activity.findViewById(R.id.button_stop));
        assertTrue(engine().isForcedStop());
        assertFalse(shown(R.id.button_stop) || shown(R.id.button_turbo));
        waitFor(() -> engine().getCurrentState() == EState.TURN_ENDING && open("ScoreboardDialog"));
    }
}
