/*
 * Maps each card movement kind to destination Z, scale and flip targets on a CardBitmap. A caller
 * picks an EAnimation and passes the card to SetCardAnimation. That method only calls the card's
 * updateDest methods, each with a target and two more float values. Cases with no flip call leave
 * the card's flip target as it already was.
 */
package com.quadaren.pan.engine.animators;

import com.quadaren.pan.misc.Constants;
import com.quadaren.pan.models.CardBitmap;

public class Transitions {

	/**
	 * A VISIBLE case and its INVISIBLE twin differ only in the flip constant passed;
	 * TABLE_TO_PLAYER_VISIBLE has no invisible twin.
	 */
	public enum EAnimation {
		TABLE_REARRANGE_INVISIBLE,
		TABLE_REARRANGE_VISIBLE,
		TABLE_REARRANGE,
		TABLE_TO_PLAYER_VISIBLE,
		PLAYER_TO_TABLE_VISIBLE,
		PLAYER_TO_TABLE_INVISIBLE,
		PLAYER_FAN_REARRANGE,
		TABLE_TO_OPPONENT_VISIBLE,
		TABLE_TO_OPPONENT_INVISIBLE,
		OPPONENT_TO_TABLE_VISIBLE,
		OPPONENT_TO_TABLE_INVISIBLE,
		OPPONENT_FAN_REARRANGE_VISIBLE,
		OPPONENT_FAN_REARRANGE_INVISIBLE,
	}
	
	/**
	 * Every constant has a case, so there is no default branch. A null animation throws
	 * NullPointerException when the switch unboxes it.
	 */
	public static void SetCardAnimation(final CardBitmap cb, EAnimation animation) {
		switch(animation) {
		case TABLE_REARRANGE_INVISIBLE:
			cb.updateDestZ(1.0f, 1.0f, 1.0f);
			cb.updateDestScale(Constants.Position.TABLE_SCALE, 0.75f, 1.0f);
			cb.updateDestFlip(Constants.Position.TABLE_FLIP_DOWN, 0.0f, 0.0f);
			break;
		case TABLE_REARRANGE_VISIBLE:
			cb.updateDestZ(1.0f, 1.0f, 1.0f);
			cb.updateDestScale(Constants.Position.TABLE_SCALE, 0.75f, 1.0f);
			cb.updateDestFlip(Constants.Position.TABLE_FLIP_UP, 0.0f, 0.0f);
			break;
		// No flip update here, so the card keeps whatever flip target it had. The last scale value
		// is 0.0f, where the two table cases above pass 1.0f.
		case TABLE_REARRANGE:
			cb.updateDestZ(1.0f, 1.0f, 1.0f);
			cb.updateDestScale(Constants.Position.TABLE_SCALE, 0.75f, 0.0f);
			break;
		case TABLE_TO_PLAYER_VISIBLE:
			// Moves between table and fan pass 10.0f as the middle Z value, while rearrangements
			// pass 1.0f.
			cb.updateDestZ(1.0f, 10.0f, 0.3f);
			cb.updateDestScale(Constants.Position.FAN_PLAYER_SCALE, 1.0f, 1.0f);
			cb.updateDestFlip(Constants.Position.FAN_PLAYER_FLIP, 0.1f, 0.7f);
			break;
		case PLAYER_TO_TABLE_VISIBLE:
			cb.updateDestZ(1.0f, 10.0f, 0.3f);
			cb.updateDestScale(Constants.Position.TABLE_SCALE, 1.0f, 0.0f);
			cb.updateDestFlip(Constants.Position.TABLE_FLIP_UP, 0.4f, 0.7f);
			break;
		case PLAYER_TO_TABLE_INVISIBLE:
			cb.updateDestZ(1.0f, 10.0f, 0.3f);
			cb.updateDestScale(Constants.Position.TABLE_SCALE, 1.0f, 0.0f);
			cb.updateDestFlip(Constants.Position.TABLE_FLIP_DOWN, 0.4f, 0.7f);
			break;
		// Like TABLE_REARRANGE, this sets no flip and passes 0.0f as the last scale value.
		case PLAYER_FAN_REARRANGE:
			cb.updateDestZ(1.0f, 1.0f, 1.0f);
			cb.updateDestScale(Constants.Position.FAN_PLAYER_SCALE, 1.0f, 0.0f);
			break;
		case TABLE_TO_OPPONENT_VISIBLE:
			cb.updateDestZ(1.0f, 10.0f, 0.5f);
			cb.updateDestScale(Constants.Position.FAN_OPPONENT_SCALE, 0.75f, 0.5f);
			cb.updateDestFlip(Constants.Position.FAN_OPPONENT_FLIP_VISIBLE, 0.7f, 1.0f);
			break;
		case TABLE_TO_OPPONENT_INVISIBLE:
			cb.updateDestZ(1.0f, 10.0f, 0.5f);
			cb.updateDestScale(Constants.Position.FAN_OPPONENT_SCALE, 0.75f, 0.5f);
			cb.updateDestFlip(Constants.Position.FAN_OPPONENT_FLIP_INVISIBLE, 0.7f, 1.0f);
			break;
		case OPPONENT_TO_TABLE_VISIBLE:
			cb.updateDestZ(1.0f, 10.0f, 0.5f);
			cb.updateDestScale(Constants.Position.TABLE_SCALE, 0.75f, 0.5f);
			cb.updateDestFlip(Constants.Position.TABLE_FLIP_UP, 0.1f, 0.4f);
			break;
		case OPPONENT_TO_TABLE_INVISIBLE:
			cb.updateDestZ(1.0f, 10.0f, 0.5f);
			cb.updateDestScale(Constants.Position.TABLE_SCALE, 0.75f, 0.5f);
			cb.updateDestFlip(Constants.Position.TABLE_FLIP_DOWN, 0.1f, 0.4f);
			break;
		case OPPONENT_FAN_REARRANGE_VISIBLE:
			cb.updateDestZ(1.0f, 1.0f, 1.0f);
			cb.updateDestScale(Constants.Position.FAN_OPPONENT_SCALE, 0.5f, 0.0f);
			cb.updateDestFlip(Constants.Position.FAN_OPPONENT_FLIP_VISIBLE, 0.0f, 0.0f);
			break;
		case OPPONENT_FAN_REARRANGE_INVISIBLE:
			cb.updateDestZ(1.0f, 1.0f, 1.0f);
			cb.updateDestScale(Constants.Position.FAN_OPPONENT_SCALE, 0.5f, 0.0f);
			cb.updateDestFlip(Constants.Position.FAN_OPPONENT_FLIP_INVISIBLE, 0.0f, 0.0f);
			break;
		}
	}

}
