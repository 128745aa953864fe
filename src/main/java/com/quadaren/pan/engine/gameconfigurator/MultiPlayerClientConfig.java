package com.quadaren.pan.engine.gameconfigurator;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.engine.GameEngineHelper;
import com.quadaren.pan.engine.Player;
import com.quadaren.pan.engine.animators.Animators;
import com.quadaren.pan.engine.messenger.MultiPlayerClientMessenger;
import com.quadaren.pan.engine.states.GameStateManager;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.models.DealtCardsInfo;
import com.quadaren.pan.models.Deck24;
import com.quadaren.pan.models.Model2D;
import com.quadaren.pan.models.MoveItem;
import com.quadaren.pan.models.NextPlayerIndicator;
import com.quadaren.pan.models.PlayersNames;

public class MultiPlayerClientConfig extends IGameConfigurator {

	public static final Parcelable.Creator<MultiPlayerClientConfig> CREATOR = 
			new Parcelable.Creator<MultiPlayerClientConfig>() {
				
				@Override
				public MultiPlayerClientConfig createFromParcel(Parcel source) {
					return new MultiPlayerClientConfig(source);
				}

				@Override
				public MultiPlayerClientConfig[] newArray(int size) {
					return new MultiPlayerClientConfig[size];
				}
	};
	
	private MultiPlayerClientMessenger _messenger = null;
	private NextPlayerIndicator _nextPlayerIndicator = new NextPlayerIndicator();
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, so a change to one must be
	 * mirrored in the other. _engine and _messenger are not restored here.
	 */
	public MultiPlayerClientConfig(Parcel in) {
		// read players' indexes from Parcel
		in.readList(_gamePlayers, Player.class.getClassLoader());
		// recreate _initDealSetup manually
		int cnt = in.readInt();
		for (int i=0; i<cnt; i++) {
			Deck24 deck = in.readParcelable(Deck24.class.getClassLoader());
			_initDealSetup.add(deck);
		}
		_lastTurnLooserGameIndex = in.readInt();
		_dealingPlayerGameIndex = in.readInt();
		_gameIndex = in.readInt();
		// read LastMove if appropriate
		if (in.readInt()==1)
			_lastMove = in.readParcelable(MoveItem.class.getClassLoader());
		else
			_lastMove = null;
	}

	public MultiPlayerClientConfig(GameEngine ge, MultiPlayerClientMessenger messenger) {
		_messenger = messenger;
		setupEngine(ge);
	}

	@Override
	public PlayersNames getPlayersNames() {
		return _messenger.getPlayersNames();
	}

	/**
	 * Called repeatedly with the returned step. Step 0 runs once and advances to 1. Step 1 then
	 * polls the host, returning 1 unchanged until the players arrive and the state switches.
	 * turnStart follows the same pattern.
	 */
	@Override
	public int gameStart(int step) {
		if (step == 0) {
			// wipe out players from the current game
			_gamePlayers.clear();
			
			step++;
		}
		else {
			// host sends game's bunch of players
			final PlayersNames pn = _messenger.wait4PlayersNames();
			if (pn == null) {
				// no players info received yet - wait for the next update
			}
			else {
				// received players info from the host
				_gamePlayers = pn.getActiveIndexes();
				// update all players in engine
				_engine.updatePlayersNames(pn.getAllPlayers());
				// no current player yet
				_engine.getCurrentPlayerIndicator().markCurrentPlayer(null, null, true);
				
				// update scores
				_engine.resetGamesScores();
				// setup attached players
				for (int i=0; i<_engine.getAllPlayers().size(); i++) {
					_engine.getAllPlayers().get(i).setGamePlayersInfo(-1, 0);
				}
				
				_engine.changeState(GameStateManager.EState.TURN_STARTING);
			}
		}
					
		return step;
	}

	
	@Override
	public int turnStart(int step) {
		if (step == 0) {
			// wipe out setup from the last turn
			_initDealSetup.clear();
			
			// reset the current player indicator
			_engine.getCurrentPlayerIndicator().markCurrentPlayer(null, null, true);
			// turn will begin -> unforce the engine from forced stating
			_engine.unforceStop();
			
			step++;
		}
		else {
			// host sends initial setup info in the form of DealtCardsInfo()
			DealtCardsInfo dealInfo = _messenger.wait4DealtCards();
			
			if (dealInfo == null) {
				// no dealing info received yet - wait for the next update
			}
			else {
				// received dealing info from the host
				_dealingPlayerGameIndex = dealInfo.DealingPlayerIndex;
				_gameIndex = -1;
				// Cleared so a move left from the previous turn cannot be taken as a move in this
				// one.
				_lastMove   = null;
				_engine.resetHistoryHelper();
				_initDealSetup = dealInfo.Cards;
				// everything is ready. Intro begins.
				_engine.changeState(GameStateManager.EState.CARDS_GATHERING);
			}
		}

		return step;
	}

	@Override
	public int playerSelecting(int step) {
		if (step == 0) {
			// host sends NextPlayer object
			_messenger.wait4WhatNext(_nextPlayerIndicator);

			// -100 means no message received yet
			if (_nextPlayerIndicator.PlayerGameIndex != -100) {
				// received what to do
				if (_nextPlayerIndicator.PlayerGameIndex >= 0) {
					// the game continues - set the next player
					_engine.getCfg().setCurrentGameIndex(_nextPlayerIndicator.PlayerGameIndex);
					_engine.getCurrentPlayerIndicator().markCurrentPlayer(_engine.getCfg().getGamePlayer(_nextPlayerIndicator.PlayerGameIndex),
							_engine.getTable(),
							_nextPlayerIndicator.Clockwise);
					// Must be cleared before MAIN_PLAYER_MOVE_AWAITING, because mainPlayerMove
					// treats any non-null last move as the main player's move.
					_engine.getCfg().clearLastMove();

					if (_engine.getCfg().isMainPlayer(_nextPlayerIndicator.PlayerGameIndex)) {
						// main player is next - wait for the main player's move
						_engine.changeState(GameStateManager.EState.MAIN_PLAYER_MOVE_AWAITING);
					}
					else {
						// next is NOT main game player.
						// ... skip to next step
						step++;
					}
				}
				else {
					// the game has been finished - there were no players to play anymore
					_engine.getCurrentPlayerIndicator().setActive(false);
					_engine.getCurrentPlayerIndicator().markCurrentPlayer(null, null, true);
					
					// the game was successfully finished -> proceed with the current turn termination
					_engine.changeState(GameStateManager.EState.TURN_ENDING);
				}
			}
		}
		// opponent is now selected -> once the indicator settles, wait for the opponent's move
		else if (_engine.getCurrentPlayerIndicator().getState() == Model2D.EState.DOES_NOTHING)
			_engine.changeState(GameStateManager.EState.OPPONENT_MOVE_AWAITING);
		
		return step;
	}

	@Override
	public int mainPlayerMove(int step) {
		if (step == 0) {
			// just make sure it is main player
			if (_engine.getCfg().getCurrentGameIndex() != 0) {
				Tools.LogAndThrowRuntimeException("mainPlayerMoveBegin - THIS IS NOT MAIN USER!");
			}
			
			// skip to next
			step++;
		}
		else {
			// waiting for MainPlayerMove to make and send to host
			//
			// here in MultiPlayer every player is responsible for validating it's own moves,
			// before sending notification to the Host. Thus, just apply it - without any validations
			if (_engine.getCfg().getLastMove() != null) {
				// send to host and wait for 'what to do next'
				_messenger.sendMoveToHost(_engine.getCfg().getLastMove());
				// carry out the move
				GameEngineHelper.ApplyPlayerMove(_engine);
				
				// The move is read again after being applied, so clearLastMove must stay below
				// this check.
				if (_engine.getCfg().getLastMove().MoveType == MoveItem.EMoveType.GET) {
					// avoid happy-face in fan
					_engine.resortCards(false);
				}
				
				// should we open up opponents fans?
				if (!_engine.getCfg().isMainPlayerStillPlaying()) {
					Animators.UnhideOpponents(_engine.getCfg().getGamePlayersList());
				}
							
				// move done, select the next player
				_engine.getCfg().clearLastMove();
				_engine.changeState(GameStateManager.EState.PLAYER_SELECTING);
			}
		}
		
		return step;
	}

	@Override
	public int opponentMove(int step) {
		if (step == 0) {
			// just make sure it is not main player
			if (_engine.getCfg().getCurrentGameIndex() == 0) {
				Tools.LogAndThrowRuntimeException("opponentMoveBegin - THIS IS NOT OPPONENT!");
			}
			
			// skip to next
			step++;
		}
		else {
			// Null means no move has arrived yet; the step stays at 1 and this is polled again.
			MoveItem mi = _messenger.wait4OpponentMove(_engine);
			if (mi != null) {
				_engine.getCfg().setLastMove(mi);
				// mi will be presented in the next state
				_engine.changeState(GameStateManager.EState.OPPONENT_MOVE_PRESENTING);
			}
		}
		
		return step;
	}

	@Override
	public int canShowTurboButtons() {
		// no Auto/Undo for Multiplayer
		return 0;
	}
	
	@Override
	public boolean isHumanPlayerStillPlaying() {
		return true;
	}
	@Override
	public boolean isMultiplayer() {
		return true;
	}

	
	// Parcelable support
	//
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writes in the order the Parcel constructor reads. With two decks, the setup section is
		// the int 2 followed by two parcelables.
		out.writeList(_gamePlayers);

		// write _initDealSetup manually
		out.writeInt(_initDealSetup.size());
		for (int i=0; i<_initDealSetup.size(); i++) {
			out.writeParcelable(_initDealSetup.get(i), 0);
		}
		
		out.writeInt(_lastTurnLooserGameIndex);
		out.writeInt(_dealingPlayerGameIndex);
		out.writeInt(_gameIndex);
		
		// save LastMove if appropriate
		if (_lastMove != null) {
			out.writeInt(1);
			out.writeParcelable(_lastMove, 0);
		}
		else {
			out.writeInt(0);
		}
		
	}
}
