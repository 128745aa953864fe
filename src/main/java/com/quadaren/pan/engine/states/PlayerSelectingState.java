/*
 * A state whose every update is handed to the configurator's playerSelecting, which receives the
 * current phase and returns the next one. The phase is reset to 0 on entry and kept through
 * parceling, so a recreated state continues with the saved value.
 */
package com.quadaren.pan.engine.states;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.misc.Tools;

public class PlayerSelectingState extends IState {

    public static final Parcelable.Creator<PlayerSelectingState> CREATOR = new Parcelable.Creator<PlayerSelectingState>() {
        public PlayerSelectingState createFromParcel(Parcel in) {
            return new PlayerSelectingState(in);
        }

        public PlayerSelectingState[] newArray(int size) {
            return new PlayerSelectingState[size];
        }
    };
    
	public PlayerSelectingState() {
	}
	
	public PlayerSelectingState(Parcel in) {
        _lastPhase = in.readInt();
    }

	@Override
	public void onEnter(GameEngine engine) {
		Tools.LogDebug(PlayerSelectingState.class.getSimpleName() + " - onEnter");		
		
		_lastPhase = 0;
	}

	@Override
	public void onExit(GameEngine engine) {
		
	}

	@Override
	public void update(GameEngine engine) {
		// The configurator owns the phase numbering, and any state change has to come from the
		// configurator, since this method makes none.
		_lastPhase = engine.getCfg().playerSelecting(_lastPhase);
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
