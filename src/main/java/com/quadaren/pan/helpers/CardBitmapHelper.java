/*
 * Utilities for lists of CardBitmap, where each entry wraps a card byte (see CardHelper). Cards
 * are matched by that byte, and the lookup helpers swap stub entries for the matching objects in a
 * master list. They throw through Tools when a card has no match. Other helpers reorder, copy,
 * sort and search the lists.
 */
package com.quadaren.pan.helpers;

import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.models.CardBitmap;
import com.quadaren.pan.models.Deck24;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CardBitmapHelper {

    /**
     * Removes from allCards one entry per card in cards, matched by card byte, then appends the
     * objects of cards in their given order. For example, allCards [A,B,C,D] with cards [B,D]
     * becomes [A,C,B,D]. The scan runs from the end, so removing index i does not shift entries
     * still to be checked.
     */
    public static void MoveToTheTop(List<CardBitmap> allCards, List<CardBitmap> cards) {
        if (cards.size() == 0) return;

        // A working copy of the card bytes, so each match is consumed once and duplicate bytes
        // remove only as many entries as they appear.
        Deck24 cardsTemp = Deck24.newInstance();
        for (int i=0; i<cards.size(); i++) cardsTemp.add(cards.get(i).getCard());

        for (int i=allCards.size()-1; i>=0; i--) {
            for (int j=0; j<cardsTemp.size(); j++) {
                if (allCards.get(i).getCard() == cardsTemp.get(j)) {
                    allCards.remove(i);
                    cardsTemp.removeAt(j);
                    break;
                }
            }
            // Stops scanning once every card has been matched.
            if (cardsTemp.size() == 0) break;
        }

        for (int i=0; i<cards.size(); i++) allCards.add(cards.get(i));
    }

    public static Deck24 GetDeck24(List<CardBitmap> list) {
        Deck24 cards = Deck24.newInstance();
        for (int i=0; i<list.size(); i++) cards.add(list.get(i).getCard());
        return cards;
    }

    /**
     * New list holding the same CardBitmap objects, so changes to an element show in both lists.
     */
    public static List<CardBitmap> CloneCardBitmapList(List<CardBitmap> list) {
        List<CardBitmap> newList = new ArrayList<CardBitmap>();
        for (int i=0; i<list.size(); i++) newList.add(list.get(i));
        return newList;
    }

    /**
     * Replaces each stub in place with the first allCards entry that has the same card byte, so
     * both lists end up sharing objects.
     */
    public static void ReplaceBitmapCardsWithPointers(List<CardBitmap> stubsList, List<CardBitmap> allCards) {
        for (int i=0; i < stubsList.size(); i++) {
            boolean found = false;
            for (int j=0; j < allCards.size(); j++) {
                if (allCards.get(j).getCard()== stubsList.get(i).getCard()) {
                    stubsList.set(i, allCards.get(j));
                    found = true;
                    break;
                }
            }
            if (!found) {
                Tools.LogAndThrowRuntimeException("NO CARD FOUND FOR STUB OBJECT!");
            }
        }
    }

    public static List<CardBitmap> ReplaceCardsWithBitmapCards(Deck24 cards, List<CardBitmap> allCards) {
        List<CardBitmap> bitmapCards = new ArrayList<CardBitmap>();
        for (int i=0; i<cards.size(); i++) {
            boolean found = false;
            for (int j=0; j < allCards.size(); j++) {
                if (allCards.get(j).getCard()== cards.get(i)) {
                    bitmapCards.add(allCards.get(j));
                    found = true;
                    break;
                }
            }
            if (!found) {
                Tools.LogAndThrowRuntimeException("NO CARD FOUND FOR STUB OBJECT! [2]");
            }
        }
        return bitmapCards;
    }

    /**
     * The comparator orders by rank ordinal, lower first. Within one rank, the higher suit ordinal
     * comes first: 9 of Spades (ordinal 0) against 9 of Hearts (ordinal 3) gives 1, so Hearts
     * sorts before Spades. For descending order, that result is reversed.
     */
    public static void SortCards(List<CardBitmap> cards, boolean ascending) {
        Collections.sort(cards, new Comparator<CardBitmap>() {
            public int compare(final CardBitmap cb1, final CardBitmap cb2) {
                return (CardHelper.GetRank(cb1.getCard()) == CardHelper.GetRank(cb2.getCard()))?
                        ((CardHelper.GetSuit(cb1.getCard()).ordinal() < CardHelper.GetSuit(cb2.getCard()).ordinal())?1:-1) :
                        ((CardHelper.GetRank(cb1.getCard()).ordinal() > CardHelper.GetRank(cb2.getCard()).ordinal())?1:-1);
            }
        });
        if (!ascending) {
            Collections.reverse(cards);
        }
    }

    /**
     * Returns the first position whose card byte matches, or -1 when none does.
     */
    public static int FindCardIndex(List<CardBitmap> list, byte card) {
        for (int i=0; i<list.size(); i++) {
            if (list.get(i).getCard() == card) return i;
        }
        return -1;
    }
}
