/*
 * Drives the dealing presentation in two phases kept in _lastPhase. The first update starts the
 * looped deal sound, passes the engine to GameEngineHelper.ApplyDealtCards and hands the card list
 * it returns to the dealing animator. Every later update polls until no card in the engine is
 * animating. It then stops the sound, calls CardBitmapHelper.MoveToTheTop with the full card list
 * and each player's fan cards, re-sorts the cards and switches to PLAYER_SELECTING. The pause
 * hooks stop the looped sound, and restart it, only once phase 0 has run.
 */
package com.quadaren.pan.engine.states;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.engine.GameEngineHelper;
import com.quadaren.pan.engine.Player;
import com.quadaren.pan.engine.animators.Animators;
import com.quadaren.pan.helpers.CardBitmapHelper;
import com.quadaren.pan.misc.SoundsHelper;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.models.CardBitmap;

import java.util.List;

public class CardsDealingPresentationState extends IState {
	
	/**
	 * Looped sound started by the first update and restarted after a pause if cards are still
	 * moving.
	 */
	private final SoundsHelper.ESounds _soundType = SoundsHelper.ESounds.DEAL;

    public static final Parcelable.Creator<CardsDealingPresentationState> CREATOR = new Parcelable.Creator<CardsDealingPresentationState>() {
        public CardsDealingPresentationState createFromParcel(Parcel in) {
            return new CardsDealingPresentationState(in);
        }

        public CardsDealingPresentationState[] newArray(int size) {
            return new CardsDealingPresentationState[size];
        }
    };	
    
	public CardsDealingPresentationState() {
	}
	public CardsDealingPresentationState(Parcel in) {
        // Only the phase is restored, so a state saved after phase 0 resumes waiting instead of
        // dealing a second time.
        _lastPhase = in.readInt();
    }
	
	@Override
	public void onEnter(GameEngine engine) {
		Tools.LogDebug(CardsDealingPresentationState.class.getSimpleName() + " - onEnter");
		
		_lastPhase = 0;
	}
	
	@Override
	public void onExit(GameEngine engine) {
		
	}
	
	@Override
	public void onPauseEnter(GameEngine engine) {
		// In phase 0 no sound has been started yet, so there is nothing to stop.
		if (_lastPhase > 0) {
			engine.stopSoundLooped();
		}
	}
	
	@Override
	public void onPauseExit(GameEngine engine) {
		// If the animation is no longer running, the sound is left off, because the next update
		// will leave this state anyway.
		if (GameEngineHelper.IsAnyCardAnimating(engine.getAllCards()) && (_lastPhase > 0)) {
			engine.playSoundLooped(_soundType);
		}
	}
	
	@Override
	public void update(GameEngine engine) {
		switch (_lastPhase) {
		case 0: //init
			engine.playSoundLooped(_soundType);
			List<CardBitmap> tableBefore = GameEngineHelper.ApplyDealtCards(engine);
			Animators.AnimateDealingCards(engine, tableBefore);
			_lastPhase = 1;
			break;
		default: //wait
			if (!GameEngineHelper.IsAnyCardAnimating(engine.getAllCards())) {
				engine.stopSoundLooped();
				for (Player p : engine.getAllPlayers()) {
					CardBitmapHelper.MoveToTheTop(engine.getAllCards(), p.getFan().getCards());
				}
				engine.resortCards(false);
				engine.changeState(GameStateManager.EState.PLAYER_SELECTING);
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
