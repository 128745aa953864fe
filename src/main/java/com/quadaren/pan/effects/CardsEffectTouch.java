/*
 * Base for touch effects that drag cards between the player's fan and the table pile. It holds the
 * shared holders, the card list and three distances measured outward from the fan circle. Its
 * helpers give how far a touch is from that circle, a 0-to-1 factor derived from that distance,
 * and the fan reordering done while the drag stays close to the fan.
 */
package com.quadaren.pan.effects;

import android.content.Context;
import android.graphics.PointF;

import com.quadaren.pan.arrangers.CardsFan;
import com.quadaren.pan.arrangers.CardsPile;
import com.quadaren.pan.helpers.CardBitmapHelper;
import com.quadaren.pan.misc.Geometry;
import com.quadaren.pan.models.CardBitmap;
import com.quadaren.pan.models.CardBitmapPosition;

import java.util.ArrayList;
import java.util.List;

public abstract class CardsEffectTouch
{
    protected Context  _context = null;
    protected CardsFan _fan = null;
    protected CardsPile _pile = null;
    protected List<CardBitmap> _allCards = new ArrayList<CardBitmap>();
    /**
     * Built in the constructor on the same pile and fan, so subclasses share one selection object
     * with this base class.
     */
    protected CardsEffectSelected _selectedCards = null;
    protected float _thresholdFanSide = 0;
    protected float _thresholdPileSide = 0;
    protected float _thresholdRearrange = 0;
  
    public CardsEffectTouch(
        Context context,
        CardsFan fan, CardsPile pile, List<CardBitmap> cards,
        float thresholdFanSide, float thresholdPileSide, float thresholdRearrange
        )
    {
        _context         = context;
        _fan             = fan;
        _pile            = pile;
        _allCards        = cards;
        _selectedCards   = new CardsEffectSelected(_pile, _fan);
        _thresholdFanSide = thresholdFanSide;
        _thresholdPileSide = thresholdPileSide;
        _thresholdRearrange = thresholdRearrange;
    }
    /**
     * Distance from the fan center to the touch, minus the fan radius: zero on the circle and
     * negative inside it.
     */
    protected float getVectorTouchLength(float x, float y)
    {
        PointF vector = Geometry.GetVector(_fan.getCenterPoint(), new PointF(x,y));
        return (float)Geometry.GetVectorLength(vector) - _fan.getRadius();
    }
    /**
     * Returns 0 at or below the fan-side threshold, 1 at or above the pile-side threshold, and a
     * linear value in between; with thresholds 50 and 150, a length of 100 gives 0.5. A gap
     * between the thresholds that is zero or negative yields 0.
     */
    protected float getFactor(float vectorTouchedLength)
    {
        float factor;
        if (vectorTouchedLength <= _thresholdFanSide)
        {
            factor = 0;
        }
        else if (vectorTouchedLength >= _thresholdPileSide)
        {
            factor = 1;
        }
        else
        {
            float partialThr = (vectorTouchedLength - _thresholdFanSide);
            float fullThV    = (_thresholdPileSide - _thresholdFanSide);
            if (fullThV > 0)
            {
                factor = partialThr / fullThV;
            }
            else
            {
                factor = 0;
            }
            if (factor < 0)
            {
                factor = 0;
            }
            else if (factor > 1)
            {
                factor = 1;
            }
        }
        return  factor;
    }
    /**
     * Acts only while the touch is within the rearrange distance. It takes the angles of the first
     * and last selected cards' targets, asks the fan to make room, and adds the returned shift to
     * every FanIndex. It relies on the selection occupying consecutive fan slots starting at the
     * first item's FanIndex, which must be non-null.
     */
    protected void checkFanRearrangement(float x, float y, float vectorTouchLength)
    {
        if (vectorTouchLength <= _thresholdRearrange)
        {
            CardsEffectSelected.SelectedItem selectedL = _selectedCards.getSelected(0);
            CardsEffectSelected.SelectedItem selectedR = _selectedCards.getSelected(_selectedCards.getSize() - 1);
            float rearrangedNorthAngleL = (float)(Geometry.GetVectorAngle( 
                Geometry.GetVector(_fan.getCenterPoint(), 
                new PointF(selectedL.Card.getDestinationPosition().x, selectedL.Card.getDestinationPosition().y)) 
                ));
            float rearrangedNorthAngleR = (float)(Geometry.GetVectorAngle( 
                Geometry.GetVector(_fan.getCenterPoint(), 
                new PointF(selectedR.Card.getDestinationPosition().x, selectedR.Card.getDestinationPosition().y)) 
                ));

            int lastSelectedCardIndex =
                _selectedCards.getSelected(0).FanIndex.intValue() + _selectedCards.getSize() - 1;

            int shift = _fan.rearrangeFan(
                            _selectedCards.getSelected(0).FanIndex,
                            rearrangedNorthAngleL,
                            lastSelectedCardIndex,
                            rearrangedNorthAngleR);

            if (shift != 0)
            {
                for (int i = 0; i < _selectedCards.getSize(); i++)
                {
                    CardsEffectSelected.SelectedItem selected = _selectedCards.getSelected(i);
                    selected.FanIndex += shift;
                }
                CardBitmapHelper.MoveToTheTop(_allCards, _fan.getCards());
            }
        }
    }
}
