/*
 * Drives a drag that lifts the top cards of the table pile and carries them toward the player's
 * fan. IsTouchDown decides whether a touch hits the pile. touchDown then selects the cards, locks
 * the z order of both fan and pile, and starts the drag. touchMove runs for each move and moves
 * the selected cards between pile and fan as the touch crosses the pile-side threshold. touchUp
 * settles the cards and unlocks the z order, and _detached records which holder currently owns the
 * selected cards.
 */
package com.quadaren.pan.effects;

import android.content.Context;

import com.quadaren.pan.IMainActivityScreen;
import com.quadaren.pan.arrangers.CardsFan;
import com.quadaren.pan.arrangers.CardsPile;
import com.quadaren.pan.engine.animators.Transitions;
import com.quadaren.pan.helpers.CardBitmapHelper;
import com.quadaren.pan.misc.Constants;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.misc.SoundsHelper;
import com.quadaren.pan.models.CardBitmap;
import com.quadaren.pan.models.CardBitmapPosition;
import com.quadaren.pan.models.Model2D;

import java.util.ArrayList;
import java.util.List;

public class CardsEffectPileTouch extends CardsEffectTouch
{
    /**
     * True while the selected cards have been moved out of the pile into the fan; touchUp uses it
     * to choose the sound, the landing positions and whether any cards are reported as moved.
     */
    private boolean _detached = false;
  
    public CardsEffectPileTouch(Context context, CardsPile pile, CardsFan fan, List<CardBitmap> cards,
                                float thresholdFanSide, float thresholdPileSide, float thresholdRearrange)
    {
        super(context, fan, pile, cards, thresholdFanSide, thresholdPileSide, thresholdRearrange);
    }
    /**
     * Returns the index of the topmost face-up card under the point, scanning from the top of the
     * pile down, and only when the pile holds more than one card and none of its cards is
     * animating. Otherwise it returns -2 when the point lies inside the pile's outline and -1 when
     * it does not, so a single-card pile never yields a card index.
     */
    public static int IsTouchDown(CardsPile pile, float x, float y)
    {
        if (pile.getCards().size() > 1)
        {
            for (int i = pile.getCards().size() - 1; i >= 0; i--)
            {
                CardBitmap tmpCard = pile.getFromPile(i);
                if  ( 
                     (!pile.isAnyAnimating())
                    &&(tmpCard.getCurrentPosition().flip == 1.0f)
                    &&(tmpCard.containsPoint(x, y))
                    &&(tmpCard.getState() != Model2D.EState.ANIMATING)
                )
                {
                    return i;
                }
            }
        }
        return (pile.getPolygonLocated().contains(x, y)) ? -2 : -1;
    }
    public void touchDown(float x, float y)
    {
        ((IMainActivityScreen)_context).playSound(SoundsHelper.ESounds.SELECT_ON);
        
        // Both holders keep their z order locked until touchUp, so the lifted cards are not
        // reordered while they are dragged.
        _fan.setFanLockZ(true);
        _pile.setPileLockZ(true);
        
        for (CardBitmap card : _fan.getCards())
        {
            card.updateTimes(Settings.getInstance().GameSpeed.getAnimationSpeedValue(Constants.Speed.DURATION_STANDARD),0.0f);
        }
        int firstNewFanIndex = _fan.getCards().size();
        // Selects the top cards of the pile, at most MAX_CARDS_TAKE_FROM_PILE of them. For
        // example, with seven cards and a maximum of three, cards 4 to 6 are taken; when the
        // subtraction gives zero or less, the start becomes MIN_CARDS_LEFT_ON_PILE instead.
        int firstIndex = _pile.getCards().size() - Constants.MAX_CARDS_TAKE_FROM_PILE;
        if (firstIndex <= 0)
        {
            firstIndex = Constants.MIN_CARDS_LEFT_ON_PILE;
        }
        for (int i = firstIndex; i < _pile.getCards().size(); i++)
        {
            CardBitmap card = _pile.getFromPile(i);
            card.updateTimes(0.0f,0.0f);
            // Fan index -1 marks that the card is not yet in the fan; the start position is cloned
            // so the card can be sent back to the pile later.
            _selectedCards.addSelected(-1, card, card.getCurrentPosition().clone(), false);
        }
        _fan.animateFan(Transitions.EAnimation.PLAYER_FAN_REARRANGE, firstNewFanIndex, (_fan.getCards().size() - 1));
        // Records the grab offset relative to the last selected card; updatePositions reads it, so
        // this must come first.
        _selectedCards.firstTouch(x, y, false);
        _selectedCards.updatePositions(x, y, _thresholdPileSide, _thresholdFanSide, getFactor(getVectorTouchLength(x,y)));
        CardBitmapHelper.MoveToTheTop(_allCards, _fan.getCards());
        CardBitmapHelper.MoveToTheTop(_allCards, _pile.getCards());
        // Runs one move at the touch point so the pile or fan ownership is decided right away.
        touchMove(x, y);
    }
    public void touchMove(float x, float y)
    {
        float vectorTouchLength = getVectorTouchLength(x,y);
        float factor = getFactor(vectorTouchLength);
        
        // vectorTouchLength is the distance beyond the fan's circle, so smaller values mean closer
        // to the fan; at or below the pile-side threshold the cards belong to the fan.
        if (vectorTouchLength <= _thresholdPileSide)
        {
            int firstNewFanIndex = _fan.getCards().size();
            if (!_detached)
            {
                _detached = true;
                // Walks the selection from last to first and inserts each card at the same fan
                // index, so the cards end up in the fan in their pile order, with card i at
                // firstNewFanIndex + i. Each pass drops the pile's last card, which matches
                // because the selected cards are the pile's top cards.
                for (int i = _selectedCards.getSize() - 1; i >= 0; i--)
                {
                    CardsEffectSelected.SelectedItem selectedItem = _selectedCards.getSelected(i);
                    selectedItem.FanIndex = (firstNewFanIndex + i);
                    _fan.addToFan(firstNewFanIndex, selectedItem.Card);
                    _pile.removeLastFromPile();
                }
                for (CardBitmap card : _fan.getCards())
                {
                    card.updateTimes(Settings.getInstance().GameSpeed.getAnimationSpeedValue(Constants.Speed.DURATION_STANDARD),0.0f);
                }
                _fan.animateFan(Transitions.EAnimation.PLAYER_FAN_REARRANGE, firstNewFanIndex, (_fan.getCards().size() - 1));
                CardBitmapHelper.MoveToTheTop(_allCards, _pile.getCards());
                CardBitmapHelper.MoveToTheTop(_allCards, _fan.getCards());
            }
        }
        else
        {
            // Moving back past the threshold returns each card to the pile at its cloned start
            // position. It then removes the card from the fan by looking up its card value,
            // because its FanIndex has already been cleared to -1.
            if (_detached)
            {
                _detached = false;
                for (int i = 0; i < _selectedCards.getSize(); i++)
                {
                    CardsEffectSelected.SelectedItem selectedItem = _selectedCards.getSelected(i);
                    selectedItem.FanIndex = -1;
                    _pile.addToPile(selectedItem.Card, selectedItem.SourcePos.clone());
                    int idx = CardBitmap.GetCardIndex(_fan.getCards(), selectedItem.Card.getCard());
                    _fan.removeFromFanAt(idx);
                }
                for (CardBitmap card : _fan.getCards())
                {
                    card.updateTimes(Settings.getInstance().GameSpeed.getAnimationSpeedValue(Constants.Speed.DURATION_STANDARD),0.0f);
                }
                _fan.animateFan(Transitions.EAnimation.PLAYER_FAN_REARRANGE);
                CardBitmapHelper.MoveToTheTop(_allCards, _fan.getCards());
                CardBitmapHelper.MoveToTheTop(_allCards, _pile.getCards());
            }
        }
        // New targets are computed first, then checkFanRearrangement may shift the fan indexes,
        // and only after that are the animations started toward the final targets.
        _selectedCards.updatePositions(x, y, _thresholdPileSide, _thresholdFanSide, factor);
        for (int i = 0; i < _selectedCards.getSize(); i++)
        {
            CardsEffectSelected.SelectedItem selectedItem = _selectedCards.getSelected(i);
            CardBitmapPosition newPos = selectedItem.DestinationPos;
            selectedItem.Card.updateDestPosition(newPos.x, newPos.y, newPos.a);
        }
        checkFanRearrangement(x, y, vectorTouchLength);
        for (int i = 0; i < _selectedCards.getSize(); i++)
        {
            CardsEffectSelected.SelectedItem selectedItem = _selectedCards.getSelected(i);
            Transitions.SetCardAnimation(selectedItem.Card, Transitions.EAnimation.TABLE_TO_PLAYER_VISIBLE);
            selectedItem.Card.updateDestScale(selectedItem.DestinationPos.scale,
                                                  selectedItem.DestinationPos.scale,
                                                  0.0f);
            selectedItem.Card.moveUpdated();
        }
    }
    /**
     * Ends the drag. Detached cards fly to their fan slots; otherwise they return to their pile
     * start positions. The returned list holds the selected cards only when they were detached and
     * is empty otherwise. The selection is cleared, so touchDown must run again before the next
     * move.
     */
    public List<CardBitmap> touchUp(float x, float y)
    {
        ((IMainActivityScreen)_context).playSound(_detached ? SoundsHelper.ESounds.TAKE : SoundsHelper.ESounds.THROW);
        List<CardBitmap> moved = new ArrayList<CardBitmap>();
        if (_selectedCards.getSize() > 0)
        {
            CardBitmapPosition tmpPos;
            for (int i = 0; i < _selectedCards.getSize(); i++)
            {
                CardsEffectSelected.SelectedItem selectedItem = _selectedCards.getSelected(i);
                if (_detached)
                {
                    tmpPos = _fan.getFanPosition(selectedItem.FanIndex);
                }
                else
                {
                    tmpPos = selectedItem.SourcePos;
                }
                selectedItem.Card.updateTimes(Settings.getInstance().GameSpeed.getAnimationSpeedValue(Constants.Speed.DURATION_STANDARD),0.0f);
                selectedItem.Card.updateDestPosition(tmpPos.x, tmpPos.y, tmpPos.a);
                Transitions.SetCardAnimation(selectedItem.Card,
                        _detached ? Transitions.EAnimation.TABLE_TO_PLAYER_VISIBLE : Transitions.EAnimation.TABLE_REARRANGE);
                selectedItem.Card.moveUpdated();
            }
            _fan.setFanLockZ(false);
            _pile.setPileLockZ(false);
            if (_detached)
            {
                for (int i = 0; i < _selectedCards.getSize(); i++)
                {
                    moved.add(_selectedCards.getSelected(i).Card);
                }
            }
            _selectedCards.clear();
        }
        CardBitmapHelper.MoveToTheTop(_allCards, _pile.getCards());
        CardBitmapHelper.MoveToTheTop(_allCards, _fan.getCards());
        return moved;
    }
}
