/*
 * Keeps the set of cards being dragged, each with its fan index, start position and target
 * position, and computes where the cards should sit for a given touch point. Targets are blended
 * between two layouts: an arc just outside the fan circle at factor 0 and a flat, overlapping row
 * like the pile at factor 1. firstTouch must run after cards are added and before updatePositions,
 * because it stores the grab offsets that updatePositions mixes by the same factor. areValid asks
 * the game rules whether laying the selection on the table is legal.
 */
package com.quadaren.pan.effects;

import android.graphics.PointF;

import com.quadaren.pan.ai.PanLogic;
import com.quadaren.pan.arrangers.CardsFan;
import com.quadaren.pan.arrangers.CardsPile;
import com.quadaren.pan.engine.animators.Transitions;
import com.quadaren.pan.helpers.CardBitmapHelper;
import com.quadaren.pan.misc.Constants;
import com.quadaren.pan.misc.Geometry;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.models.CardBitmap;
import com.quadaren.pan.models.CardBitmapPosition;
import com.quadaren.pan.models.MoveItem;
import com.quadaren.pan.models.PanSet;

import java.util.ArrayList;
import java.util.List;

public class CardsEffectSelected
{
    public class SelectedItem
    {
        /**
         * Callers in this package pass -1 for a card that is not in the fan; the value is boxed
         * and is unboxed by callers, so it must not be null there.
         */
        public Integer           FanIndex;
        public CardBitmap        Card;
        public CardBitmapPosition SourcePos;
        public CardBitmapPosition DestinationPos;
    }
    private List<SelectedItem> _list = new ArrayList<SelectedItem>();
    /**
     * Offsets from the touch point to the grabbed card for the pile-side and fan-side layouts, set
     * by firstTouch and blended in updatePositions.
     */
    private PointF _touchedShiftPile = new PointF();
    private PointF _touchedShiftFan = new PointF();
    private CardsPile _pile = null;
    private CardsFan _fan = null;
    
    public CardsEffectSelected(CardsPile pile, CardsFan fan)
    {
        _pile = pile;
        _fan = fan;
    }
    public int getSize()
    {
        return _list.size();
    }
    public void addSelected(int fanIndex, CardBitmap card, CardBitmapPosition initPos, boolean fromFan)
    {
        addSelected(-1, fanIndex, card, initPos, fromFan);
    }
    /**
     * An index of -1 appends the item; any other value inserts it at that position. SourcePos is
     * cloned from initPos before any change. For a card taken from the fan, the target is pushed
     * outward along its angle a by card height times CARD_POPUP_WHEN_SELECTED_FACTOR, so the card
     * pops up. Otherwise the target is the card's current position, so the card does not move yet.
     */
    public void addSelected(int index, int fanIndex, CardBitmap card, CardBitmapPosition initPos, boolean fromFan)
    {
        SelectedItem addItem = new SelectedItem();
        addItem.FanIndex = fanIndex;
        addItem.Card = card;
        addItem.SourcePos = initPos.clone();
        if (fromFan)
        {
            addItem.DestinationPos = initPos;
            PointF tmpPoint = Geometry.MovePoint(
                new PointF(initPos.x, initPos.y),
                initPos.a,
                card.getCardHeight() * Constants.CARD_POPUP_WHEN_SELECTED_FACTOR);
            addItem.DestinationPos.x = tmpPoint.x;
            addItem.DestinationPos.y = tmpPoint.y;
        }
        else
        {
            addItem.DestinationPos = card.getCurrentPosition().clone();
        }
        card.updateTimes(Settings.getInstance().GameSpeed.getAnimationSpeedValue(Constants.Speed.DURATION_STANDARD),0.0f);
        card.updateDestPosition(addItem.DestinationPos.x, addItem.DestinationPos.y, addItem.DestinationPos.a);
        Transitions.SetCardAnimation(card, Transitions.EAnimation.PLAYER_FAN_REARRANGE);
        card.moveUpdated();
        if (index == -1)
        {
            _list.add(addItem);
        }
        else
        {
            _list.add(index, addItem);
        }
    }
    /**
     * Animates the card back to the fan slot given by its FanIndex before dropping it from the
     * list, so FanIndex must still be a valid slot in the fan.
     */
    public void removeSelected(int index)
    {
        SelectedItem selected = _list.get(index);
        
        CardBitmapPosition moveToFanPos = _fan.getFanPosition(selected.FanIndex);
        selected.Card.updateTimes(Settings.getInstance().GameSpeed.getAnimationSpeedValue(Constants.Speed.DURATION_STANDARD),0.0f);
        selected.Card.updateDestPosition(moveToFanPos.x, moveToFanPos.y, moveToFanPos.a);
        Transitions.SetCardAnimation(selected.Card, Transitions.EAnimation.PLAYER_FAN_REARRANGE);
        selected.Card.moveUpdated();
        
        _list.remove(index);
    }
    public SelectedItem getSelected(int index)
    {
        return _list.get(index);
    }
    /**
     * Needs at least one selected card. For the side the drag starts on, the offset is the last
     * card's target minus the touch point, so the card keeps its grab point. The other side uses a
     * fixed horizontal offset: half a card width on the fan side, or zero on the pile side.
     */
    public void firstTouch(float x, float y, boolean fromFan)
    {
        SelectedItem lastSelected = _list.get(_list.size() - 1);
        if (fromFan)
        {
            float halfCardWidth = (_list.get(0).Card.getCardWidth() * 0.0f);
            _touchedShiftPile.set(halfCardWidth, 0.0f);
            _touchedShiftFan.set(lastSelected.DestinationPos.x - x, lastSelected.DestinationPos.y - y);
        }
        else
        {
            _touchedShiftPile.set(lastSelected.DestinationPos.x - x, lastSelected.DestinationPos.y - y);
            float halfCardWidth = (_list.get(0).Card.getCardWidth() * 0.5f);
            _touchedShiftFan.set(halfCardWidth, 0.0f);
        }
    }
    /**
     * Blends the two grab offsets by factor; factor 0.25 gives 0.25 of the pile offset plus 0.75
     * of the fan offset. The code then aims from the fan center through the shifted touch point,
     * and the anchors on that ray sit at the fan radius plus each threshold. At either end the
     * whole layout is translated so its anchor lands on the shifted touch point; in between, each
     * value is interpolated linearly.
     */
    public void updatePositions(float x, float y, float thresholdPile, float thresholdFan, float factor)
    {
        float shiftX = ((_touchedShiftPile.x * factor) + (_touchedShiftFan.x * (1.0f - factor)));
        float shiftY = ((_touchedShiftPile.y * factor) + (_touchedShiftFan.y * (1.0f - factor)));
        PointF touchPointXY = new PointF(x + shiftX, y + shiftY);
        float mainCardPointNorthAngle = (float)Geometry.GetVectorAngle(
                    Geometry.GetVector(_fan.getCenterPoint(), touchPointXY)
                );
        PointF pileAnchor = Geometry.GetCircumferencePoint(_fan.getCenterPoint(), _fan.getRadius() + thresholdPile,
                            mainCardPointNorthAngle);
        PointF fanAnchor = Geometry.GetCircumferencePoint(_fan.getCenterPoint(), _fan.getRadius() + thresholdFan,
                            mainCardPointNorthAngle);
        List<CardBitmapPosition> listFactor0 = getPositionsForFactor0(fanAnchor.x, fanAnchor.y, thresholdFan);
        List<CardBitmapPosition> listFactor1 = getPositionsForFactor1(pileAnchor.x, pileAnchor.y, _list.get(0).Card.getCardWidth());
        if (factor <= 0)
        {
            PointF vector = Geometry.GetVector(fanAnchor, touchPointXY);
            for (int i = 0; i < _list.size(); i++)
            {
                SelectedItem selected = _list.get(i);
                selected.DestinationPos = listFactor0.get(i);
                selected.DestinationPos.x += vector.x;
                selected.DestinationPos.y += vector.y;
            }
        }
        else if (factor >= 1)
        {
            PointF vector = Geometry.GetVector(pileAnchor, touchPointXY);
            for (int i = 0; i < _list.size(); i++)
            {
                SelectedItem selected = _list.get(i);
                selected.DestinationPos = listFactor1.get(i);
                selected.DestinationPos.x += vector.x;
                selected.DestinationPos.y += vector.y;
            }
        }
        else
        {
            // Card i is placed at the shifted touch point plus its blended offset from the last
            // card, so the last card sits exactly on that point and earlier cards keep the blended
            // spacing.
            for (int i = 0; i < _list.size(); i++)
            {
                float tmpX1 = (listFactor0.get(i).x       - (((listFactor0.get(i).x - listFactor1.get(i).x) )      * factor));
                float tmpX2 = (listFactor0.get((listFactor0.size() - 1)).x - (((listFactor0.get((listFactor0.size() - 1)).x - listFactor1.get((listFactor0.size() - 1)).x)) * factor));
                float tmpW = tmpX2 - tmpX1;
                
                float tmpY1 = (listFactor0.get(i).y       - (((listFactor0.get(i).y - listFactor1.get(i).y) )      * factor));
                float tmpY2 = (listFactor0.get((listFactor0.size() - 1)).y - (((listFactor0.get((listFactor0.size() - 1)).y - listFactor1.get((listFactor0.size() - 1)).y)) * factor));
                float tmpH = tmpY2 - tmpY1;
                
                float tmpA = (listFactor0.get(i).a - ((listFactor0.get(i).a - listFactor1.get(i).a)  * factor));
                float tmpScl = (listFactor0.get(i).scale - ((listFactor0.get(i).scale - listFactor1.get(i).scale)  * factor));
                SelectedItem selected = _list.get(i);
                selected.DestinationPos = new CardBitmapPosition();
                selected.DestinationPos.x = x + shiftX - tmpW;
                selected.DestinationPos.y = y + shiftY - tmpH;
                selected.DestinationPos.a = tmpA;
                selected.DestinationPos.scale = tmpScl;
                selected.DestinationPos.z = listFactor0.get(i).z;
            }
        }
    }
    /**
     * Places the cards on the arc whose radius is the fan radius plus thresholdFan, with the last
     * card at the anchor's angle and each earlier card one fan step further back. For three cards,
     * card 0 gets the anchor angle minus twice getAngle(), card 1 minus once, and card 2 the
     * anchor angle itself; each card's angle a equals its arc angle.
     */
    private List<CardBitmapPosition> getPositionsForFactor0(float mainCardCenterX, float mainCardCenterY,
                                                                float thresholdFan)
    {
        float mainCardPointNorthAngle = (float)Geometry.GetVectorAngle(
                Geometry.GetVector(_fan.getCenterPoint(), new PointF(mainCardCenterX, mainCardCenterY))
            );
        List<CardBitmapPosition> retValue = new ArrayList<CardBitmapPosition>();
        for (int i = 0; i < _list.size(); i++)
        {
            float tmpAngle = mainCardPointNorthAngle -  (_fan.getAngle() * (_list.size() - i - 1));
            PointF point = Geometry.GetCircumferencePoint(_fan.getCenterPoint(),
                    _fan.getRadius() + thresholdFan, tmpAngle);
            CardBitmapPosition pos = new CardBitmapPosition();
            pos.x = point.x;
            pos.y = point.y;
            pos.a = tmpAngle;
            pos.scale = Constants.Position.FAN_PLAYER_SCALE;
            retValue.add(pos);
        }
        return retValue;
    }
    
    /**
     * Lays the cards in a straight row ending at the anchor, each earlier card 20% of a card width
     * further left, with the pile's angle and scale. For three cards of width 100, x is the anchor
     * minus 40, the anchor minus 20, and the anchor itself.
     */
    private List<CardBitmapPosition> getPositionsForFactor1(float mainCardCenterX, float mainCardCenterY,
                                                                float cardWidth)
    {
        List<CardBitmapPosition> retValue = new ArrayList<CardBitmapPosition>();
        for (int i = 0; i < _list.size(); i++)
        {
            CardBitmapPosition pos = new CardBitmapPosition();
            pos.x = mainCardCenterX -  ((_list.size() - i - 1) *
                 (cardWidth * 0.20f));
            pos.y = mainCardCenterY;
            pos.a = _pile.getMainPosition().a;
            pos.scale = _pile.getMainPosition().scale;
            retValue.add(pos);
        }
        return retValue;
    }
    public void clear()
    {
        _list.clear();
    }
    /**
     * Builds a game state from the cards now in the pile as table and in the fan as player, with
     * no opponent data, and checks a PUT move made of the selected cards in list order.
     */
    public boolean areValid()
    {
        PanSet set = new PanSet();
        set.Table = CardBitmapHelper.GetDeck24(_pile.getCards());
        set.Player = CardBitmapHelper.GetDeck24(_fan.getCards());
        set.Opponents = null;
        set.HumanIndicators = null;
        
        MoveItem move = new MoveItem(MoveItem.EMoveType.PUT);
        for (int i = 0; i < _list.size(); i++)
        {
            move.Cards.add(_list.get(i).Card.getCard());
        }
        return PanLogic.IsValidMove(set, move);
    }
}
