/*
 * A state whose every update is handed to the configurator's mainPlayerMove, which receives the
 * current phase and returns the next one. The phase is reset to 0 on entry and written to and read
 * from a Parcel. A recreated state therefore passes the configurator the same phase it had when
 * saved.
 */
package com.quadaren.pan.engine.states;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.misc.Tools;

public class MainPlayerMoveAwaitingState extends IState {
	
    public static final Parcelable.Creator<MainPlayerMoveAwaitingState> CREATOR = new Parcelable.Creator<MainPlayerMoveAwaitingState>() {
        public MainPlayerMoveAwaitingState createFromParcel(Parcel in) {
            return new MainPlayerMoveAwaitingState(in);
        }

        public MainPlayerMoveAwaitingState[] newArray(int size) {
            return new MainPlayerMoveAwaitingState[size];
        }
    };
    
	public MainPlayerMoveAwaitingState() {
	}

	public MainPlayerMoveAwaitingState(Parcel in) {
        _lastPhase = in.readInt();
    }
	
	@Override
	public void onEnter(GameEngine engine) {
		Tools.LogDebug(MainPlayerMoveAwaitingState.class.getSimpleName() + " - onEnter");
		
		_lastPhase = 0;
	}

	@Override
	public void onExit(GameEngine engine) {
		
	}

	@Override
	public void update(GameEngine engine) {
		// The phase numbering belongs to the configurator; this state only stores the value
		// between updates.
		_lastPhase = engine.getCfg().mainPlayerMove(_lastPhase);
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
