/*
 * Handles a drag gesture that starts on a card of the player's fan, from touch down to release.
 * touchDown selects the touched card. touchMove then tries two ways of widening the selection:
 * holding still to take the other cards of the same rank, or sliding sideways to take a contiguous
 * run of fan cards. When neither is in progress, touchMove drags the selection and snaps it onto
 * the pile when it comes near. touchUp either moves the selection onto the pile and returns those
 * cards, or animates them back to their fan slots. Calls must come in the order touchDown, any
 * number of touchMove, then touchUp, because the selection, flags and timestamps set at touch down
 * are read by the later calls.
 */
package com.quadaren.pan.effects;

import android.content.Context;
import android.graphics.PointF;

import com.quadaren.pan.IMainActivityScreen;
import com.quadaren.pan.arrangers.CardsFan;
import com.quadaren.pan.arrangers.CardsPile;
import com.quadaren.pan.engine.animators.Transitions;
import com.quadaren.pan.helpers.CardBitmapHelper;
import com.quadaren.pan.helpers.CardHelper;
import com.quadaren.pan.helpers.DeckHelper;
import com.quadaren.pan.misc.Constants;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.misc.SoundsHelper;
import com.quadaren.pan.models.CardBitmap;
import com.quadaren.pan.models.CardBitmapPosition;
import com.quadaren.pan.models.Deck24;
import com.quadaren.pan.models.Model2D;
import com.quadaren.pan.models.TargetPile;

import java.util.ArrayList;
import java.util.List;

public class CardsEffectFanTouch extends CardsEffectTouch 
{
	private PointF _touchedDown = new PointF();
	/**
	 * Centre of the vertical tolerance band for hold and slide selection; slide selection moves it
	 * to the finger each time the selection changes.
	 */
	private PointF _dynamicSlide = new PointF();
	/**
	 * Last value returned by the callback, so touchMove re-evaluates the target pile only when
	 * availability changes.
	 */
	private boolean _isTableAvailable = false;

	private ICardsEffectFanTouch _callback = null;

	private TargetPile _targetPile = null;
	/**
	 * True while the selection is snapped onto the pile; it lets the throw sound and timing reset
	 * play only on entering or leaving the snap.
	 */
	private boolean _postMagnet = false;

	/**
	 * Hold-select and slide-select each stay possible only until one of their conditions fails;
	 * once cleared, a flag stays false for the rest of the gesture, because only touchDown sets it
	 * back to true.
	 */
	private boolean _canHoldSelectCards = true;
	private boolean _canSlideSelectMoreCards = true;
	private int _selectedInitialIndex = -1;
	/**
	 * Wall-clock milliseconds at touch down, used to detect a hold longer than 500 ms.
	 */
	private long _holdSelectTouchTime = 0;

	/**
	 * Returns the index of the card under (x, y), or -1. The scan runs from the end of the fan
	 * list, so when cards overlap the one later in the list wins. Cards whose flip value is not
	 * exactly 1.0f are skipped, so a card in mid-flip cannot be picked.
	 */
	public static int IsTouchDown(CardsFan fan, float x, float y)
	{
		List<CardBitmap> cards = fan.getCards();
		for (int i = cards.size() - 1; i >= 0; i--)
		{
			// Only if the card is not flipping
			CardBitmap cb = cards.get(i);			
			if (cb.getCurrentPosition().flip == 1.0f)
			{
				if (cb.containsPoint(x, y))
				{
					return i;
				}
			}
		}
		return -1;
	}

	public CardsEffectFanTouch(Context context, CardsFan fan, CardsPile pile,
			List<CardBitmap> allCards, float thresholdFanSide, 
			float thresholdPileSide, float thresholdRearrange,
			ICardsEffectFanTouch callback, TargetPile targetPile) 
	{
		super(context, fan, pile, allCards, thresholdFanSide, 
				thresholdPileSide, thresholdRearrange);

		_callback = callback;
		_targetPile = targetPile;		
	}

	public interface ICardsEffectFanTouch
	{
		boolean isTableAvailable();
	}

	/**
	 * Expects cardIndex to be a valid fan index, as returned by IsTouchDown. Pile cards and then
	 * fan cards are moved to the top of the shared card list, which leaves the fan above the pile
	 * while the drag runs.
	 */
	public void touchDown(float x, float y, int cardIndex) {
		((IMainActivityScreen) _context).playSound(SoundsHelper.ESounds.SELECT_ON);

		_touchedDown.set(x, y);
		_dynamicSlide.set(x, y);
		
		_fan.setFanLockZ(true);
		_pile.setPileLockZ(true);

		CardBitmapHelper.MoveToTheTop(_allCards, _pile.getCards());
		CardBitmapHelper.MoveToTheTop(_allCards, _fan.getCards());

		CardBitmap cb = _fan.getCards().get(cardIndex);

		_selectedCards.addSelected(cardIndex, cb, _fan.getFanPosition(cardIndex).clone(), true);

		_selectedInitialIndex = cardIndex;
		_holdSelectTouchTime = System.currentTimeMillis();
		_canHoldSelectCards = true;
		_canSlideSelectMoreCards = true;

		_isTableAvailable = _callback.isTableAvailable();
		// The pile is offered as a target only when the table accepts cards and the current
		// selection is valid; every later change to the selection repeats this check.
		_targetPile.setActive(_isTableAvailable && _selectedCards.areValid());
	}

	public void touchMove(float x, float y) 
	{
		CardBitmapHelper.MoveToTheTop(_allCards, _fan.getCards());

		boolean currentTableAvailable = _callback.isTableAvailable();
		if (currentTableAvailable != _isTableAvailable)
		{
			_isTableAvailable = currentTableAvailable;
			_targetPile.setActive(_isTableAvailable && _selectedCards.areValid());
		}

		// Both checks are always run, because each one may update its own flag and the selection.
		// While either still reports true, the cards do not follow the finger.
		boolean isHoldSelecting = isHoldSelectingCards(x, y);
		boolean isSlideSelecting = isSlideSelectingCards(x, y);
		
		if (!isHoldSelecting && !isSlideSelecting)
		{
			float vectorTouchLength = getVectorTouchLength(x, y);
			float factor = getFactor(vectorTouchLength);

			// Destinations are computed first, then rearrangement and the magnet may change them,
			// and only the final loop commits them with moveUpdated.
			_selectedCards.updatePositions(x, y, _thresholdPileSide, _thresholdFanSide, factor);

			for (int i = 0; i < _selectedCards.getSize(); i++)
			{
				CardsEffectSelected.SelectedItem selected = _selectedCards.getSelected(i);

				CardBitmapPosition newPos = selected.DestinationPos;
				selected.Card.updateDestPosition(newPos.x, newPos.y, newPos.a);
				selected.Card.updateDestScale(newPos.scale, newPos.scale, 0);
			}

			checkFanRearrangement(x, y, vectorTouchLength);

			if (_targetPile.isActive())
				checkMagnet();
			
			for (int i = 0; i < _selectedCards.getSize(); i++)
			{
				CardsEffectSelected.SelectedItem selected = _selectedCards.getSelected(i);

				selected.Card.moveUpdated();
			}
		}
	}
	
	/**
	 * Snaps the selection onto the pile when any selected card's destination brings any vertex of
	 * the pile's zero-origin polygon, offset by that destination, inside the pile's placed
	 * polygon. The break only leaves the inner loop; the outer loop keeps scanning, but magnet is
	 * already true.
	 */
	private void checkMagnet()
	{
		/* Magnet */
		boolean magnet = false;
		for (int i = 0; i < _selectedCards.getSize(); i++)
		{
			CardsEffectSelected.SelectedItem selected = _selectedCards.getSelected(i);
			CardBitmapPosition cbDestPos = selected.Card.getDestinationPosition();
			for (PointF point : _pile.getPolygonZero().getPoints())
			{
				if (_pile.getPolygonLocated().contains(
						point.x + cbDestPos.x, 
						point.y + cbDestPos.y))
				{
					magnet = true;
					break;
				}
			}
		}
		if (magnet)
		{
			CardBitmapPosition tablePos = _pile.getMainPosition();
			for (int i = 0; i < _selectedCards.getSize(); i++)
			{
				CardsEffectSelected.SelectedItem selected = _selectedCards.getSelected(i);

				selected.Card.updateDestPosition(tablePos.x, tablePos.y, tablePos.a);
				selected.Card.updateDestScale(tablePos.scale, tablePos.scale, 0);

				// The animation time is set and the throw sound played only on the move that
				// enters the snap, so later moves while still snapped do not restart either.
				if (!_postMagnet)
					selected.Card.updateTimes(Settings.getInstance().GameSpeed.
							getAnimationSpeedValue(Constants.Speed.DURATION_STANDARD), 0);
			}

			if (!_postMagnet)
				((IMainActivityScreen) _context).playSound(SoundsHelper.ESounds.THROW);

			_postMagnet = true;
		}
		else if (_postMagnet)
		{
			for (int i = 0; i < _selectedCards.getSize(); i++)
			{
				CardsEffectSelected.SelectedItem selected = _selectedCards.getSelected(i);
				selected.Card.updateTimes(Settings.getInstance().GameSpeed.
						getAnimationSpeedValue(Constants.Speed.DURATION_STANDARD), 0);
			}
			((IMainActivityScreen) _context).playSound(SoundsHelper.ESounds.SELECT_ON);
			
			_postMagnet = false;
		}
		else 
		{
			for (int i = 0; i < _selectedCards.getSize(); i++)
			{
				CardsEffectSelected.SelectedItem selected = _selectedCards.getSelected(i);
				
				// Cards that are idle get zero times, so their next moveUpdated takes effect at
				// once.
				if (selected.Card.getState() == Model2D.EState.DOES_NOTHING)
					selected.Card.updateTimes(0, 0);
			}
		}

	}
	
	/**
	 * Returns true while a hold may still trigger, which keeps the cards from being dragged. The
	 * hold needs a single selected card, a finger kept within the vertical tolerance, and more
	 * than 500 ms since touch down. Before 500 ms the flag is left unchanged so the check repeats
	 * on the next move; any other failure clears it.
	 */
	private boolean isHoldSelectingCards(float x, float y)
	{
		if (_canHoldSelectCards)
		{
			if (_selectedCards.getSize() == 1)
			{
				if (y > _dynamicSlide.y - Constants.SELECTING_SLIDE_UPDOWN_TOLERANCE && y < _dynamicSlide.y + Constants.SELECTING_SLIDE_UPDOWN_TOLERANCE)
				{
					if (System.currentTimeMillis() - _holdSelectTouchTime > 500)
					{
						Deck24 deck = CardBitmapHelper.GetDeck24(_fan.getCards());
						CardHelper.ERank rank = CardHelper.GetRank(_selectedCards.getSelected(0).Card.getCard());
						CardHelper.ESuit suit = CardHelper.GetSuit(_selectedCards.getSelected(0).Card.getCard());
						
						int rankCount = DeckHelper.GetRankCount(deck, rank);
						
						// A hold takes all same-rank cards only if the hand holds four of that
						// rank, or three nines while the pile is not empty.
						if ((rank == CardHelper.ERank.L9 && _pile.getCards().size() > 0 && rankCount == 3) ||
								(rank != CardHelper.ERank.L9 && rankCount == 4))
						{
							// Rearrange the fan and select the other cards of the same rank
							List<CardBitmap> cardsBefore = new ArrayList<CardBitmap>(); 
							List<Integer> cardsBeforeIndexes = new ArrayList<Integer>(); 
							List<CardBitmap> cardsAfter = new ArrayList<CardBitmap>();
							List<Integer> cardsAfterIndexes = new ArrayList<Integer>();
							
							int selectedCardIndex = -1;
							
							for (int i = 0; i < _fan.getCards().size(); i++)
							{
								if (CardHelper.GetRank(_fan.getCards().get(i).getCard()) == rank)
								{
									if (CardHelper.GetSuit(_fan.getCards().get(i).getCard()) == suit)
									{
										selectedCardIndex = i;
									}
									else
									{
										if (selectedCardIndex < 0)
										{
											cardsBefore.add(_fan.getCards().get(i));
											cardsBeforeIndexes.add(i);
										}
										else
										{
											cardsAfter.add(_fan.getCards().get(i));
											cardsAfterIndexes.add(i);
										}
									}
								}
							}
							
							// Removal runs from the highest index down, so each get still sees the
							// original indexes. The after group is removed before the before group
							// for the same reason.
							for (int i = cardsAfterIndexes.size() - 1; i >= 0; i--)
							{
								CardBitmap cb = _fan.getCards().get(cardsAfterIndexes.get(i));
								_fan.getCards().remove(cb);
							}
							
							for (int i = cardsBeforeIndexes.size() - 1; i >= 0; i--)
							{
								CardBitmap cb = _fan.getCards().get(cardsBeforeIndexes.get(i));
								_fan.getCards().remove(cb);
							}
							
							// Indexes are given for the inital fan, so take off the index of the samegenus
							// cards that are before them as removed from the fan
							selectedCardIndex -= cardsBeforeIndexes.size();
							
							for (int i = 0; i < cardsBefore.size(); i++)
							{
								_fan.getCards().add(selectedCardIndex + i, cardsBefore.get(i));
							}								
							
							selectedCardIndex += cardsBeforeIndexes.size();
									
							for (int i = 0; i < cardsAfter.size(); i++)
							{
								_fan.getCards().add(selectedCardIndex + 1 + i, cardsAfter.get(i));
							}								
							
							_fan.preAnimateTimes(Settings.getInstance().GameSpeed.getAnimationSpeedValue(
									Constants.Speed.DURATION_STANDARD), 0);
							_fan.animateFan(Transitions.EAnimation.PLAYER_FAN_REARRANGE);
							
							// Fan indexes changed, so the fan is scanned again to add each
							// same-rank card at its new index. Cards before the touched card use
							// the overload with an explicit position of size minus one; cards
							// after it use the plain form.
							selectedCardIndex = -1;
							for (int i = 0; i < _fan.getCards().size(); i++)
							{
								if (CardHelper.GetRank(_fan.getCards().get(i).getCard()) == rank)
								{
									if (CardHelper.GetSuit(_fan.getCards().get(i).getCard()) == suit)
									{
										selectedCardIndex = i;
									}
									else
									{
										if (selectedCardIndex < 0)
										{
											_selectedCards.addSelected(_selectedCards.getSize() - 1, i, _fan.getCards().get(i), 
													_fan.getFanPosition(i).clone(), true);
										}
										else
										{
											_selectedCards.addSelected(i, _fan.getCards().get(i), 
													_fan.getFanPosition(i).clone(), true);
										}
									}
								}
							}
							
							((IMainActivityScreen) _context).playSound(SoundsHelper.ESounds.SELECT_ON);

							_targetPile.setActive(_isTableAvailable && _selectedCards.areValid());

							// A completed hold also ends slide selection, and firstTouch restarts
							// the drag from the current point.
							_canSlideSelectMoreCards = false;
							_canHoldSelectCards = false;

							_selectedCards.firstTouch(x, y, true);
						}
						else
						{
							_canHoldSelectCards = false;
						}
					}
				}					
				else
				{
					_canHoldSelectCards = false;
				}
			}				
			else
			{
				_canHoldSelectCards = false;
			}				
		}
		
		return _canHoldSelectCards;
	}
	
	/**
	 * Keeps the selection a contiguous range of fan indexes that always includes
	 * _selectedInitialIndex. It stays active while the finger remains inside the vertical band and
	 * over a fan card. The move that breaks either condition clears the flag and calls firstTouch
	 * once, so dragging starts from that point.
	 */
	private boolean isSlideSelectingCards(float x, float y)
	{
		if (_canSlideSelectMoreCards)
		{
			if (y > _dynamicSlide.y - Constants.SELECTING_SLIDE_UPDOWN_TOLERANCE && y < _dynamicSlide.y + Constants.SELECTING_SLIDE_UPDOWN_TOLERANCE)
			{
				int index = CardsEffectFanTouch.IsTouchDown(_fan, x, y);
				if (index != -1)// Still dragging over a card of the fan
				{
					int firstSelectedCardIndex = _selectedCards.getSelected(0).FanIndex;
					int lastSelectedCardIndex = _selectedCards.getSelected(_selectedCards.getSize() - 1).FanIndex;
					// When the finger crosses the anchor, the range on the opposite side is
					// trimmed back to the anchor card alone before growing in the new direction.
					if (index >= _selectedInitialIndex && firstSelectedCardIndex < _selectedInitialIndex)
					{
						while (_selectedCards.getSize() > 1)
						{
							((IMainActivityScreen) _context).playSound(SoundsHelper.ESounds.SELECT_OFF);							
							_selectedCards.removeSelected(0);
							_targetPile.setActive(_isTableAvailable && _selectedCards.areValid());
						}
					}
					if (index <= _selectedInitialIndex && lastSelectedCardIndex > _selectedInitialIndex)
					{
						while (_selectedCards.getSize() > 1)
						{
							((IMainActivityScreen) _context).playSound(SoundsHelper.ESounds.SELECT_OFF);							
							_selectedCards.removeSelected(_selectedCards.getSize() - 1);
							_targetPile.setActive(_isTableAvailable && _selectedCards.areValid());
						}
					}
					if (index > _selectedInitialIndex && index != lastSelectedCardIndex)
					{
						if (index > lastSelectedCardIndex)
						{
							// The range lies at or right of the anchor here, so the first index
							// not yet selected is the anchor plus the selection size. Example:
							// anchor 3 with 3 and 4 selected, finger at 6: cards 5 and 6 are
							// added.
							int i = _selectedInitialIndex + _selectedCards.getSize();
							for (; i <= index; i++)
							{
								((IMainActivityScreen) _context).playSound(SoundsHelper.ESounds.SELECT_ON);
								_selectedCards.addSelected(i,
										_fan.getCards().get(i), _fan.getFanPosition(i).clone(), true);

								_targetPile.setActive(_isTableAvailable && _selectedCards.areValid());
							}
						}
						else
						{
							// Example: anchor 3 with 3 to 6 selected, finger at 4: the target size
							// is 2, so cards 6 and 5 are removed from the end.
							int shrinkedSize = (index - _selectedInitialIndex) + 1;
							while (_selectedCards.getSize() > shrinkedSize)
							{
								((IMainActivityScreen) _context).playSound(SoundsHelper.ESounds.SELECT_OFF);
								_selectedCards.removeSelected(_selectedCards.getSize() - 1);

								_targetPile.setActive(_isTableAvailable && _selectedCards.areValid());
							}
						}
						
						_dynamicSlide.set(x, y);
					}
					if (index < _selectedInitialIndex && index != firstSelectedCardIndex)
					{
						if (index < firstSelectedCardIndex)
						{
							int i = firstSelectedCardIndex - 1;
							for (; i >= index; i--)
							{
								((IMainActivityScreen) _context).playSound(SoundsHelper.ESounds.SELECT_ON);
								// Cards to the left of the range are inserted at position 0, one
								// step at a time down to the finger's index, which keeps the
								// selection in fan order.
								_selectedCards.addSelected(0, i,
										_fan.getCards().get(i), _fan.getFanPosition(i).clone(), true);
								_targetPile.setActive(_isTableAvailable && _selectedCards.areValid());
							}
						}
						else
						{
							// Shrinks from the front, keeping the cards from the finger's index up
							// to the anchor.
							int shrinkedSize = (_selectedInitialIndex - index) + 1;
							while (_selectedCards.getSize() > shrinkedSize)
							{
								((IMainActivityScreen) _context).playSound(SoundsHelper.ESounds.SELECT_OFF);
								_selectedCards.removeSelected(0);
								_targetPile.setActive(_isTableAvailable && _selectedCards.areValid());
							}
						}

						_dynamicSlide.set(x, y);
					}
				}
				else
				{
					_canSlideSelectMoreCards = false;
				}
			}
			else
			{
				_canSlideSelectMoreCards = false;
			}				

			if (!_canSlideSelectMoreCards)
				_selectedCards.firstTouch(x, y, true);
		}
		return _canSlideSelectMoreCards;
	}

	/**
	 * Returns the cards moved onto the pile. The list is empty when the drop misses, the pile is
	 * inactive, or nothing is selected.
	 */
	public List<CardBitmap> touchUp(float x, float y) 
	{
		List<CardBitmap> list = new ArrayList<CardBitmap>();

		if (_selectedCards.getSize() > 0)
		{
			boolean hitTable = false;
			
			if (_targetPile.isActive())
			{
				for (int i = 0; i < _selectedCards.getSize(); i++)
				{
					CardBitmap cb = _selectedCards.getSelected(i).Card;
					CardBitmapPosition pos = cb.getDestinationPosition();
					// Only each card's destination point is tested against the pile polygon, not
					// its whole outline, and the first hit is enough.
					hitTable = _pile.getPolygonLocated().contains(pos.x, pos.y);
					if (hitTable)
						break;
				}
			}
	
			if (hitTable)
			{
				for (int i = 0; i < _selectedCards.getSize(); i++)
				{
					CardsEffectSelected.SelectedItem selected = _selectedCards.getSelected(i);
	
					_pile.addToPile(selected.Card, _pile.getMainPosition());
	
					// Each card's index is looked up again by card value, because every removal
					// shifts the indexes of the cards after it.
					int index = CardBitmap.GetCardIndex(_fan.getCards(), selected.Card.getCard());
	
					_fan.removeFromFanAt(index);
					
					list.add(selected.Card);
				}
				
				_fan.preAnimateTimes(Settings.getInstance().GameSpeed.getAnimationSpeedValue(
						Constants.Speed.DURATION_STANDARD), 0);
				_fan.animateFan(Transitions.EAnimation.PLAYER_FAN_REARRANGE);
			}
			else
			{
				((IMainActivityScreen) _context).playSound(SoundsHelper.ESounds.SELECT_OFF);
				
				for (int i = 0; i < _selectedCards.getSize(); i++)
				{
					CardsEffectSelected.SelectedItem selected = _selectedCards.getSelected(i);
	
					// A missed drop sends each card back to the fan slot stored in its FanIndex.
					CardBitmapPosition fanPos = _fan.getFanPosition(selected.FanIndex); 
	
					selected.Card.updateTimes(Settings.getInstance().GameSpeed.getAnimationSpeedValue(
							Constants.Speed.DURATION_STANDARD), 0);
					selected.Card.updateDestPosition(fanPos.x, fanPos.y, fanPos.a);
					Transitions.SetCardAnimation(selected.Card, Transitions.EAnimation.PLAYER_FAN_REARRANGE);					
					selected.Card.moveUpdated();
				}
			}
	
			// All gesture state is reset here so the next touchDown starts fresh; the z-locks set
			// in touchDown are released as well.
			_fan.setFanLockZ(false);
			_pile.setPileLockZ(false);
			_selectedCards.clear();
			_postMagnet = false;
	
			_targetPile.setActive(false);
		}

		// Restores the stacking order of pile below fan for every release, including one with no
		// selection.
		CardBitmapHelper.MoveToTheTop(_allCards, _pile.getCards());
		CardBitmapHelper.MoveToTheTop(_allCards, _fan.getCards());

		return list;
	}
}
