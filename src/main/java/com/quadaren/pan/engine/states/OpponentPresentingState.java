/*
 * Presents the configurator's last move in two phases. The first update applies the move to the
 * game model, plays a take or throw sound chosen by move type and card count, and animates the
 * moved cards toward the player or the table. Later updates wait until none of the moved cards is
 * animating, then clear the last move and return to PLAYER_SELECTING. The last move is read on
 * every update, so it has to stay set until this state clears it.
 */
package com.quadaren.pan.engine.states;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.engine.GameEngineHelper;
import com.quadaren.pan.engine.animators.Animators;
import com.quadaren.pan.engine.gameconfigurator.IGameConfigurator;
import com.quadaren.pan.misc.SoundsHelper;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.models.MoveItem;

public class OpponentPresentingState extends IState {
	
    public static final Parcelable.Creator<OpponentPresentingState> CREATOR = new Parcelable.Creator<OpponentPresentingState>() {
        public OpponentPresentingState createFromParcel(Parcel in) {
            return new OpponentPresentingState(in);
        }

        public OpponentPresentingState[] newArray(int size) {
            return new OpponentPresentingState[size];
        }
    };
    
	public OpponentPresentingState() {
	}
	
	public OpponentPresentingState(Parcel in) {
        _lastPhase = in.readInt();
    }
	
	@Override
	public void onEnter(GameEngine engine) {
		Tools.LogDebug(OpponentPresentingState.class.getSimpleName() + " - onEnter");

		_lastPhase = 0;
	}

	@Override
	public void onExit(GameEngine engine) {
		
	}

	@Override
	public void update(GameEngine engine) {
		switch (_lastPhase) {
		case 0: //init
			IGameConfigurator cfg = engine.getCfg();
			// Game index 0 is rejected with a runtime exception, because this state handles
			// opponent moves only.
			if (cfg.getCurrentGameIndex() == 0) {
				Tools.LogAndThrowRuntimeException(OpponentPresentingState.class.getSimpleName() + " - THIS IS NOT OPPONENT USER!");
			}
			
			GameEngineHelper.ApplyPlayerMove(engine);
			
			// GET moves send the cards to the player, and every other move type sends them to the
			// table. More than one card picks the many variant of the sound: two cards taken play
			// TAKE_MANY, while one card plays TAKE.
			if (cfg.getLastMove().MoveType == MoveItem.EMoveType.GET) {
				if (cfg.getLastMove().Cards.size() > 1)
					engine.playSound(SoundsHelper.ESounds.TAKE_MANY);
				else
					engine.playSound(SoundsHelper.ESounds.TAKE);
				Animators.AnimateCardsToPlayer(engine, cfg.getLastMove().asCardBitmapList(engine.getAllCards()));
			}
			else {
				if (cfg.getLastMove().Cards.size() > 1)
					engine.playSound(SoundsHelper.ESounds.THROW_MANY);
				else
					engine.playSound(SoundsHelper.ESounds.THROW);				
				Animators.AnimateCardsToTable(engine, cfg.getLastMove().asCardBitmapList(engine.getAllCards()));
			}
			
			_lastPhase = 1;
			break;
		default: //wait
			// Only the moved cards are checked, so other animations do not delay the return to
			// player selection.
			if (!GameEngineHelper.IsAnyCardAnimating(engine.getCfg().getLastMove().asCardBitmapList(engine.getAllCards()))) {
				engine.getCfg().clearLastMove();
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
