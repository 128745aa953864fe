/*
 * Keeps one instance of each game state keyed by EState, tracks which one is current and forwards
 * updates, transitions and pause events to it. A transition runs the old state's onExit and the
 * new state's onEnter under _gsmLock, then asks the engine to refresh its UI. updateState skips
 * work while paused or while the transition flag is set. Pausing and resuming use a separate lock
 * and call the current state's pause hooks. The pause flag, the current state and the whole state
 * table are written to a Parcel and read back from it.
 */
package com.quadaren.pan.engine.states;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadaren.pan.engine.GameEngine;

import java.util.HashMap;

public class GameStateManager implements Parcelable {

	public enum EState {
		GAME_STARTING, TURN_STARTING, CARDS_GATHERING, CARDS_SHUFFLING, CARDS_DEALING, PLAYER_SELECTING, MAIN_PLAYER_MOVE_AWAITING, OPPONENT_MOVE_AWAITING, OPPONENT_MOVE_PRESENTING, TURN_ENDING;
	}
	
	private EState _state = EState.GAME_STARTING;
	private Object _gsmLock = new Object();
	private volatile boolean _stateTransition = false; //is set only while holding _gsmLock
	
	/**
	 * A new manager starts paused, so updateState does nothing until unpause is called.
	 */
	private volatile boolean _paused = true;
	private Object _pauseLock = new Object();
	
	/**
	 * generateStatesTable fills this with one state per EState value, and every lookup of the
	 * current state depends on that entry being present.
	 */
	public HashMap<EState, IState> _states = new HashMap<EState, IState>();
	
	public static final Parcelable.Creator<GameStateManager> CREATOR = new Parcelable.Creator<GameStateManager>() {
        public GameStateManager createFromParcel(Parcel in) {
            return new GameStateManager(in);
        }

        public GameStateManager[] newArray(int size) {
            return new GameStateManager[size];
        }
    };
    
	public GameStateManager() {
		generateStatesTable();
	}
	
	public GameStateManager(Parcel in) {
		boolean pausedFlag[] = new boolean[1];
		in.readBooleanArray(pausedFlag);
		_paused = pausedFlag[0];
		
		// Enum ordinals are stored, so reordering EState changes how saved parcels are read.
		_state = EState.values()[in.readInt()];
		int count = in.readInt();
		for (int i=0; i<count; i++) {
			EState state = EState.values()[in.readInt()];
			IState parcelState = in.readParcelable(IState.class.getClassLoader());
			
			// Each restored state keeps its own parcelled _lastPhase, so it resumes in the phase
			// it was saved in.
			_states.put(state, parcelState);
		}
	}
	
	private void generateStatesTable() {
		_states.clear();
		
		_states.put(EState.GAME_STARTING, new GameStartingState());
		_states.put(EState.TURN_STARTING, new TurnStartingState());
		_states.put(EState.CARDS_GATHERING, new CardsGatheringPresentationState());
		_states.put(EState.CARDS_SHUFFLING, new CardsShufflingPresentationState());
		_states.put(EState.CARDS_DEALING, new CardsDealingPresentationState());
		_states.put(EState.PLAYER_SELECTING, new PlayerSelectingState());
		_states.put(EState.MAIN_PLAYER_MOVE_AWAITING, new MainPlayerMoveAwaitingState());
		_states.put(EState.OPPONENT_MOVE_AWAITING, new OpponentMoveAwaitingState());
		_states.put(EState.OPPONENT_MOVE_PRESENTING, new OpponentPresentingState());
		_states.put(EState.TURN_ENDING, new TurnEndingState());		
	}
	
	public EState getCurrentState() {
		synchronized(_gsmLock) {
			return _state; 
		} 
	}
	
	public boolean isPlayerStatesOngoing() {
		synchronized(_gsmLock) {
			return ((_state == EState.PLAYER_SELECTING) || 
				    (_state == EState.MAIN_PLAYER_MOVE_AWAITING) ||
				    (_state == EState.OPPONENT_MOVE_AWAITING) || 
				    (_state == EState.OPPONENT_MOVE_PRESENTING));
		}
	}
	
	public void updateState(GameEngine engine) {
		if (!isPaused() && !_stateTransition) {
			IState state = _states.get(_state); 
			// A state's update may switch the current state; the new state gets its first update
			// on the next call.
			state.update(engine);
		}
	}
	
	public void changeState(EState state, GameEngine engine) {
		synchronized(_gsmLock) {
			// The flag makes updateState skip work between the old state's onExit and the new
			// state's onEnter.
			_stateTransition = true;
			_states.get(_state).onExit(engine);
			_state = state;
			_states.get(_state).onEnter(engine);
			
			_stateTransition = false;
		}
		// The UI refresh runs after _gsmLock is released.
		engine.updateUIState();
	}
	
	public void pause(GameEngine engine) {
		synchronized(_pauseLock) {
			// The pause hook runs before _paused is set, and onPauseExit runs after it is cleared.
			_states.get(_state).onPauseEnter(engine);
			_paused = true;
		}		
	}
	
	public void unpause(GameEngine engine) {
		synchronized(_pauseLock) {
		   _paused = false;
		   _states.get(_state).onPauseExit(engine);
		}
	}
	
	public boolean isPaused() {
		synchronized(_pauseLock) {
		    return _paused;
		}
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeBooleanArray(new boolean[] { _paused });
		out.writeInt(_state.ordinal());
		
		out.writeInt(_states.size());
		// Each entry is written with its key ordinal, so the reader restores entries by key
		// whatever the HashMap iteration order.
		for (EState state: _states.keySet()) {
			out.writeInt(state.ordinal());
			out.writeParcelable(_states.get(state), 0);
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}	
}
