/*
 * Chooses a move for the simplest computer player from its hand (set.Player) and the table's top
 * rank. It scans the hand in stored order and puts the first card whose rank is at least the
 * table's last rank, widened to three nines or four of a kind when the following cards allow it.
 * If no card qualifies, it builds a GET move of the three highest table cards instead.
 */
package com.quadaren.pan.ai.newbie;

import com.quadaren.pan.helpers.CardHelper;
import com.quadaren.pan.helpers.DeckHelper;
import com.quadaren.pan.models.MoveItem;
import com.quadaren.pan.models.PanSet;

public class NewbieLogic {

    public static MoveItem GetNewbieMove(PanSet set)
    {
        MoveItem moveItem = null;

        int i;
        for (i = 0; i < set.Player.size(); i++)
        {
            // The comparison uses ordinal order, so an equal rank counts as playable; the break
            // below stops at the first match.
            if (CardHelper.GetRank(set.Player.get(i)).ordinal() >= set.Table.getLastRank().ordinal())
            {
                int toTake = 1;
                if (CardHelper.GetRank(set.Player.get(i)) == CardHelper.ERank.L9)
                {
                    // Counting starts at i and stops at the first card of another rank or the
                    // first heart, so a starting nine of hearts gives zero.
                    int sameCards = 0;
                    for (int ii = i; ii < set.Player.size(); ii++) {
                        if (CardHelper.GetRank(set.Player.get(ii)) != CardHelper.GetRank(set.Player.get(i)))
                            break;
                        if (CardHelper.GetSuit(set.Player.get(ii)) == CardHelper.ESuit.Heart)
                            break;
                        sameCards++;
                    }
                    // Only exactly three non-heart nines widen the move; two stay a single card.
                    if (sameCards == 3)
                        toTake = 3;
                }
                else
                {
                    int sameCards = 0;
                    for (int ii = i; ii < set.Player.size(); ii++) {
                        if (CardHelper.GetRank(set.Player.get(ii)) != CardHelper.GetRank(set.Player.get(i)))
                            break;
                        sameCards++;
                    }
                    // Only a full four of a kind widens the move, e.g. J,J,J,J after the match
                    // puts all four; three jacks put one.
                    if (sameCards == 4)
                        toTake = 4;
                }
                moveItem = new MoveItem(MoveItem.EMoveType.PUT);
                for (int ii = 0; ii < toTake; ii++)
                    moveItem.Cards.add(set.Player.get(i + ii));
                break;
            }
        }

        if (moveItem == null)
        {
            moveItem = new MoveItem(MoveItem.EMoveType.GET);
            DeckHelper.GetHighestThree(set.Table, moveItem.Cards);
        }

        return moveItem;
    }

}
