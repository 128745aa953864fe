/*
 * Plays the shuffle as two animations, shuffle-out and then shuffle-in, and then changes to
 * CARDS_DEALING. _lastPhase moves from 0 to 1 to 2 to 3. Each even phase plays a one-shot shuffle
 * sound and starts an animation. Each odd phase waits until no card on the table is animating.
 * There are no pause hooks, since no looped sound is started here.
 */
package com.quadaren.pan.engine.states;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.engine.GameEngineHelper;
import com.quadaren.pan.engine.animators.Animators;
import com.quadaren.pan.misc.SoundsHelper;
import com.quadaren.pan.misc.Tools;

public class CardsShufflingPresentationState extends IState {
	
	public static final Parcelable.Creator<CardsShufflingPresentationState> CREATOR = new Parcelable.Creator<CardsShufflingPresentationState>() {
        public CardsShufflingPresentationState createFromParcel(Parcel in) {
            return new CardsShufflingPresentationState(in);
        }

        public CardsShufflingPresentationState[] newArray(int size) {
            return new CardsShufflingPresentationState[size];
        }
    };
    
	public CardsShufflingPresentationState() {
	}
	public CardsShufflingPresentationState(Parcel in) {
        _lastPhase = in.readInt();
    }
	
	@Override
	public void onEnter(GameEngine engine) {
		Tools.LogDebug(CardsShufflingPresentationState.class.getSimpleName() + " - onEnter");
		
		_lastPhase = 0;
	}
	
	@Override
	public void onExit(GameEngine engine) {
		
	}
	
	@Override
	public void update(GameEngine engine) {
		// A phase value outside 0 to 3 matches no case, and update then does nothing.
		switch (_lastPhase) {
		case 0: //init shuffle out
			engine.playSound(SoundsHelper.ESounds.SHUFFLE);
			Animators.AnimateShufflingOutCards(engine);
			_lastPhase = 1;
			break;
		case 1: //wait end of animation
			if (!GameEngineHelper.IsAnyCardAnimating(engine.getTable().getCards())) {
				// The shuffle-in starts on the next update, not in this one.
				_lastPhase = 2;
			}
			break;
		case 2: //init shuffle in
			engine.playSound(SoundsHelper.ESounds.SHUFFLE);
			Animators.AnimateShufflingInCards(engine);
			_lastPhase = 3;
			break;
		case 3: //wait end of animation
			// Only the table's cards are checked, so animations of other cards do not hold up the
			// change to dealing.
			if (!GameEngineHelper.IsAnyCardAnimating(engine.getTable().getCards())) {
				engine.changeState(GameStateManager.EState.CARDS_DEALING);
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
