/*
 * Spreads a pile of cards out so the player can browse it by dragging, then lets it fall back into
 * place. touchDown moves the pile's cards to the top of the shared card order, computes a column
 * of positions (portrait) or a row (landscape) into _listPos, and selects the pile's last card.
 * touchMove turns the drag distance from the touch-down point into a 0 to 100 percent value, and
 * updateScroller picks the card for it, lifting, shifting and enlarging that card. touchUp
 * animates the pile back to its table arrangement and releases its Z lock. touchDown must run
 * before the other two, because it records the start point and builds the positions they use.
 */
package com.quadaren.pan.effects;

import android.graphics.PointF;

import com.quadaren.pan.arrangers.CardsPile;
import com.quadaren.pan.engine.animators.Transitions;
import com.quadaren.pan.helpers.CardBitmapHelper;
import com.quadaren.pan.misc.Constants;
import com.quadaren.pan.misc.Polygon;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.models.CardBitmap;
import com.quadaren.pan.models.CardBitmapPosition;

import java.util.ArrayList;
import java.util.List;

public class EyeEffect {

	// piles up to this size are scrolled in fixed steps per card
    private static final int NOT_DENSED_THRESHOLD=10;
	
	private List<CardBitmap> _allCards;
	private CardsPile _pile;	
    private List<CardBitmapPosition> _listPos = new ArrayList<CardBitmapPosition>();
    private float _screenWidth;
    private float _screenHeight;
    private boolean _orientV = true;
    /**
     * This is the start of the drag; touchMove measures distance from here.
     */
    private PointF _touchedPoint = new PointF();

    /**
     * Holds the last percent applied. It starts at -1 so the first update always runs, and repeats
     * of the same percent are skipped.
     */
    private int _prevPercent= -1;

    public EyeEffect(List<CardBitmap> allCards, CardsPile pile, float screenWidth, float screenHeight) {
        _allCards = allCards;
        _pile = pile;

        _screenWidth = screenWidth;
        _screenHeight = screenHeight;
        // Square or taller screens use the vertical column layout.
        _orientV = _screenHeight >= _screenWidth;
    }

    public void touchDown(float x, float y) {
        try {
        	_touchedPoint.set(x, y);
        	// move the pile to the top
        	CardBitmapHelper.MoveToTheTop(_allCards, _pile.getCards());
        	buildScroller();        		
        	_pile.animateCards(Transitions.EAnimation.TABLE_REARRANGE_VISIBLE);
        	// set as if touching the top card
        	updateScroller(0);
        }
        catch (Exception ex) {
        	// Any failure is logged and swallowed, so touch handling never throws to the caller.
        	Tools.Log(ex.toString());
        }
    }

    public void touchMove(float x, float y) {
        try {
            float pc;
            if (_orientV) {
                // In portrait, dragging down by 15% of the screen height sweeps the full range;
                // for example, height 1000, touch at y 400 and move to y 475 gives 75/150 = 0.5,
                // which is percent 50.
                pc = getFactor(_screenHeight*0.15f,_touchedPoint.y,y);
            }
            else {
                // In landscape the arguments are swapped, so dragging left, not right, increases
                // the value.
                pc = getFactor(_screenWidth*0.15f,x,_touchedPoint.x);
            }
            updateScroller((int) (pc*100f));
        }
        catch (Exception ex) {
        	Tools.Log(ex.toString());
        }		
	}

	private float getFactor(float totalSize, float startPoint, float endPoint) {
		float pc;
		// The result is clamped to 0..1, so dragging the other way from the start point gives 0.
		pc = (endPoint - startPoint) / totalSize;
		if (pc<=0f) {
			pc=0f;
		}
		else if (pc>=1f) {
			pc=1f;
		}		
		return pc;
	}

	public void touchUp(float x, float y) {
		try {
			// Times are set before the rearrange animation so the cards travel back at the
			// eye-effect speed.
			_pile.preAnimateTimes(Settings.getInstance().GameSpeed.getAnimationSpeedValue(Constants.Speed.DURATION_EYE), 0);
			_pile.animateCards(Transitions.EAnimation.TABLE_REARRANGE_VISIBLE);

            // put new orders up to the pile
        	CardBitmapHelper.MoveToTheTop(_allCards, _pile.getCards());
        	_pile.setPileLockZ(false);
		}
        catch (Exception ex) {
        	Tools.Log(ex.toString());
        }		
	}
	
	private void buildScroller() {

        CardBitmapPosition tablePos = _pile.getMainPosition();
        Polygon polZero = _pile.getPolygonZero();

        // Every spread card is turned one degree beyond the pile's table angle.
        float angle = 1.0f;
        if (_orientV) {
            PointF centerPoint = new PointF(tablePos.x-_pile.getPolygonZero().getSize().x*0.9f, tablePos.y);
            float minY = _screenHeight*0.15f;
            float maxY = _screenHeight*0.7f;
            // Cards are spaced evenly between 15% and 70% of the screen height; for example,
            // height 1000 with 5 cards gives (700-150)/4 = 137.5.
            float stepY = (maxY-minY)/(_pile.getCards().size()-1);
            // check limit
            if (stepY>polZero.getSize().y/2f) {
                // Spacing is capped at half a card height, and the column is then re-centred on
                // the pile's y; for example, a cap of 60 with 5 cards starts at the pile's y minus
                // 120.
                stepY = polZero.getSize().y/2f;
                minY = centerPoint.y-stepY*(_pile.getCards().size()-1)/2f;
            }
            for (int i=0; i<_pile.getCards().size(); i++) {
                CardBitmapPosition pos = _pile.getFromPile(i).getDestinationPosition().clone();
                pos.x = centerPoint.x;
                // Card 0 sits lowest and the last card sits at minY, the top of the column.
                pos.y = minY + stepY*(_pile.getCards().size()-1-i);
                pos.a = tablePos.a+angle;
                _listPos.add(pos);
            }
        }
        else {
            // The landscape row sits half a card height from the top edge and spans 25% to 75% of
            // the width.
            PointF centerPoint = new PointF(tablePos.x, _pile.getPolygonZero().getSize().y/2f);
            float minX = _screenWidth*0.25f;
            float maxX = _screenWidth*0.75f;
            float stepX = (maxX-minX)/(_pile.getCards().size()-1);
            // check limit
            if (stepX>polZero.getSize().x/2f) {
                stepX = polZero.getSize().x/2f;
                // When the step is capped to half a card width, the row is re-centred on the
                // pile's x by moving its right end.
                maxX = centerPoint.x+stepX*(_pile.getCards().size()-1)/2f;
            }
            for (int i=0; i<_pile.getCards().size(); i++) {
                CardBitmapPosition pos = _pile.getFromPile(i).getDestinationPosition().clone();
                // The last card sits at maxX, rightmost, and card 0 sits furthest left.
                pos.x = maxX-stepX*(_pile.getCards().size()-1-i);
                pos.y = centerPoint.y;
                pos.a = tablePos.a+angle;
                _listPos.add(pos);
            }
        }
	}

    private void updateScroller(int percent) {
        if (percent!=_prevPercent) {
            _prevPercent = percent;
            int index;
            // Piles of up to 10 cards advance one card per 10 percent, capped at the last index;
            // for example, 4 cards at percent 25 give index 2. Larger piles spread 0..100 over all
            // cards; for example, 21 cards at percent 50 give index 10. The index is then
            // mirrored, so percent 0 selects the pile's last card.
            if (_pile.getCards().size()<=NOT_DENSED_THRESHOLD) {
                // index based on top smaller than NOT_DENSED_THRESHOLD
                index = percent/NOT_DENSED_THRESHOLD;
                if (index>_pile.getCards().size()-1) {
                    index = _pile.getCards().size()-1;
                }
            }
            else {
                // index based on top to bottom bigger than NOT_DENSED_THRESHOLD
                index =  (int) ((_pile.getCards().size()-1) / 100f * percent);
            }
            // inverse percent index
            index= (_pile.getCards().size()-1)-index;
            // set
            for (int i=0;i<_pile.getCards().size();i++) {
                CardBitmap cb = _pile.getFromPile(i);
                CardBitmapPosition cbPos = _listPos.get(i);
                cb.updateDestPosition(cbPos.x, cbPos.y, cbPos.a);
                // Each card moves toward its spot using the eye-effect duration from the current
                // game speed setting.
                cb.updateTimes(Settings.getInstance().GameSpeed.getAnimationSpeedValue(Constants.Speed.DURATION_EYE),0);
                // Z rises from 1 up to the selected card, which gets the pile size, then falls off
                // after it. For example, 5 cards with index 2 get 1, 2, 5, 4, 3, so the selected
                // card is drawn over all others and cards nearer to it lie higher.
                float z=0;
                // set Z
                if (i<index) {
                    z=i+1;
                }
                else {
                    z = _pile.getCards().size()-(i-index);
                }
                cb.updateDestZ(z,z,0);
                                
                float scale = Constants.Position.EYE_SCALE_1;
                // set scale and position in some cases
                if (i==index) {
                    if (_orientV) {
                        cb.updateDestPosition(cbPos.x +_pile.getPolygonZero().getSize().x/4f, cbPos.y, cbPos.a);
                    }
                    else {
                        cb.updateDestPosition(cbPos.x, cbPos.y + _pile.getPolygonZero().getSize().y/4f, cbPos.a);
                    }
                    scale=Constants.Position.EYE_SCALE_0;
                }
                cb.updateDestScale(scale,scale,1);
                cb.moveUpdated();
            }
        }
    }	
}
