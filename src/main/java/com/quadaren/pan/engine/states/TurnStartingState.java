/*
 * Game-engine state that runs the start of a turn as a series of phases. onEnter resets the phase
 * counter (inherited from IState) to 0, and each update passes it to the engine config's turnStart
 * and keeps the returned value. The counter is the only thing written to a Parcel, so a restored
 * state resumes at the same phase.
 */
package com.quadaren.pan.engine.states;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.misc.Tools;

public class TurnStartingState extends IState {

    public TurnStartingState() {
    }

    @Override
    public void onEnter(GameEngine engine) {
        Tools.LogDebug("TurnStartingState - onEnter");
        _lastPhase = 0;
    }

    @Override
    public void onExit(GameEngine engine) {
    }

    @Override
    public void update(GameEngine engine) {
        // The returned phase becomes the input to the next update, so the counter advances only as
        // turnStart reports.
        _lastPhase = engine.getCfg().turnStart(_lastPhase);
    }

    public static final Parcelable.Creator<TurnStartingState> CREATOR = new Parcelable.Creator<TurnStartingState>() {
        @Override
        public TurnStartingState createFromParcel(Parcel in) {
            return new TurnStartingState(in);
        }

        @Override
        public TurnStartingState[] newArray(int size) {
            return new TurnStartingState[size];
        }
    };

    public TurnStartingState(Parcel in) {
        // Reads the one int that writeToParcel writes; the two must stay matched in order and
        // type.
        _lastPhase = in.readInt();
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
