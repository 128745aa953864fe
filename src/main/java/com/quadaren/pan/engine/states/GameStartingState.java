/*
 * A state whose progress is left entirely to the game configurator. Each update passes the current
 * phase to gameStart and stores the value it returns. The phase is reset to 0 on entry and carried
 * through parceling.
 */
package com.quadaren.pan.engine.states;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.misc.Tools;

public class GameStartingState extends IState {

	public static final Parcelable.Creator<GameStartingState> CREATOR = new Parcelable.Creator<GameStartingState>() {
        public GameStartingState createFromParcel(Parcel in) {
            return new GameStartingState(in);
        }

        public GameStartingState[] newArray(int size) {
            return new GameStartingState[size];
        }
    };
    
	public GameStartingState() {
	}	
	
	public GameStartingState(Parcel in) {
        _lastPhase = in.readInt();
    }
	
	@Override
	public void onEnter(GameEngine engine) {
		Tools.LogDebug(GameStartingState.class.getSimpleName() + " - onEnter");
		
		_lastPhase = 0;
	}

	@Override
	public void onExit(GameEngine engine) {		
		
	}

	@Override
	public void update(GameEngine engine) {
		// The configurator decides what each phase value means; this state only keeps it between
		// updates.
		_lastPhase = engine.getCfg().gameStart(_lastPhase);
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
