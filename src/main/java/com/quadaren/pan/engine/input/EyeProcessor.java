/*
 * Drives a hold-to-peek effect from a per-frame touch flag: the first touched frame creates an
 * EyeEffect and pauses the game, further touched frames move it, and the first untouched frame
 * finishes it, drops it and unpauses. The effect object itself is the state, existing only between
 * press and release.
 */
package com.quadaren.pan.engine.input;

import com.quadaren.pan.IMainActivityScreen;
import com.quadaren.pan.effects.EyeEffect;
import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.misc.SoundsHelper;

public class EyeProcessor {
	
	// members
	private InputIntent _inputIntent = new InputIntent();
	private EyeEffect _effectEye = null;


	// methods
	public InputIntent getInputIntent() {
		return _inputIntent;
	} 
	
	
	public void touchDown(GameEngine.ETouchSource source, float x, float y, GameEngine engine) {

		switch(source){
			case EYE_BUTTON:
				// The effect starts only with more than one card on the table; otherwise nothing
				// is created, so the next touched frame tries touchDown again.
				if (engine.getTable().getCards().size() > 1){
					
					((IMainActivityScreen)engine.getContext()).playSound(SoundsHelper.ESounds.BUT_CLICK);
					
					engine.pauseGame();
					_effectEye = new EyeEffect(engine.getAllCards(), engine.getTable(), engine.getWidth(), engine.getHeight());
					_effectEye.touchDown(x, y);
				}
				
				break;
			
			default:
				// do nothing
				break;
		}
		
	}


	public void touchMove(GameEngine.ETouchSource source, float x, float y) {

		switch(source){
			case EYE_BUTTON:
				if (_effectEye != null)
					_effectEye.touchMove(x, y);
				break;
			
			default:
				// do nothing
				break;
		}
		
	}


	public void touchUp(GameEngine.ETouchSource source, float x, float y, GameEngine engine) {

		switch(source){
			case EYE_BUTTON:
				if (_effectEye != null){
					_effectEye.touchUp(x, y);
					// Dropping the effect before unpausing makes isActive false and lets the next
					// press start a fresh effect.
					_effectEye = null;
					engine.unpauseGame();
	
					((IMainActivityScreen)engine.getContext()).playSound(SoundsHelper.ESounds.BUT_CLICK);
				}
				
				break;
			
			default:
				// do nothing
				break;
		}
		
	}


	public boolean isActive() {
		return _effectEye != null;
	}


	public void process(boolean touchedDown, float x, float y, GameEngine engine) {
	
		if (touchedDown){
			
			if (_effectEye == null)
				touchDown(GameEngine.ETouchSource.EYE_BUTTON, x, y, engine);
			else
				touchMove(GameEngine.ETouchSource.EYE_BUTTON, x, y);
			
		} else {  // was lifted or isn't touched currently
			
			if (_effectEye != null)
				touchUp(GameEngine.ETouchSource.EYE_BUTTON, x, y, engine);
		}
		
	}

	
}
