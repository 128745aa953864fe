/*
 * Static rank queries and edits over Deck24 card lists, used to count ranks, locate cards by rank
 * and simulate taking cards from the table pile. Several lookups assume the deck is sorted by
 * ascending rank ordinal and stop early on that assumption. The pile routines share the Constants
 * bounds: at most MAX_CARDS_TAKE_FROM_PILE cards come off the top and at least
 * MIN_CARDS_LEFT_ON_PILE stay at the bottom. GetMinTakeMovesCount works on a pooled copy that it
 * acquires and releases itself, and ReleaseMinMax calls release on each deck of a search node.
 */
package com.quadaren.pan.helpers;

import com.quadaren.pan.ai.minimax.MinMaxNode;
import com.quadaren.pan.helpers.CardHelper.ERank;
import com.quadaren.pan.misc.Constants;
import com.quadaren.pan.models.Deck24;

public abstract class DeckHelper {

    /**
     * Counts matching cards by a full linear scan, so it works on a deck in any order; an empty
     * deck gives 0.
     */
    public static int GetRankCount( Deck24 cards, ERank rank ) {
        int count = 0;
        for( int i=0; i < cards.size(); i++ )
            if( CardHelper.GetRank(cards.get(i)) == rank )
                count++;
        return count;
    }

    /**
     * Counts the contiguous run of rank that begins at its lowest index, so the deck must be
     * sorted by rank; the scan stops at the first different rank instead of reading the rest.
     */
    public static int GetRankCountOfSortedDeck( Deck24 cards, ERank rank ) {
        int count = 0;
        // Get index of the lowest card of the same rank first
        int index = DeckHelper.GetLowestCardIndexOfSortedDeck(cards, rank);
        if (index >= 0) {
            // Only add it when such card exists
            ++count;
            // Don't repeat GetLowestCardIndexOfSortedDeck
            for (int i = index + 1; i < cards.size(); i++) {
                if (CardHelper.GetRank(cards.get(i)) == rank)
                    count++;
                else
                    break;
            }
        }
        return count;
    }

    /**
     * Counts the decks in the array that hold at least one card.
     */
    public static int GetRemainingDecksCount( Deck24[] decks ) {
        int count = 0;
        for( int i=0; i < decks.length; i++ )
            if( decks[i].size() > 0 )
                count++;
        return count;
    }

    /**
     * Returns the first index holding rank, in any order, or -1 when the rank is absent.
     */
    public static int GetLowestCardIndex( Deck24 cards, ERank rank ) {
        for( int i=0; i < cards.size(); i++ )
            if( CardHelper.GetRank(cards.get(i)) == rank )
                return i;
        return -1;
    }

    /**
     * Returns the lowest index of rank in an ascending-sorted deck, or -1, scanning from the end
     * nearer to the rank. Ranks below Queen scan from the front and stop at the first higher rank;
     * Queen and above scan from the back, moving the index down through the run until a lower rank
     * ends it. Example: ranks 9,10,J,Q,Q,K with rank Q skip K, set 4 then 3, break on J and return
     * 3.
     */
    public static int GetLowestCardIndexOfSortedDeck( Deck24 cards, ERank rank )
    {
        int index = -1;
        if( rank.ordinal() < ERank.Queen.ordinal() ) {
            for( int i=0; i < cards.size(); i++ ) {
                ERank rankTemp = CardHelper.GetRank(cards.get(i));
                if( rankTemp == rank ) {
                    index = i;
                    break;
                } else if( rankTemp.ordinal() > rank.ordinal() ) {
                    break;
                }
            }
        }
        else
        {
            for( int i=cards.size() - 1; i >= 0; i-- ) {
                ERank rankTemp = CardHelper.GetRank(cards.get(i));
                if( rankTemp == rank ) {
                    index = i;
                } else if( rankTemp.ordinal() < rank.ordinal() ) {
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Appends, without clearing lastThree, the cards from index size minus 3 (raised to 1) up to
     * the top, so the bottom card is never included: size 5 copies indices 2 to 4, size 2 copies
     * index 1, and size 1 copies nothing.
     */
    public static void GetHighestThree(Deck24 cards, Deck24 lastThree) {
        int newSize = cards.size() - Constants.MAX_CARDS_TAKE_FROM_PILE;
        if( newSize < Constants.MIN_CARDS_LEFT_ON_PILE )
            newSize = Constants.MIN_CARDS_LEFT_ON_PILE;

        for( int i=newSize; i < cards.size(); i++ )
            lastThree.add(cards.get(i));
    }

    /**
     * Drops cards from the top down to the same bound GetHighestThree uses, so both agree on which
     * cards form the taken top and the bottom card stays.
     */
    public static void RemoveHighestThree( Deck24 cards ) {
        int newSize = cards.size() - Constants.MAX_CARDS_TAKE_FROM_PILE;
        if( newSize < Constants.MIN_CARDS_LEFT_ON_PILE )
            newSize = Constants.MIN_CARDS_LEFT_ON_PILE;

        while( cards.size() > newSize )
            cards.removeAt(cards.size() - 1);
    }

    /**
     * Counts how many takes remove cards from the top of a copy until its top rank is no higher
     * than rank or one card remains. Example: ranks 9,10,K,A,A with rank J take once, leaving
     * 9,10, whose top 10 ends the loop, so the result is 1.
     */
    public static int GetMinTakeMovesCount( Deck24 cards, ERank rank ) {
        int takesCount = 0;
        // The pooled copy keeps the caller's deck unchanged and is released before returning.
        Deck24 cardsTemp = Deck24.acquire().replace(cards);
        while( cardsTemp.size() > 1 && cardsTemp.getRank(cardsTemp.size()-1).ordinal() > rank.ordinal() ) {
            takesCount++;
            RemoveHighestThree(cardsTemp);
        }
        cardsTemp.release();
        return takesCount;
    }

    /**
     * Calls release on the move, table, player and every opponent deck of the node, so the node's
     * decks must not be used afterwards.
     */
    public static void ReleaseMinMax( MinMaxNode node ) {
        node.move.release();
        node.table.release();
        node.player.release();
        for( int i=0; i < node.opponents.length; i++ )
            node.opponents[i].release();
    }

    public static int GetFirstIndexRank( Deck24 cards, ERank rank ) {
        for( int i=0; i < cards.size(); i++ )
            if( cards.getRank(i) == rank )
                return i;
        return -1;
    }

    public static int GetFirstIndexRankHigher( Deck24 cards, ERank rank ) {
        for( int i=0; i < cards.size(); i++ )
            if( cards.getRank(i).ordinal() > rank.ordinal() )
                return i;
        return -1;
    }

    public static int GetFirstIndexRankHigherOrEqual( Deck24 cards, ERank rank ) {
        for (int i=0; i < cards.size(); i++)
            if( cards.getRank(i).ordinal() >= rank.ordinal() )
                return i;
        return -1;
    }

    /**
     * Returns the last index of the leading run of cards lower than rank, or -1 when the first
     * card is not lower; in an ascending deck this is the highest card below rank. Example: ranks
     * 9,10,Q with rank J give 1.
     */
    public static int GetFirstIndexRankSmaller( Deck24 cards, ERank rank ) {
        int biggestIndex = -1;
        for( int i=0; i < cards.size(); i++ )
            if( cards.getRank(i).ordinal() < rank.ordinal() )
                biggestIndex = i;
            else
                break;

        return biggestIndex;
    }

    /**
     * Counts distinct ranks at or above rank that appear in the deck, skipping UNKNOWN; each rank
     * adds at most 1 however many copies exist.
     */
    public static int GetRanksCountHigherOrEqual( Deck24 cards, ERank rank ) {
        int count = 0;
        for( ERank rankTemp : ERank.values() ) {
            if( rankTemp == ERank.UNKNOWN )
                continue;
            if( rankTemp.ordinal() >= rank.ordinal() ) {
                int rankCount = GetRankCount(cards, rankTemp);
                if( rankCount > 0 )
                    count++;
            }
        }
        return count;
    }

    /**
     * Same distinct-rank count, for ranks strictly below rank.
     */
    public static int GetRanksCountLower( Deck24 cards, ERank rank ) {
        int count = 0;
        for( ERank rankTemp : ERank.values() ) {
            if( rankTemp == ERank.UNKNOWN )
                continue;
            if( rankTemp.ordinal() < rank.ordinal() ) {
                int rankCount = GetRankCount(cards, rankTemp);
                if( rankCount > 0 )
                    count++;
            }
        }
        return count;
    }

    /**
     * A full rank is three cards for L9 and four for every other rank.
     */
    public static boolean HasFullRank( Deck24 cards, ERank rank )
    {
        int rankCount = GetRankCount(cards, rank);
        return (rank == ERank.L9 && rankCount == 3)
                || (rank != ERank.L9 && rankCount == 4);
    }

    /**
     * Matches the top cards against ranks, comparing the last element of ranks with the top card
     * and moving down. With isTableThenIgnoreFirst the bottom card is left out of the length
     * check, so the pattern must fit above it. Example: 9,10,J with ranks 10,J match; with the
     * flag, ranks 9,10,J fail because only two cards count.
     */
    public static boolean CompareLastCards( Deck24 cards, boolean isTableThenIgnoreFirst, ERank... ranks ) {

        int cardsSize = cards.size();
        if( isTableThenIgnoreFirst )
            cardsSize--;

        if( cardsSize < ranks.length )
            return false;
        for( int i=0; i < ranks.length; i++ ) {
            if( cards.getRank(cards.size() - 1 - i) != ranks[ranks.length-1-i] ) {
                return false;
            }
        }

        return true;
    }

    /**
     * True only when the deck has exactly ranks.length cards and each position, bottom first,
     * holds the listed rank.
     */
    public static boolean CompareAllCards( Deck24 cards, ERank... ranks ) {

        if( cards.size() != ranks.length )
            return false;
        for( int i=0; i < ranks.length; i++ ) {
            if( cards.getRank(i) != ranks[i] ) {
                return false;
            }
        }

        return true;
    }

    // Anticipates rank after table cards will be taken,
    // Which rank will be the top card on table
    public static ERank TableTopRankAfterTake( Deck24 table, int numberOfCards ) {
        // For a table of 5 taking 3 the new top is index 1; taking at least as many as remain
        // clamps to the bottom card at index 0.
        int indexTable = table.size() - 1 - numberOfCards;
        if (indexTable < 0)
            indexTable = 0;

        return table.getRank(indexTable);
    }

    /**
     * Sums the cards of each rank from rank through Ace, counting a full rank as one. Example: two
     * Kings and four Aces starting from King give 2 + 1 = 3.
     */
    public static int MovesAboveOrEqual( Deck24 cards, ERank rank ) {
        int count = 0;
        for (int i = rank.ordinal(); i <= ERank.Ace.ordinal(); i++) {
            ERank rankTemp = ERank.values()[i];
            int rankSize = DeckHelper.GetRankCount(cards, rankTemp);
            if (DeckHelper.HasFullRank(cards, rankTemp))
                rankSize = 1;

            count += rankSize;
        }

        return count;
    }

    /**
     * Same sum over ranks from L9 up to but excluding rank.
     */
    public static int MovesBelow( Deck24 cards, ERank rank ) {
        int count = 0;
        for (int i = ERank.L9.ordinal(); i < rank.ordinal(); i++) {
            ERank rankTemp = ERank.values()[i];
            int rankSize = DeckHelper.GetRankCount(cards, rankTemp);
            if (DeckHelper.HasFullRank(cards, rankTemp))
                rankSize = 1;

            count += rankSize;
        }

        return count;
    }

    // Returns index of card (to put onto table) to force an opponent to take a card from table,
    // Returns -1 if nothing can found
    public static int GetLowestCardIndexToForcePut( Deck24 player, Deck24 opponent, ERank rank ) {
        // Finds the opponent's highest card below rank through the leading-run lookup, then the
        // player's first card strictly above it; e.g. opponent 9,10,K with rank J gives 10, and a
        // player holding J,Q yields index 0.
        int indexSmaller = GetFirstIndexRankSmaller(opponent, rank);
        if (indexSmaller >= 0) {
            int index = GetFirstIndexRankHigher(player, opponent.getRank(indexSmaller));
            if (index >= 0)
                return index;
        }
        return -1;
    }
}
