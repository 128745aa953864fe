package com.quadaren.pan.engine.states;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.misc.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Ends a turn. It finds the player holding the most cards, records them as the turn loser, pauses
 * and shows the scoreboard. Once updates resume, it starts either a new game or the next turn.
 */
public class TurnEndingState extends IState {
	
    public static final Parcelable.Creator<TurnEndingState> CREATOR = new Parcelable.Creator<TurnEndingState>() {
        public TurnEndingState createFromParcel(Parcel in) {
            return new TurnEndingState(in);
        }

        public TurnEndingState[] newArray(int size) {
            return new TurnEndingState[size];
        }
    };
    
	public TurnEndingState() {
	}
	
	public TurnEndingState(Parcel in) {
		_lastPhase = in.readInt();
    }
	
	@Override
	public void onEnter(GameEngine engine) {
		Tools.LogDebug(TurnEndingState.class.getSimpleName() + " - onEnter");
		
		_lastPhase = 0;
	}

	@Override
	public void onExit(GameEngine engine) {
		
	}

	@Override
	public void update(GameEngine engine) {
		switch(_lastPhase) {
		case 0: //init
			/* Determine order by the cards count */
			List<Pair<Integer, Integer>> cardsCount = new ArrayList<Pair<Integer, Integer>>();
			for (int i=0; i<engine.getCfg().getGamePlayersCount(); i++) {
				cardsCount.add(new Pair<Integer, Integer>(i, engine.getCfg().getGamePlayer(i).getFan().getCards().size()));
			}
			
			// Sorts by card count, highest first, so index 0 holds the most cards. For example,
			// counts [3,7,5] sort to (1,7),(2,5),(0,3), and player 1 loses.
			Collections.sort(cardsCount, new Comparator<Pair<Integer, Integer>>() {
				@Override
				public int compare(Pair<Integer, Integer> item1, Pair<Integer, Integer> item2) {
					return (item1.second == item2.second) ? 0 : ((item1.second < item2.second) ? 1 : -1);
				}
			});
			
			/* Player holding the most cards loses the turn */
			int turnLooserGameIndex = cardsCount.get(0).first;
			
			/* Add index of turn loser player to game setting */
			engine.getCfg().setTurnLooserPlayerGameIndex(turnLooserGameIndex);
			
			/* Record the turn loser, pause the game and show the scoreboard */
			engine.getGameScores().addTurnLooser(turnLooserGameIndex);
			// Pausing stops update calls while the scoreboard is shown, so phase 1 runs only after
			// unpause.
			engine.pauseGame();
			engine.showScoreboard();
			
			_lastPhase = 1;
			break;
		// Reached only on the first update after the game is unpaused again.
		default: //wait scoring activity
			/* Start a new game once there is a final loser, otherwise start next turn */
			if (engine.getGameScores().getFinalLooserGameIndex() >= 0)
				engine.changeState(GameStateManager.EState.GAME_STARTING); //Next game!
			else 
				engine.changeState(GameStateManager.EState.TURN_STARTING); //Next turn!
			
			break;
		}
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(_lastPhase);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
}
