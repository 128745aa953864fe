/*
 * Runs the gathering presentation in two phases and then moves on to CARDS_SHUFFLING. The first
 * update starts GatheringCards, passing true with no sound on the engine's first game and marking
 * that game as called. Otherwise it starts the looped deal sound and passes false. Later updates
 * wait until no card in the engine is animating, then stop the loop and change state. The pause
 * hooks stop the loop and restart it only after phase 0 has run.
 */
package com.quadaren.pan.engine.states;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.engine.GameEngineHelper;
import com.quadaren.pan.engine.animators.Animators;
import com.quadaren.pan.misc.SoundsHelper;
import com.quadaren.pan.misc.Tools;

public class CardsGatheringPresentationState extends IState {

	private final SoundsHelper.ESounds _soundType = SoundsHelper.ESounds.DEAL;
	
	public static final Parcelable.Creator<CardsGatheringPresentationState> CREATOR = new Parcelable.Creator<CardsGatheringPresentationState>() {
        public CardsGatheringPresentationState createFromParcel(Parcel in) {
            return new CardsGatheringPresentationState(in);
        }

        public CardsGatheringPresentationState[] newArray(int size) {
            return new CardsGatheringPresentationState[size];
        }
    };
    
	public CardsGatheringPresentationState() {
	}
	
	public CardsGatheringPresentationState(Parcel in) {
        _lastPhase = in.readInt();
    }
	
	@Override
	public void onEnter(GameEngine engine) {
		Tools.LogDebug(CardsGatheringPresentationState.class.getSimpleName() + " - onEnter");
		
		_lastPhase = 0;
	}
	
	@Override
	public void onExit(GameEngine engine) {
		
	}
	
	@Override
	public void onPauseEnter(GameEngine engine) {
		// Phase 0 has not started any sound yet, so there is nothing to stop.
		if (_lastPhase > 0) {
			engine.stopSoundLooped();
		}
	}
	
	@Override
	public void onPauseExit(GameEngine engine) {
		if (GameEngineHelper.IsAnyCardAnimating(engine.getAllCards()) && (_lastPhase > 0)) {
			engine.playSoundLooped(_soundType);
		}
	}
	
	@Override
	public void update(GameEngine engine) {
		switch (_lastPhase) {
		case 0: //init 
			// Marking the first game here sends every later gathering into the branch that plays
			// the sound.
			if (!engine.isFirstGameCalled()) {
				engine.setFirstGameCalled();
				Animators.GatheringCards(engine, true);
			}
			else {
			    engine.playSoundLooped(_soundType);				
				Animators.GatheringCards(engine, false);
			}
			_lastPhase = 1;
			break;
		default: //wait
			if (!GameEngineHelper.IsAnyCardAnimating(engine.getAllCards())) {
				engine.stopSoundLooped();				
				engine.changeState(GameStateManager.EState.CARDS_SHUFFLING);
			}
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
