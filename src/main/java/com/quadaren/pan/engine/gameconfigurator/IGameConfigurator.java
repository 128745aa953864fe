/*
 * Holds per-game state shared by game-mode configurators and declares the step hooks each mode
 * implements. Game indexes 0..n-1 are mapped through _gamePlayers to positions in the engine's
 * full player list, and game index 0 is the main player. setupEngine must run before any player
 * lookup, since every lookup goes through _engine. The last move is read and written under a lock
 * so it can be set and read from different threads.
 */
package com.quadaren.pan.engine.gameconfigurator;

import android.os.Parcelable;

import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.engine.Player;
import com.quadaren.pan.models.Deck24;
import com.quadaren.pan.models.MoveItem;
import com.quadaren.pan.models.PlayersNames;

import java.util.ArrayList;
import java.util.List;

public abstract class IGameConfigurator implements Parcelable {

	/**
	 * Stays null until setupEngine is called; getGamePlayer dereferences it.
	 */
	protected GameEngine _engine = null;
	/**
	 * Holds, for each game index, the matching index in _engine.getAllPlayers().
	 */
	protected List<Integer> _gamePlayers = new ArrayList<Integer>();
	protected List<Deck24> _initDealSetup = new ArrayList<Deck24>();
	protected int _lastTurnLooserGameIndex = 0;
	protected int _dealingPlayerGameIndex = -1;
	/**
	 * -1 means no current player yet. Calling getCurrentGamePlayer in that state makes List.get
	 * throw IndexOutOfBoundsException.
	 */
	protected int _gameIndex = -1;
	protected MoveItem _lastMove = null;
	//locker object for ensuring the accessing to lastMove
	private Object _lockCfg = new Object();
	
	public void setupEngine(GameEngine ge) {
		_engine = ge;
	}
	
	public abstract PlayersNames getPlayersNames();
	public abstract int gameStart(int step);
	public abstract int turnStart(int step);
	public abstract int playerSelecting(int step);
	public abstract int mainPlayerMove(int step);
	public abstract int opponentMove(int step);

	public abstract int canShowTurboButtons();
	public abstract boolean isHumanPlayerStillPlaying();
	public abstract boolean isMultiplayer();

	public List<Deck24> getInitDealSetup() {
		return _initDealSetup;
	}
	
	// Game Players logic
	//
	public int getGamePlayersCount() {
		return _gamePlayers.size();
	}

	/**
	 * A player counts as long as their fan holds at least one card. For example, fans of 4, 0 and
	 * 2 cards give 2.
	 */
	public int getRemainingPlayersCount() {
		// returning count of all players still playing
		int cnt = 0;
		for (int i = 0; i < getGamePlayersCount(); i++)
			if (getGamePlayer(i).getFan().getCards().size() > 0)
				cnt++;
		return cnt;
	}
	
	public Player getGamePlayer(int gameIndex) {
		// The lookup has two steps: game index to engine index, then engine index to Player. An
		// out-of-range value at either step throws IndexOutOfBoundsException.
		return _engine.getAllPlayers().get(_gamePlayers.get(gameIndex));
	}
	
	public Player getCurrentGamePlayer() {
		return getGamePlayer(getCurrentGameIndex());
	}
	
	public Player getMainPlayer() {
		return getGamePlayer(0);
	}
	
	public List<Player> getGamePlayersList() {
		// A new list is built on each call, so changes a caller makes to it never reach
		// _gamePlayers.
		List<Player> playersList = new ArrayList<Player>();
		for (int i = 0; i < getGamePlayersCount(); i++)
			playersList.add(getGamePlayer(i));
		return playersList;
	}

	public int getDealingPlayerGameIndex() {
		return _dealingPlayerGameIndex;
	}
	
	// Current Player logic
	//
	public void setCurrentGameIndex(int gameIndex) {
		_gameIndex = gameIndex;
	}
	public int getCurrentGameIndex() {
		return _gameIndex;
	}
	
	public void setTurnLooserPlayerGameIndex(int gameIndex) {
		_lastTurnLooserGameIndex = gameIndex;
	}
	
	// Work with LastMove calculated by AI or received by Multiplayer
	// LastMove could be accessed concurrently (will be set by AI and
	// reread by Engine, etc.). Thus - using locker to assure consistency.
	public MoveItem getLastMove() {
		// The lock guards only the reference; the MoveItem itself is shared, not copied.
		synchronized (_lockCfg) {
			return _lastMove;
		}
	}
	public void setLastMove(MoveItem mi) {
		synchronized (_lockCfg) {
			_lastMove = mi;
		}
	}
	public void clearLastMove() {
		synchronized (_lockCfg) {
			_lastMove = null;
		}
	}

	// Common utility functions
	//
	public boolean isMainPlayer(int gameIndex) {
		// Uses the same fixed index 0 that getMainPlayer reads.
		return gameIndex == 0;
	}
	public boolean isMainPlayerStillPlaying() {
		return getMainPlayer().getFan().getCards().size() > 0;
	}
	
}
