/*
 * A state whose every update is handed to the configurator's opponentMove, which receives the
 * current phase and returns the next one. The phase is reset to 0 on entry and kept through
 * parceling, so a recreated state continues with the saved value.
 */
package com.quadaren.pan.engine.states;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.misc.Tools;

public class OpponentMoveAwaitingState extends IState {

    public static final Parcelable.Creator<OpponentMoveAwaitingState> CREATOR = new Parcelable.Creator<OpponentMoveAwaitingState>() {
        public OpponentMoveAwaitingState createFromParcel(Parcel in) {
            return new OpponentMoveAwaitingState(in);
        }

        public OpponentMoveAwaitingState[] newArray(int size) {
            return new OpponentMoveAwaitingState[size];
        }
    };
    
	public OpponentMoveAwaitingState() {
	}
	
	public OpponentMoveAwaitingState(Parcel in) {
        _lastPhase = in.readInt();
    }
	
	@Override
	public void onEnter(GameEngine engine) {
		Tools.LogDebug(OpponentMoveAwaitingState.class.getSimpleName() + " - onEnter");

		_lastPhase = 0;
	}

	@Override
	public void onExit(GameEngine engine) {
		
	}

	@Override
	public void update(GameEngine engine) {
		// What each phase value means is decided by opponentMove; this state only stores it
		// between updates.
		_lastPhase = engine.getCfg().opponentMove(_lastPhase);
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
