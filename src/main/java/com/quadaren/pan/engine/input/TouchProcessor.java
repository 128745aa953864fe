/*
 * Turns the main player's touches into card moves: a press starts either a pile effect on the
 * table or a fan effect on the hand, and the release turns the chosen cards into a GET or PUT
 * MoveItem passed to engine.markPlayerMoved. process maps a per-frame touch flag onto touchDown,
 * touchMove and touchUp, with _effectOngoing marking a press in progress. updateThresholds should
 * run before a press, since the effects receive the slide thresholds it computes.
 */
package com.quadaren.pan.engine.input;

import android.graphics.PointF;

import com.quadaren.pan.arrangers.CardsFan;
import com.quadaren.pan.arrangers.CardsPile;
import com.quadaren.pan.effects.CardsEffectFanTouch;
import com.quadaren.pan.effects.CardsEffectPileTouch;
import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.engine.states.GameStateManager;
import com.quadaren.pan.helpers.CardBitmapHelper;
import com.quadaren.pan.helpers.CardHelper;
import com.quadaren.pan.misc.Constants;
import com.quadaren.pan.misc.Geometry;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.models.CardBitmap;
import com.quadaren.pan.models.MoveItem;

import java.util.List;

public class TouchProcessor {
	

    public TouchProcessor(){

		_inputIntent = new InputIntent();
		
	}
	
    
    // slide thresholds are derived from the distance between the player's fan and the target pile
	public void updateThresholds(CardsPile targetPile, CardsFan playerFan, Boolean isGameHorizontal){
		
        // Thresholds scale with the gap between the fan's edge and the pile: the
        // fan-center-to-pile distance minus the fan radius, e.g. 500 px away with radius 200 gives
        // 300, which each factor then multiplies.
        PointF vecTable = Geometry.GetVector(playerFan.getCenterPoint(), new PointF(targetPile.getMainPosition().x, targetPile.getMainPosition().y));
        float vecTableLen = (float)Geometry.GetVectorLength(vecTable) - playerFan.getRadius();
        
        _thresholdFanSide = Constants.SlideThreshold.GetFanSideFactor(isGameHorizontal) * vecTableLen;
        _thresholdPileSide = Constants.SlideThreshold.GetPileSideFactor(isGameHorizontal) * vecTableLen;
        _thresholdRearrange = Constants.SlideThreshold.REARRANGE_FACTOR * vecTableLen;
        
	}
	
	
	
	// members
	private InputIntent _inputIntent = null;
	
	/**
	 * volatile makes a write from one thread visible to another thread reading the flag.
	 */
	private volatile boolean _effectOngoing = false;  // set on touchDown, cleared on touchUp
	
	private CardsEffectFanTouch _effectFanTouch = null;
	private CardsEffectPileTouch _effectPileTouch = null;

    /**
     * These stay 0 until updateThresholds runs, so effects created before that get zero
     * thresholds.
     */
    protected float _thresholdFanSide=0, _thresholdPileSide=0, _thresholdRearrange=0;
	

	// methods
	public InputIntent getInputIntent() {
		return _inputIntent;
	} 
	
	
	public void touchDown(float x, float y, final GameEngine engine) {

		// ignore touchDown while an effect is already ongoing
		if (_effectOngoing)
			return;

		
		// CardsEffectPileTouch
		boolean isTableAvailable = checkIfTableIsAvailable(engine);
		// The pile is tried first and only when the main player may move; a hit starts the pile
		// effect and ends handling, -2 swallows the touch without trying the fan, and any other
		// negative value falls through to the fan.
		if (isTableAvailable){

			int cardToTouch = CardsEffectPileTouch.IsTouchDown(engine.getTable(), x, y);
			if (cardToTouch >= 0){
				
				_effectOngoing = true;
				
				_effectPileTouch = new CardsEffectPileTouch(engine.getContext(), engine.getTable(), engine.getAllPlayers().get(GameEngine.MAIN_PLAYER_INDEX).getFan(), engine.getAllCards(), _thresholdFanSide, _thresholdPileSide, _thresholdRearrange);
				_effectPileTouch.touchDown(x, y);
				return;
			}
			else 
				if (cardToTouch == -2)
					return;

		}
		
		
		
		// CardsEffectFanTouch
		if (engine.isPlayerStatesOngoing()){
			
			// Fan touches depend on isPlayerStatesOngoing rather than on table availability; the
			// callback lets the effect re-check table availability while it runs.
			int cardToTouch = CardsEffectFanTouch.IsTouchDown(engine.getAllPlayers().get(GameEngine.MAIN_PLAYER_INDEX).getFan(), x, y);
			if (cardToTouch >= 0){

				_effectOngoing = true;
				
				_effectFanTouch = new CardsEffectFanTouch(engine.getContext(), engine.getAllPlayers().get(GameEngine.MAIN_PLAYER_INDEX).getFan(), engine.getTable(), engine.getAllCards(), _thresholdFanSide, _thresholdPileSide, _thresholdRearrange,
														new CardsEffectFanTouch.ICardsEffectFanTouch(){
															@Override
															public boolean isTableAvailable() { return checkIfTableIsAvailable(engine); }
														
														}, 
														engine.getTargetPile());
				_effectFanTouch.touchDown(x, y, cardToTouch);
			}
		}
		
	}
	
	
	/**
	 * The table may be touched only while awaiting the main player's move, with game index 0
	 * current and no move recorded yet, so a second move cannot be recorded on top of a pending
	 * one.
	 */
	private boolean checkIfTableIsAvailable(GameEngine engine){
		return engine.getCurrentState() == GameStateManager.EState.MAIN_PLAYER_MOVE_AWAITING
				&& (engine.getCfg().getCurrentGameIndex() == 0) 
				&& (engine.getCfg().getLastMove() == null);
	}
	
	public void touchMove(float x, float y) {

		// At most one effect exists at a time, because touchDown returns right after starting the
		// pile effect.
		if (_effectPileTouch != null)
			_effectPileTouch.touchMove(x, y);
		else
			if (_effectFanTouch != null)
				_effectFanTouch.touchMove(x, y);
		
	}


	public void touchUp(float x, float y, GameEngine engine) {

		
		if (_effectPileTouch != null){
			
			List<CardBitmap> list = _effectPileTouch.touchUp(x, y);  
			_effectPileTouch = null;
	
			// An empty result means the release made no move, so nothing is recorded.
			if (list.size() > 0){
				MoveItem m = new MoveItem(MoveItem.EMoveType.GET);
				m.Cards = CardBitmapHelper.GetDeck24(list);
				engine.markPlayerMoved(m);
				
				Tools.LogTrAdd(engine, m);
				
			}
			
		} else
			if (_effectFanTouch != null){
			
				List<CardBitmap> list = _effectFanTouch.touchUp(x, y);  
				_effectFanTouch = null;
		
				if (list.size() > 0){
					MoveItem m = new MoveItem(MoveItem.EMoveType.PUT);
					m.Cards = CardBitmapHelper.GetDeck24(list);
					engine.markPlayerMoved(m);
					
					// do not add 9♥ into trace file
					if (m.Cards.get(0) != CardHelper.GetCard(CardHelper.ERank.L9, CardHelper.ESuit.Heart))
						Tools.LogTrAdd(engine, m);
					
				}
				
			}

		// Cleared even when no effect was running, so the next press starts fresh.
		_effectOngoing = false;
		
	}
	

	public boolean isActive() {
		return _effectFanTouch != null || _effectPileTouch != null;
	}



	public void process(boolean touchedDown, float x, float y, GameEngine engine) {
		
		if (touchedDown){

			// If touchDown started no effect, _effectOngoing stays false and every touched frame
			// retries touchDown.
			if (!_effectOngoing)
				touchDown(x, y, engine);
			else
				touchMove(x, y);
			
		} else {  // was lifted or isn't touched currently
			
			if (_effectOngoing)
				touchUp(x, y, engine);
		}
		
	}
	
}
