/*
 * Runs the game flow on the device that deals and decides turns, for single-player and hosted
 * games alike, through an ISingleAndHostMessenger that relays each step to clients and says which
 * seats are CPU. Each state handler takes a phase: phase 0 does one-time setup and either switches
 * engine state or advances the phase, and a later phase polls until it can switch state, returning
 * the phase for the next call. A turn runs from turnStart through playerSelecting into
 * mainPlayerMove or opponentMove. The state can be parcelled, in a fixed field order.
 */
package com.quadaren.pan.engine.gameconfigurator;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadaren.pan.ai.PanLogic;
import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.engine.GameEngineHelper;
import com.quadaren.pan.engine.Player;
import com.quadaren.pan.engine.animators.Animators;
import com.quadaren.pan.engine.messenger.ISingleAndHostMessenger;
import com.quadaren.pan.engine.messenger.SinglePlayerMessenger;
import com.quadaren.pan.engine.states.GameStateManager;
import com.quadaren.pan.helpers.CardBitmapHelper;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.models.Deck24;
import com.quadaren.pan.models.Model2D;
import com.quadaren.pan.models.MoveItem;
import com.quadaren.pan.models.PlayersNames;

public class SingleAndHostPlayerConfig extends IGameConfigurator {


	// ----- parcel stuffs
	public static final Parcelable.Creator<SingleAndHostPlayerConfig> CREATOR = new Parcelable.Creator<SingleAndHostPlayerConfig>() {
		public SingleAndHostPlayerConfig createFromParcel(Parcel in) {
			return new SingleAndHostPlayerConfig(in);  
		}

		public SingleAndHostPlayerConfig[] newArray(int size) {
			return new SingleAndHostPlayerConfig[size];
		}
	};
 
	
	@Override
	public int describeContents() {
		return 0; 
	}

 
	/**
	 * Writes the players list, the deal-setup count followed by each Deck24, three ints, a 1/0
	 * flag plus the last move only when present, and finally the messenger; the Parcel constructor
	 * reads in exactly this order, so any new field must go at the same position in both.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		out.writeList(_gamePlayers);
		  
		out.writeInt(_initDealSetup.size());
		for (int i=0; i<_initDealSetup.size(); i++)
			out.writeParcelable(_initDealSetup.get(i), 0);

		out.writeInt(_lastTurnLooserGameIndex);
		out.writeInt(_dealingPlayerGameIndex);
		out.writeInt(_gameIndex);
		
		// The 1/0 marker tells the reader whether a MoveItem follows; e.g. a null move writes just
		// 0, and the reader then sets _lastMove to null without reading a parcelable.
		if (_lastMove != null){
			out.writeInt(1);
			out.writeParcelable(_lastMove, 0);
		} else
			out.writeInt(0);

		// The messenger is written last and read back as ISingleAndHostMessenger.
		out.writeParcelable(_messenger, 0);
	}
	
	
	/**
	 * Rebuilds the state written by writeToParcel; readList appends into the inherited
	 * _gamePlayers list, so that list must already be non-null when this body runs.
	 */
	@SuppressWarnings("unchecked")
	public SingleAndHostPlayerConfig(Parcel in) {
		
		// NOTE - order of _fields must be the same as order of writing to parcel !!!

		in.readList(_gamePlayers, Player.class.getClassLoader());
		
		// The count written first bounds the loop, so exactly as many Deck24 entries are read as
		// were written.
		int dealSetupSize = in.readInt();
		for (int i=0; i<dealSetupSize; i++){
			Deck24 innerList = in.readParcelable(Deck24.class.getClassLoader());
			_initDealSetup.add(innerList);
		}
		
		_lastTurnLooserGameIndex = in.readInt();
		_dealingPlayerGameIndex = in.readInt();
		_gameIndex = in.readInt();
		
		int isLastMoveNonNull = in.readInt();
		if (isLastMoveNonNull == 1)
			_lastMove = in.readParcelable(MoveItem.class.getClassLoader());
		else
			_lastMove = null;
		
		// Parcel restores the concrete messenger class that was written, so the instanceof
		// SinglePlayerMessenger checks below still tell single-player from multiplayer after a
		// restore.
		_messenger = in.readParcelable(ISingleAndHostMessenger.class.getClassLoader());
		
	}

	
	// ----- standard constructor stuffs
	public SingleAndHostPlayerConfig(GameEngine engine, ISingleAndHostMessenger messenger){
		
		// The messenger is assigned before setupEngine runs, so it is already set during that
		// call.
		_messenger=messenger;
		
		setupEngine(engine);
	}


	// ----- overrides
	@Override
	public PlayersNames getPlayersNames(){
		return _messenger.getPlayerNames();
	}
	
	
	@Override
	public int gameStart(int phase) {
		
		// Phase 0 resets the game once: it announces the start to clients, takes the active seat
		// indexes as the game players, pushes every seat's name to the engine, hides the
		// indicator, clears scores and resets each seat's game info to -1 and 0, then advances to
		// phase 1.
		if (phase == 0){

			_gamePlayers.clear();

			PlayersNames playersNames = getPlayersNames();
			
			_messenger.sendGameStartToClients();
			
			_gamePlayers=playersNames.getActiveIndexes();
			_engine.updatePlayersNames(playersNames.getAllPlayers());
			
			_engine.getCurrentPlayerIndicator().markCurrentPlayer(null, null, true);  // turned off currently displayed CurrentPlayerIndicator

			_engine.resetGamesScores();
			for(int i=0; i<_engine.getAllPlayers().size(); i++)
				_engine.getAllPlayers().get(i).setGamePlayersInfo(-1, 0);

			phase++;
				
		} else { // != 0

			// Phase 1 polls until the messenger reports the opponents ready; the phase stays 1
			// until then.
			if (_messenger.wait4GameReadyOpponents(_engine))
				_engine.changeState(GameStateManager.EState.TURN_STARTING);
		}
		
		return phase;
	}

	
	@Override
	public int turnStart(int phase) {
		
		// Only phase 0 does anything: the deal happens in one call and the state moves straight to
		// CARDS_GATHERING, so the returned phase stays 0.
		if (phase == 0){

			_initDealSetup.clear();
			_dealingPlayerGameIndex = _lastTurnLooserGameIndex;  // next turn first dealing player is previous turn last looser
			// playerSelecting passes _gameIndex to PanLogic, so the first pick of a turn starts
			// from -1.
			_gameIndex = -1;
			_lastMove = null;
			
			_engine.resetHistoryHelper();
			
			// The deal is computed before sendTurnStartToClients so clients receive the same setup
			// and dealer as the host.
			_initDealSetup = GameEngineHelper.DealCards(_gamePlayers.size(), _dealingPlayerGameIndex);
			
			_messenger.sendTurnStartToClients(_initDealSetup, _dealingPlayerGameIndex);
			
			_engine.getCurrentPlayerIndicator().markCurrentPlayer(null, null, true);  // turned off currently displayed CurrentPlayerIndicator
			// Clearing the forced stop matters because playerSelecting lets a hand go on without
			// humans only when no forced stop is set.
			_engine.unforceStop();
			_engine.changeState(GameStateManager.EState.CARDS_GATHERING);
		}
		
		return phase;
	}

	
	@Override
	public int playerSelecting(int phase) {
		
		if (phase == 0){  // choose the next player
			
			// Snapshots of the table and of each game player's fan, indexed by game index, feed
			// PanLogic's choice of direction and next player; a negative next index means the turn
			// is over.
			Deck24 table = CardBitmapHelper.GetDeck24(_engine.getTable().getCards());
			Deck24[] players = new Deck24[getGamePlayersCount()];
			for (int i=0; i<players.length; i++)
				players[i] = CardBitmapHelper.GetDeck24(getGamePlayer(i).getFan().getCards());

			boolean directionClockwise = PanLogic.IsNextPlayerClockwise(_gameIndex, table, players, Settings.getInstance().ReversingSpades.getValue());
			int newPlayerIndex = PanLogic.GetNextPlayerIndex(_gameIndex, table, players, directionClockwise);
			
			boolean stopGame = false;
			// The hand always goes on while a next player exists and a human still holds cards;
			// the else branch only decides whether CPU-only play may continue.
			if (newPlayerIndex < 0 || _engine.getCfg().isHumanPlayerStillPlaying()){
				
				// continue
				
			} else {
			
				// At this point there's a next player but no human player is still playing.
				// It's time for a decision - should we close this hand and deal a new one, or maybe keep cards dealt earlier?
				
				if (!_engine.isForcedStop() && Settings.getInstance().ContinueWithoutPlayer.getValue()){
						
						// There's no human player at this time but we have ContinueWithoutPlayer setting turned on.
						
						if (_engine.getHistoryHelper().getMaxOccurrences(4) >= 2){
							
							// With ContinueWithoutPlayer on and no forced stop, the hand still
							// ends once the history repeats (max occurrences of at least 2) or
							// reaches 500 entries; e.g. size 120 with max 1 continues, while size
							// 500 stops. The history is written to the temp log first.
							stopGame = true;
	
							String logEntry = String.format("SingleAndHostPlayerConfig.playerSelecting maxOcc:[%d], size:[%d]", _engine.getHistoryHelper().getMaxOccurrences(3), _engine.getHistoryHelper().getSize());
							Tools.LogTemp(logEntry);
	
							String logEntry2 = String.format("SingleAndHostPlayerConfig.playerSelecting history:\n%s", _engine.getHistoryHelper().getFullHistoryAsString());
							Tools.LogTemp(logEntry2);
	
						} else 
							if (_engine.getHistoryHelper().getSize() >= 500){
								
								stopGame = true;
	
								String logEntry = String.format("SingleAndHostPlayerConfig.playerSelecting maxOcc:[%d], size:[%d]", _engine.getHistoryHelper().getMaxOccurrences(3), _engine.getHistoryHelper().getSize());
								Tools.LogTemp(logEntry);
	
								String logEntry2 = String.format("SingleAndHostPlayerConfig.playerSelecting history:\n%s", _engine.getHistoryHelper().getFullHistoryAsString());
								Tools.LogTemp(logEntry2);
								
							} else
								; // continue with hand
						
					} else {
						
						// A forced stop, or ContinueWithoutPlayer turned off, ends the hand as
						// soon as no human holds cards.
						stopGame = true;
						
						String logEntry = String.format("SingleAndHostPlayerConfig.playerSelecting isForced:[%s], contWithout:[%s]", _engine.isForcedStop(), Settings.getInstance().ContinueWithoutPlayer.getValue());					
						Tools.LogTemp(logEntry);
					}
			}

			// Ending the turn deactivates and hides the indicator and tells clients before
			// switching to TURN_ENDING.
			if (newPlayerIndex < 0 || stopGame){

				String logEntry = String.format("SingleAndHostPlayerConfig.playerSelecting nextGameIndex:[%d], stopGame:[%s]", newPlayerIndex, stopGame);					
				Tools.LogTemp(logEntry);
				
				_engine.getCurrentPlayerIndicator().setActive(false);
				_engine.getCurrentPlayerIndicator().markCurrentPlayer(null, null, true);
				_messenger.sendTurnOverToClients();
				
				_engine.changeState(GameStateManager.EState.TURN_ENDING);

			} else {

				// Add new currentGameIndex locally:
				_engine.getCfg().setCurrentGameIndex(newPlayerIndex);
				// The index is stored first so getCurrentGamePlayer returns the new player;
				// clearing the last move means the following move wait cannot pick up the previous
				// player's move.
				_engine.getCurrentPlayerIndicator().markCurrentPlayer(_engine.getCfg().getCurrentGamePlayer(), _engine.getTable(), directionClockwise);  // play the cycle bitmap (current player's mark)
				_engine.getCfg().clearLastMove();
				
				// Request an action from that player:
				_messenger.sendRequestToClients(newPlayerIndex, directionClockwise);
				
				// The main player's state switches at once; for any other player the phase
				// advances so the indicator animation finishes before the opponent is awaited.
				if (_engine.getCfg().isMainPlayer(newPlayerIndex)){
					
					_engine.changeState(GameStateManager.EState.MAIN_PLAYER_MOVE_AWAITING);

				} else
					phase++;  // wait for the current player indicator to finish

			}
		} else {  // phase=1
			
			// Phase 1 polls until the indicator is idle, keeping phase 1 meanwhile.
			if (_engine.getCurrentPlayerIndicator().getState() == Model2D.EState.DOES_NOTHING)
				_engine.changeState(GameStateManager.EState.OPPONENT_MOVE_AWAITING);
		}

		return phase;
	}

	
	@Override
	public int mainPlayerMove(int phase) {
		
		if (phase == 0){
			
			// Game index 0 is the main player; reaching this state with any other index is treated
			// as fatal.
			if (_engine.getCfg().getCurrentGameIndex() != 0)
				Tools.LogAndThrowRuntimeException("mainPlayerMoveBegin - THIS IS NOT MAIN USER!");

			phase++;  // waiting for human
			
		} else {  // 1
	
			// Phase 1 polls until a move is recorded; clients get the move before it is applied
			// and cleared, since clearing first would leave nothing to send or apply.
			if (_engine.getCfg().getLastMove() != null){
					
				// Send human move to all clients:
				_messenger.sendHostMoveToClients(_engine.getCfg().getLastMove());
				
				GameEngineHelper.ApplyPlayerMove(_engine);
				// GET moves take cards from the table pile into the hand, so the fan is re-sorted.
				if (_engine.getCfg().getLastMove().MoveType == MoveItem.EMoveType.GET)
					_engine.resortCards(false);
				
				if (!_engine.getCfg().isMainPlayerStillPlaying())
					Animators.UnhideOpponents(_engine.getCfg().getGamePlayersList());  // main player is out - unhide opponents
				
				_engine.getCfg().clearLastMove();
	
				_engine.changeState(GameStateManager.EState.PLAYER_SELECTING);	
				
			}
		}
		
		return phase;
	}

	
	@Override
	public int opponentMove(int phase) {
		
		if (phase == 0){
			
			// Only non-zero indexes are opponents; index 0 here is treated as fatal.
			if (_engine.getCfg().getCurrentGameIndex() == 0)
				Tools.LogAndThrowRuntimeException("opponentMoveBegin - THIS IS NOT OPPONENT!");

			// CPU player findBestMove():
			if (_messenger.isCPU(_engine.getCfg().getCurrentGameIndex())){
				
			    // True only with more than two players left and a human still holding cards; e.g.
			    // three remaining with a human in play gives true, two remaining gives false.
			    boolean manyOpponents = getRemainingPlayersCount() > 2 && isHumanPlayerStillPlaying();
				_engine.getCfg().getCurrentGamePlayer().findBestMove(_engine, manyOpponents);
			}

			phase++;  // waiting for an opponent (CPU or remote/non-host)
			
		} else {  // 1
	
			// Phase 1 polls the messenger until the opponent's move is in, then forwards it to
			// clients before presenting it.
			if (_messenger.wait4OpponentMove(_engine)){
				
				// Resend opponent move info to all clients - but skip the remote client who sent it!
				_messenger.resendClientMoveToClients(_gameIndex, _engine.getCfg().getLastMove());
				_engine.changeState(GameStateManager.EState.OPPONENT_MOVE_PRESENTING);
			}
		}

		return phase;
	}

	
	@Override
	public int canShowTurboButtons() {

		// Returns 0 when there are no game players or any non-CPU game player still has cards,
		// otherwise 2 for single-player and 1 for multiplayer; e.g. a single-player game whose
		// human has emptied the fan returns 2.
		int activeNumber = getGamePlayersCount();
		if (activeNumber == 0)
			return 0;
		
		for(int playerIndex=0; playerIndex<activeNumber; playerIndex++)
			if (!_messenger.isCPU(playerIndex) && getGamePlayer(playerIndex).getFan().getCards().size() > 0)
				return 0;

		if (_messenger instanceof SinglePlayerMessenger)
			return 2;
		
		return 1;  // multiplayer

	}
	
	
	@Override
	public boolean isHumanPlayerStillPlaying() {

		// Single-player checks only the main player; otherwise any non-CPU game player holding
		// cards counts.
		if (_messenger instanceof SinglePlayerMessenger)
			return isMainPlayerStillPlaying();
		
		int playersNumber = getGamePlayersCount();
		for(int i=0; i<playersNumber; i++)
			if (!_messenger.isCPU(i) && getGamePlayer(i).getFan().getCards().size() > 0)
				return true;
		
		return false;
	}
	
	
	public boolean isHuman(int gameIndex){

		return !_messenger.isCPU(gameIndex);
		
	}


	@Override
	public boolean isMultiplayer(){
	
		// Any messenger that is not a SinglePlayerMessenger, or a subclass of it, counts as
		// multiplayer.
		return !(_messenger instanceof SinglePlayerMessenger);
		
	}

	
	// others
	private ISingleAndHostMessenger _messenger=null;
	
}
