/*
 * Plays whole single-player hands through the engine's state machine. The test calls
 * updateGamePlay and update in place of the game loop and plays the main player's moves itself.
 * playHand writes the settings and builds the engine for a 1080 x 1920 surface. It then steps the
 * main looper's clock 20 ms at a time until the game pauses at the scoreboard or 90 s of wall time
 * pass. fingerPlays reads the table and the fans into a PanSet, lets PanLogic choose, moves the
 * card bitmaps between fan and pile, and reports the move with markPlayerMoved. restoreSettings
 * then puts the process-wide Settings and engine back.
 */
package com.quadaren.pan.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quadaren.pan.MainActivity;
import com.quadaren.pan.ai.PanLogic;
import com.quadaren.pan.arrangers.CardsFan;
import com.quadaren.pan.arrangers.CardsPile;
import com.quadaren.pan.engine.animators.Transitions;
import com.quadaren.pan.engine.gameconfigurator.IGameConfigurator;
import com.quadaren.pan.engine.states.GameStateManager;
import com.quadaren.pan.helpers.CardBitmapHelper;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.misc.preferences.custom.GameDifficultyPreference.EGameDifficulty;
import com.quadaren.pan.misc.preferences.custom.ReversingSpadesPreference.EReversingSpades;
import com.quadaren.pan.models.CardBitmap;
import com.quadaren.pan.models.MoveItem;
import com.quadaren.pan.models.PanSet;
import com.quadaren.pan.models.PlayersNames;
import com.quadaren.pan.models.Scores;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Random;

/**
 * A single-player hand run by the engine's own states, as CardsView and CardsGameLoop drive them:
 * the CPUs think through Player.findBestMove, SingleAndHostPlayerConfig picks who plays next and
 * GameEngineHelper applies the moves. The test only stands in for the finger of the main player.
 * The engine package is instrumented so that GameEngine.update reads Robolectric's clock, which
 * idleFor advances: the animations run at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.quadaren.pan.engine")
public class CpuHandTest {

    /**
     * Shared across hands and created without a seed, so the finger's levels vary from run to run.
     */
    private static final Random RANDOM = new Random();

    /** What the fan and pile touch effects leave behind when the finger lets the cards go. */
    static MoveItem fingerPlays(GameEngine engine) {
        // The opponents are read from game player 1 onward, after the main player.
        IGameConfigurator cfg = engine.getCfg();
        CardsPile pile = engine.getTable();
        CardsFan fan = cfg.getMainPlayer().getFan();
        PanSet set = new PanSet();
        set.Table = CardBitmapHelper.GetDeck24(pile.getCards());
        set.Player = CardBitmapHelper.GetDeck24(fan.getCards());
        for (int i = 1; i < cfg.getGamePlayersCount(); i++)
            set.Opponents.add(CardBitmapHelper.GetDeck24(cfg.getGamePlayer(i).getFan().getCards()));
        // either level at random, so the hand does not go round in circles while the finger holds cards
        EGameDifficulty level = EGameDifficulty.values()[RANDOM.nextInt(2)];
        // The human index is -1 because the main player is the one choosing.
        MoveItem move = PanLogic.GetBestMove(set, level, EReversingSpades.ENABLED, -1);

        for (int i = 0; i < move.Cards.size(); i++) {
            byte card = move.Cards.get(i);
            // The move holds card codes, so FindCardIndex looks up the matching bitmap in the
            // engine's full card list, and that same object moves between fan and pile.
            CardBitmap cb = engine.getAllCards().get(CardBitmapHelper.FindCardIndex(engine.getAllCards(), card));
            if (move.MoveType == MoveItem.EMoveType.PUT) {
                // For a put, each card goes onto the pile at its main position and leaves the fan.
                // For a take, each card joins the fan and the pile loses its last card, which
                // matches because a take lists only top cards.
                pile.addToPile(cb, pile.getMainPosition());
                fan.removeFromFanAt(CardBitmap.GetCardIndex(fan.getCards(), card));
            } else {
                fan.addToFan(cb);
                pile.removeLastFromPile();
            }
        }
        fan.animateFan(Transitions.EAnimation.PLAYER_FAN_REARRANGE);
        // markPlayerMoved comes last, once the fan and the pile already show the move.
        engine.markPlayerMoved(move);
        return move;
    }

    /** Plays one hand from the deal to the scoreboard; returns the number of CPU moves. */
    private static int playHand(EGameDifficulty level, int players) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Settings settings = Settings.getInstance();
        // The settings are written before the engine is initialized, so the new game reads them.
        settings.GameDifficulty.setValue(level);
        settings.ReversingSpades.setValue(EReversingSpades.ENABLED);
        settings.ContinueWithoutPlayer.setValue(true);
        PlayersNames names = settings.PlayersNames.getValue();
        // Only the first players entries stay active, so 2 gives a heads-up game.
        for (int i = 0; i < names.getAllPlayers().size(); i++)
            names.getAllPlayers().get(i).Active = i < players;
        settings.PlayersNames.setValue(names);

        // uninitialize drops any engine left from the activity's setup or an earlier hand, so
        // initialize builds a fresh one.
        GameEngine.uninitialize();
        GameEngine.initialize(activity, 1080, 1920);  // CardsView.surfaceCreated
        GameEngine engine = GameEngine.getInstance();
        engine.startGameSinglePlayer();  // CardsView.dispatchDraw
        engine.unpauseGame();

        int cpuMoves = 0;
        // The limit is wall-clock time and not Robolectric time, because the CPU thinks on a real
        // thread.
        long end = System.currentTimeMillis() + 90000;
        // The loop ends when the engine pauses, which the assertions below expect to happen at
        // TURN_ENDING.
        while (System.currentTimeMillis() < end && !engine.isPausedGame()) {
            // idleFor advances Robolectric's clock, which the instrumented engine reads, so
            // animations and timed states move on 20 ms per step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            GameStateManager.EState state = engine.getCurrentState();
            if (state == GameStateManager.EState.OPPONENT_MOVE_AWAITING && engine.getCfg().getLastMove() == null)
                Thread.sleep(2);  // the CPU thinks on its own thread
            engine.updateGamePlay();  // one CardsGameLoop cycle
            engine.update();
            // A CPU move is counted once, on the step where the state first enters
            // OPPONENT_MOVE_PRESENTING.
            if (state != GameStateManager.EState.OPPONENT_MOVE_PRESENTING
                    && engine.getCurrentState() == GameStateManager.EState.OPPONENT_MOVE_PRESENTING)
                cpuMoves++;
            // A null last move means the finger has not yet moved in this wait, so fingerPlays
            // runs once per turn of the main player.
            if (engine.getCurrentState() == GameStateManager.EState.MAIN_PLAYER_MOVE_AWAITING
                    && engine.getCfg().getLastMove() == null)
                fingerPlays(engine);
        }

        IGameConfigurator cfg = engine.getCfg();
        assertEquals(GameStateManager.EState.TURN_ENDING, engine.getCurrentState());
        assertEquals(players, cfg.getGamePlayersCount());
        // the loser is the last player holding cards, or the one holding most when the CPUs went round in circles
        int loser = engine.getGameScores().getScores(GameStateManager.EState.TURN_ENDING,
                cfg.getPlayersNames().getAllPlayers()).FacesList.indexOf(Scores.EFace.Sad);
        // The loser, found as the seat with the sad face, must hold cards, and no player may hold
        // more than the loser.
        assertTrue(cfg.getGamePlayer(loser).getFan().getCards().size() > 0);
        for (int i = 0; i < players; i++)
            assertTrue(cfg.getGamePlayer(i).getFan().getCards().size() <= cfg.getGamePlayer(loser).getFan().getCards().size());
        return cpuMoves;
    }

    @After
    public void restoreSettings() {
        // Settings and the engine are process-wide; later tests get them back as they were
        GameEngine.uninitialize();
        Settings settings = Settings.getInstance();
        // NEWBIE, DISABLED and every name active are the values restored here, because later tests
        // in the same process read them.
        settings.GameDifficulty.setValue(EGameDifficulty.NEWBIE);
        settings.ReversingSpades.setValue(EReversingSpades.DISABLED);
        PlayersNames names = settings.PlayersNames.getValue();
        for (int i = 0; i < names.getAllPlayers().size(); i++)
            names.getAllPlayers().get(i).Active = true;
        settings.PlayersNames.setValue(names);
    }

    @Test
    public void aSinglePlayerHandRunsToALoserAtBothLevels() throws InterruptedException {
        // At least one counted CPU move shows that the CPUs really played.
        assertTrue(playHand(EGameDifficulty.NEWBIE, 4) > 0);
        // SMART thinks at least 500 ms a move (Player.PlayerThinking), so its hand is heads-up
        assertTrue(playHand(EGameDifficulty.SMART, 2) > 0);
    }
}
