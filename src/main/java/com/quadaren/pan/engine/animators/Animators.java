package com.quadaren.pan.engine.animators;

import android.graphics.PointF;

import com.quadaren.pan.arrangers.CardsFan;
import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.engine.Player;
import com.quadaren.pan.helpers.CardBitmapHelper;
import com.quadaren.pan.misc.Constants;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.models.CardBitmap;
import com.quadaren.pan.models.CardBitmapPosition;
import com.quadaren.pan.models.Deck24;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

// The animators are helper functions to do periodical standard animations to be done
// on the GameEngine object such as arranging players, tables or cards etc.
public class Animators {
    /**
     * With withoutDelay every duration and delay stays 0, so the cards move at once.
     */
    static public void GatheringCards(GameEngine engine, boolean withoutDelay) {
        float animSpeedValue = 0.0f;
        float animDelayValue = 0.0f;
        float animDelayValuePile = 0.0f;
        if (!withoutDelay) {
            animSpeedValue = Settings.getInstance().GameSpeed.getAnimationSpeedValue(Constants.Speed.DURATION_DEALING);
            animDelayValue = Settings.getInstance().GameSpeed.getAnimationSpeedValue(Constants.Speed.DELAY_DEALING);
            // Pile cards are staggered 5 ms per index, so the card at index 3 starts after 15 ms.
            animDelayValuePile = 5;
        } else {
            engine.getTable().setPileLockZ(false);
        }

        // collect a separate list of the table cards
        List<CardBitmap> oldPile = CardBitmapHelper.CloneCardBitmapList(engine.getTable().getCards());
        engine.getTable().clearPile();
        for (int i = 0; i < oldPile.size(); i++) {
            CardBitmap cb = oldPile.get(i);
            int currentSize = engine.getTable().getCards().size();
            cb.updateTimes(animSpeedValue / 2, currentSize * animDelayValuePile);
            engine.getTable().addToPile(cb, engine.getTable().calculateNextPosition(currentSize, false));
            Transitions.SetCardAnimation(cb, Transitions.EAnimation.TABLE_REARRANGE_INVISIBLE);
        }

        // make sure the table cards keep the top in the list of all cards
        CardBitmapHelper.MoveToTheTop(engine.getAllCards(), engine.getTable().getCards());

        // animate cards left on players cards
        float delayAccumulated = animDelayValuePile * engine.getTable().getCards().size();
        // animate all players cards back to the table in a sequential way, taking one card of each
        // player in turn: opponent-1 starts, then the next opponents and the player comes last
        HashMap<Integer, Integer> playersIndexes = new HashMap<>();
        for (int i = 0; i < engine.getAllPlayers().size(); i++) {
            // Each player starts from the last fan card; -1 marks an empty fan.
            playersIndexes.put(i, engine.getAllPlayers().get(i).getFan().getCards().size() - 1);
        }

        // Each round takes at most one card from each player. The all-cards count only bounds the
        // rounds; the loop ends on the first round that moves nothing.
        for (int i = 0; i < engine.getAllCards().size(); i++) {
            boolean allDone = true;
            for (int p = 0; p < engine.getAllPlayers().size(); p++) {
                // With 4 players the order is 1, 2, 3, 0, so player 0 comes last.
                int playerIndex = (p + 1) % engine.getAllPlayers().size();

                CardsFan fan = engine.getAllPlayers().get(playerIndex).getFan();

                if (playersIndexes.get(playerIndex) >= 0) {
                    CardBitmap cb = fan.getCards().get(playersIndexes.get(playerIndex));
                    int currentSize = engine.getTable().getCards().size();
                    engine.getTable().addToPile(cb, engine.getTable().calculateNextPosition(currentSize, false));
                    // All cards of round i share the same delay, so one card per player moves
                    // together.
                    cb.updateTimes(animSpeedValue, i * animDelayValue + delayAccumulated);
                    Transitions.SetCardAnimation(cb, playerIndex == GameEngine.MAIN_PLAYER_INDEX ? Transitions.EAnimation.PLAYER_TO_TABLE_INVISIBLE : Transitions.EAnimation.OPPONENT_TO_TABLE_INVISIBLE);
                    playersIndexes.put(playerIndex, playersIndexes.get(playerIndex) - 1);

                    allDone = false;
                }
            }

            if (allDone) {
                break;
            }
        }

        // clear player cards from the fan
        for (Player p : engine.getAllPlayers()) {
            // The cards now sit on the table pile, so the fans and PanSets can be reset.
            p.clearCards();
        }

        // Every card must end up on the table; otherwise a runtime exception is thrown.
        if (engine.getTable().getCards().size() != engine.getAllCards().size()) {
            // this is a problem! why all cards are not on the table?!
            Tools.LogAndThrowRuntimeException("INVALID NUMBER OF COLLECTED CARDS!");
        }

        // animate the cards to the table back again!
        engine.getTable().animateCards();
    }

    static public void AnimateShufflingOutCards(GameEngine engine) {
        // define parameters
        float speedSpread = 250;        // (ms) duration of each card move
        float delaySpread = 5;          // (ms) delay, incremental per pile index

        // the cards are animated from the top of the pile (last index) down to the first one

        engine.getTable().setPileLockZ(false);

        Random r = new Random();

        PointF cardSize = engine.getTable().getPolygonZero().getSize();
        float shiftX = cardSize.x * 0.7f;
        float shiftY = cardSize.y * 0.10f;
        List<CardBitmap> tableCards = engine.getTable().getCards();
        for (int i = tableCards.size() - 1; i >= 0; i--) {
            CardBitmap cb = tableCards.get(i);
            CardBitmapPosition pos = cb.getCurrentPosition();

            // Offset is 0.7 card width plus 0..4, e.g. 70..74 for a width of 100. Even indexes go
            // left and odd indexes go right.
            float rX = (shiftX + r.nextInt(5) ) * (i % 2 == 0 ? -1 : 1); // even cards go left, odd cards go right
            // nextInt(2*shiftY + 1) gives 0..2*shiftY, so the shift spans -shiftY..+shiftY, e.g.
            // -15..15 for a height of 150.
            float rY = -shiftY + r.nextInt((int)(2.0f * shiftY + 1)); // random vertical shift within +/- shiftY
            // Even cards turn -25..-21 and odd cards turn 20..24.
            float rA = (i % 2 == 0 ? -25 : 20) + r.nextInt(5); // rotate even and odd cards the opposite way

            cb.updateDestPosition(pos.x + rX, pos.y + rY, pos.a + rA);

            Transitions.SetCardAnimation(cb, Transitions.EAnimation.TABLE_REARRANGE_INVISIBLE);
            // The top card waits 5 ms and the bottom card waits size*5 ms, e.g. 120 ms for 24
            // cards.
            cb.updateTimes(speedSpread, (tableCards.size() - i) * delaySpread);

            cb.moveUpdated();
        }
    }
    static public void AnimateShufflingInCards(GameEngine engine) {
        // define parameters
        float speedSpread = 250;        // (ms) duration of each card move
        float delaySpread = 5;          // (ms) delay, incremental per pile index

        // the cards are animated from the top of the pile (last index) down to the first one

        engine.getTable().setPileLockZ(false);

        List<CardBitmap> tableCards = engine.getTable().getCards();
        for (int i = tableCards.size() - 1; i >= 0; i--) {
            CardBitmap cb = tableCards.get(i);

            Transitions.SetCardAnimation(cb, Transitions.EAnimation.TABLE_REARRANGE_INVISIBLE);
            // Same timing as shuffling out, so cards come back in the order they left.
            cb.updateTimes(speedSpread, (tableCards.size() - i) * delaySpread);
        }

        // start animation already
        engine.getTable().animateCards();
    }

    static public void AnimateDealingCards(GameEngine engine, List<CardBitmap> tableBeforeDealing) {
        float animDuration = Settings.getInstance().GameSpeed.getAnimationSpeedValue(Constants.Speed.DURATION_DEALING);
        float animDelay = Settings.getInstance().GameSpeed.getAnimationSpeedValue(Constants.Speed.DELAY_DEALING);



        // stagger the table cards from the top of the pile down
        for (int i = tableBeforeDealing.size() - 1; i >= 0; i--) {
            // The top card of the pile starts at once; each card below waits one more dealing
            // delay.
            tableBeforeDealing.get(i).updateTimes(animDuration, (tableBeforeDealing.size() - 1 - i) * animDelay);
        }

        // start animating the player/opponents again
        for (int i = 0; i < engine.getAllPlayers().size(); i++) {
            // Opponent cards are dealt face up only in DEBUG; player 0 always sees its own cards.
            Transitions.EAnimation visibility = Transitions.EAnimation.TABLE_TO_OPPONENT_INVISIBLE;
            if (i == GameEngine.MAIN_PLAYER_INDEX) {
                visibility = Transitions.EAnimation.TABLE_TO_PLAYER_VISIBLE;
            } else if (Tools.DEBUG) {
                visibility = Transitions.EAnimation.TABLE_TO_OPPONENT_VISIBLE;
            }

            engine.getAllPlayers().get(i).getFan().animateFan(visibility);
        }
    }
    static public void AnimateCardsToTable(GameEngine engine, List<CardBitmap> cards) {
        // The Z lock stays on while the table is rearranged and the new cards are placed, and is
        // released before the fan is handled.
        engine.getTable().setPileLockZ(true);

        // rearrange the cards already on the table
        engine.getTable().preAnimateTimes(0, 0);

        engine.getTable().animateCards(Transitions.EAnimation.TABLE_REARRANGE_VISIBLE);

        for (int i = 0; i < cards.size(); i++) {
            CardBitmap cb = cards.get(i);
            // The placed cards are staggered by DELAY_PLACING times their index.
            cb.updateTimes(Settings.getInstance().GameSpeed.getAnimationSpeedValue(Constants.Speed.DURATION_PLACING),
                           Settings.getInstance().GameSpeed.getAnimationSpeedValue(Constants.Speed.DELAY_PLACING) * i);
            Transitions.SetCardAnimation(cb, engine.getCfg().getCurrentGameIndex() == 0 ? Transitions.EAnimation.PLAYER_TO_TABLE_VISIBLE : Transitions.EAnimation.OPPONENT_TO_TABLE_VISIBLE);
            cb.moveUpdated();
        }

        // the fan of the current player has to be rearranged since its card count has shrunk
        engine.getTable().setPileLockZ(false);
        CardsFan fan = engine.getCfg().getCurrentGamePlayer().getFan();
        fan.setFanLockZ(true);
        fan.preAnimateTimes(Settings.getInstance().GameSpeed.getAnimationSpeedValue(Constants.Speed.DURATION_PLACING), 0);
        // An opponent fan is shown face up once the main player no longer plays, or in DEBUG.
        fan.animateFan(engine.getCfg().getCurrentGameIndex() == 0 ? Transitions.EAnimation.PLAYER_FAN_REARRANGE :
                engine.getCfg().isMainPlayerStillPlaying() && !Tools.DEBUG ?  Transitions.EAnimation.OPPONENT_FAN_REARRANGE_INVISIBLE :
                        Transitions.EAnimation.OPPONENT_FAN_REARRANGE_VISIBLE);
        fan.setFanLockZ(false);
    }
    static public void AnimateCardsToPlayer(GameEngine engine, List<CardBitmap> cards) {
        // move the current player's cards to the top of the list of all cards

        CardsFan fan = engine.getCfg().getCurrentGamePlayer().getFan();
        CardBitmapHelper.MoveToTheTop(engine.getAllCards(), fan.getCards());

        // initiate animation
        Transitions.EAnimation animMove = engine.getCfg().isMainPlayerStillPlaying() && !Tools.DEBUG ? Transitions.EAnimation.TABLE_TO_OPPONENT_INVISIBLE : Transitions.EAnimation.TABLE_TO_OPPONENT_VISIBLE;
        Transitions.EAnimation animRearrange = engine.getCfg().isMainPlayerStillPlaying() && !Tools.DEBUG ?  Transitions.EAnimation.OPPONENT_FAN_REARRANGE_INVISIBLE : Transitions.EAnimation.OPPONENT_FAN_REARRANGE_VISIBLE;

        // Game index 0 is the main player, whose cards are always shown face up.
        if (engine.getCfg().getCurrentGameIndex() == 0) {
            animMove = Transitions.EAnimation.TABLE_TO_PLAYER_VISIBLE;
            animRearrange = Transitions.EAnimation.PLAYER_FAN_REARRANGE;
        }

        fan.setFanLockZ(true);
        fan.preAnimateTimes(Settings.getInstance().GameSpeed.getAnimationSpeedValue(Constants.Speed.DURATION_PLACING), 0);
        fan.animateFan(animRearrange);
        fan.setFanLockZ(false);
        for (int i = 0; i < cards.size(); i++) {
            Transitions.SetCardAnimation(cards.get(i), animMove);
            cards.get(i).moveUpdated();
        }
    }
    static public void ResortPlayerCards(GameEngine engine, boolean reSortOrder, boolean withUpdate) {
        List<CardBitmap> list = engine.getCfg().getMainPlayer().getFan().getCards();

        // Snapshot taken before sorting to detect a sort that changes nothing.
        Deck24 cardsBefore = CardBitmapHelper.GetDeck24(list);

        CardBitmapHelper.SortCards(list, reSortOrder);

        // flip the order if the cards are still ordered the same, if update flag enabled
        if (withUpdate) {
            // If sorting left the order unchanged, the direction is flipped and saved, so the
            // request still visibly reorders the cards.
            boolean nothingChanged = true;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getCard() != cardsBefore.get(i)) {
                    nothingChanged = false;
                    break;
                }
            }

            if (nothingChanged) {
                reSortOrder = !reSortOrder;
                Settings.getInstance().SortOrder.setValue(reSortOrder);
                CardBitmapHelper.SortCards(list, reSortOrder);
            }
        }


        // move all player cards to the top of the list of all cards
        CardBitmapHelper.MoveToTheTop(engine.getAllCards(), list);

        // and animate the rearrangement process
        engine.getAllPlayers().get(GameEngine.MAIN_PLAYER_INDEX).getFan().setFanLockZ(true);
        engine.getAllPlayers().get(GameEngine.MAIN_PLAYER_INDEX).getFan().preAnimateTimes(Settings.getInstance().GameSpeed.getAnimationSpeedValue(Constants.Speed.DURATION_STANDARD), 0);
        engine.getAllPlayers().get(GameEngine.MAIN_PLAYER_INDEX).getFan().animateFan(Transitions.EAnimation.PLAYER_FAN_REARRANGE);
        engine.getAllPlayers().get(GameEngine.MAIN_PLAYER_INDEX).getFan().setFanLockZ(false);
    }
    /**
     * Index 0 is the main player and is skipped; empty fans are left alone.
     */
    static public void UnhideOpponents(List<Player> gamePlayers) {
        // all opponents holding cards show their faces so they are rearranged as well!
        for (int i = 0; i < gamePlayers.size(); i++) {
            // do not make rearrange the player!
            if (i != 0) {
                CardsFan fan = gamePlayers.get(i).getFan();
                if (fan.getCards().size() != 0) {
                    fan.setFanLockZ(true);
                    fan.preAnimateTimes(Settings.getInstance().GameSpeed.getAnimationSpeedValue(Constants.Speed.DURATION_PLACING), 0);
                    fan.animateFan(Transitions.EAnimation.OPPONENT_FAN_REARRANGE_VISIBLE);
                    fan.setFanLockZ(false);
                }
            }
        }
    }
}
