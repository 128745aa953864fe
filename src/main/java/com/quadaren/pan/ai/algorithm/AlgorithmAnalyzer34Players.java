/*
 * Chooses a move for the computer hand in aSet.player and writes it into the caller's move deck;
 * an empty move is one of the outcomes the branches pick on purpose. FindBestMove first runs
 * AlgorithmSet.evaluateSet, then branches on where the human's hand sits among the active opponent
 * indexes, or on a negative humanIndex when there is no human. Each branch returns a success flag.
 * A false result from PlayerJustAfterHuman lets FindBestMove fall through to the other position
 * branches. The branches compare rank ordinals against the table top, a hand's first and last
 * ranks, and DeckHelper's count of puts needed from L9 up.
 */
package com.quadaren.pan.ai.algorithm;

import com.quadaren.pan.ai.PanLogic;
import com.quadaren.pan.helpers.CardHelper;
import com.quadaren.pan.helpers.CardHelper.ERank;
import com.quadaren.pan.helpers.CardHelper.ESuit;
import com.quadaren.pan.helpers.DeckHelper;
import com.quadaren.pan.models.Deck24;

public class AlgorithmAnalyzer34Players {
	/**
	 * A negative humanIndex selects EveryPlayersAgainstEverybody, and a human first among the
	 * active opponents selects PlayerJustBeforeHuman. A human last tries PlayerJustAfterHuman
	 * first. If that returns false, or the human sits anywhere else, the branch depends on whether
	 * the human is at oppIndexes[1] or further back.
	 */
	public static boolean FindBestMove(AlgorithmSet aSet, int humanIndex, Deck24 move) {
		aSet.evaluateSet();
		
		final int oppIndexes[] = PanLogic.GetActiveIndexes(aSet.opponents);
		return 
			humanIndex < 0 
				? EveryPlayersAgainstEverybody(aSet, humanIndex, oppIndexes, move)
				: (oppIndexes[0] == humanIndex 
						? PlayerJustBeforeHuman(aSet, humanIndex, move)
						: (oppIndexes[oppIndexes.length-1] == humanIndex && PlayerJustAfterHuman(aSet, humanIndex, oppIndexes, move))
							|| (oppIndexes[1] == humanIndex ? 
									PlayerBeforeOnePlayerJustBeforeHuman(aSet, humanIndex, oppIndexes, move)
									: PlayerBeforeTwoPlayersJustBeforeHuman(aSet, humanIndex, oppIndexes, move)));
	}

	/**
	 * Succeeds only when every checked hand can go out with one put in turn, each starting no
	 * lower than the rank before it. In that case the player runs away with the flag set, and true
	 * is returned whatever GetMoveRunAway reports; otherwise move is left untouched and false is
	 * returned.
	 */
	private static boolean PlayerJustAfterHuman(AlgorithmSet aSet, int humanIndex, final int[] oppIndexes, Deck24 move) {
		boolean result = true;
		boolean canBeLastTurn = true;
		ERank previousRank = aSet.table.getLastRank();
		
		// Index 0 is this hand, then the active opponents in order. Each hand must be emptied by a
		// single put from L9 up. Its first rank must also be no lower than the rank before it,
		// starting from the table top.
		for(int i=0; i<oppIndexes.length; ++i) {
			Deck24Extended cards;
			if( i == 0 ) {
				cards = aSet.player;
			} else {
				cards = aSet.opponents[oppIndexes[i - 1]];
			}
			if( DeckHelper.MovesAboveOrEqual(cards, ERank.L9) > 1
					|| cards.getFirstRank().ordinal() < previousRank.ordinal())
			{
				canBeLastTurn = false;
				break;
			}
			previousRank = cards.getFirstRank();
		}
		if( canBeLastTurn ) {
			AlgorithmAnalyzer.GetMoveRunAway(aSet.table, aSet.player, move, true);
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Delegates straight to GetMoveRunAway with the flag cleared; the human's hand and the other
	 * opponents play no part.
	 */
	private static boolean PlayerBeforeTwoPlayersJustBeforeHuman(
			AlgorithmSet aSet, int humanIndex, final int[] oppIndexes, Deck24 move) {
		return AlgorithmAnalyzer.GetMoveRunAway(aSet.table, aSet.player, move, false);
	}

	/**
	 * Handles the human at oppIndexes[1], weighing the human's hand against the hand at
	 * oppIndexes[0], the one that moves just before it.
	 */
	private static boolean PlayerBeforeOnePlayerJustBeforeHuman(
			AlgorithmSet aSet, int humanIndex, final int[] oppIndexes, Deck24 move) {
		boolean result = true;
		// Leaves move empty when the opponent before the human can beat the human's first rank and the
		// table holds more than four cards.
		if( DeckHelper.GetFirstIndexRankHigher(aSet.opponents[oppIndexes[0]], aSet.opponents[humanIndex].getFirstRank()) >= 0
				&& aSet.table.size() > 4 )
		{
			move.clear();
		} else {
			// True when the human needs one put and its first rank is at or above the last rank of
			// the opponent before the human.
			final boolean isHumanLastMove = DeckHelper.MovesAboveOrEqual(aSet.opponents[humanIndex], ERank.L9) == 1
										&& aSet.opponents[humanIndex].getFirstRank().ordinal() >= aSet.opponents[oppIndexes[0]].getLastRank().ordinal();
			// Runs away without the flag when the human is more than one put from finishing and
			// either of two things holds. One is that the table top left after taking two is at or
			// below the human's first rank while oppIndexes[0] can beat that rank. The other is
			// that this hand's last rank is under the table top.
			if( !isHumanLastMove 
					&& ((DeckHelper.TableTopRankAfterTake(aSet.table, 2).ordinal() <= aSet.opponents[humanIndex].getFirstRank().ordinal()
							&& DeckHelper.GetFirstIndexRankHigher(aSet.opponents[oppIndexes[0]], aSet.opponents[humanIndex].getFirstRank()) >= 0)
						|| aSet.player.getLastRank().ordinal() < aSet.table.getLastRank().ordinal()
					) )
			{
				result = AlgorithmAnalyzer.GetMoveRunAway(aSet.table, aSet.player, move, false);
			} else if( isHumanLastMove ) {
				if( DeckHelper.MovesAboveOrEqual(aSet.opponents[oppIndexes[0]], ERank.L9) == 1 ) {
					// If the opponent before the human is also one put away, beat it with a card that
					// also covers the table; that card ends the method.
					final int blockOppIndex = DeckHelper.GetFirstIndexRankHigher(aSet.player, aSet.opponents[oppIndexes[0]].getFirstRank());
					if( blockOppIndex >= 0 && aSet.player.getRank(blockOppIndex).ordinal() >= aSet.table.getLastRank().ordinal() ) {
						move.add(aSet.player.get(blockOppIndex));
						return result;
					}
				}
				// Next, try to cover the table top. If the first card already covers it, run away
				// with the flag set. If only a later card covers it, leave move empty when the top
				// is King or higher, and return false otherwise.
				final int overTableIndex = DeckHelper.GetFirstIndexRankHigherOrEqual(aSet.player, aSet.table.getLastRank());
				if( overTableIndex >= 0 ) {
					if( overTableIndex == 0 ) {
						result = AlgorithmAnalyzer.GetMoveRunAway(aSet.table, aSet.player, move, true);
					} else if( aSet.table.getLastRank().ordinal() >= ERank.King.ordinal() ) {
						move.clear();
					} else {
						result = false;
					}
				} else {
					move.clear();
				}
			} else {
				// Remaining case: neither the run-away test nor the human's last-put test held, so
				// the hand's last rank is put through PutMaxOfRank.
				AlgorithmAnalyzer.PutMaxOfRank(aSet.player, aSet.player.getLastRank(), move, true);
			}
		}
		return result;
	}

	/**
	 * Handles the human first among active opponents. A human one put from finishing is beaten
	 * above its last rank where possible; otherwise the choice weighs the table's high cards and
	 * how often this hand can beat the human's first rank.
	 */
	private static boolean PlayerJustBeforeHuman(AlgorithmSet aSet, int humanIndex, Deck24 move) {
		boolean result;
		if( DeckHelper.MovesAboveOrEqual(aSet.opponents[humanIndex], ERank.L9) == 1 ) { // human can finish in a single move
			final int indexHigherOpponent = DeckHelper.GetFirstIndexRankHigher(aSet.player, aSet.opponents[humanIndex].getLastRank());
			if( indexHigherOpponent >= 0 ) { // win him
				final int indexHigherTable = DeckHelper.GetFirstIndexRankHigherOrEqual(aSet.player, aSet.table.getLastRank());
				if( indexHigherTable >= 0 ) {
					int indexToPut;
					// The larger index is taken so one card answers both searches when the hand is
					// in rank order; e.g. indexHigherOpponent 3 and indexHigherTable 1 puts the
					// card at index 3.
					if( indexHigherTable > indexHigherOpponent ) {
						indexToPut = indexHigherTable;
					} else {
						indexToPut = indexHigherOpponent;
					}
					move.add(aSet.player.get(indexToPut));
				} else {
					move.clear();
				}
				result = true;
			} else {
				final boolean gotLowerCards = aSet.table.getLastRank().ordinal() > aSet.player.getFirstRank().ordinal(); 
				if( gotLowerCards && aSet.table.size() >= 5 )
				{
					move.clear();
					result = true;
				} else {
					// Passing !gotLowerCards sets the flag only when the hand's first card already
					// reaches the table top.
					result = AlgorithmAnalyzer.GetMoveRunAway(aSet.table, aSet.player, move, !gotLowerCards);
				}
			}
		} else { // human needs more than a single move
			// Leave move empty when the human's first rank is under the table top that remains
			// after taking three, and some non-human hand has a move below this player's first
			// rank.
			if( aSet.opponents[humanIndex].getFirstRank().ordinal() < DeckHelper.TableTopRankAfterTake(aSet.table, 3).ordinal()
					&& HasAnyCPUGotLowerRank(aSet, humanIndex, aSet.player.getFirstRank()) )
			{
				move.clear();
				result = true;
			} else {
				int indexToPut = DeckHelper.GetFirstIndexRankHigherOrEqual(aSet.player, aSet.table.getLastRank());
				if( indexToPut >= 0 ) {
					// tempTable is the table after this put; its highest three are the cards
					// evaluateSet hands to a player who has to take.
					final Deck24 tempTable = Deck24.acquire().add(aSet.table).add(aSet.player.get(indexToPut));
					final Deck24 threeCards = Deck24.acquire(); DeckHelper.GetHighestThree(tempTable, threeCards);
					int highCardsCount = 0;
					for(int i=0; i<threeCards.size(); ++i) {
						if( threeCards.getRank(i).ordinal() > ERank.Jack.ordinal() ) {
							++highCardsCount;
						}
					}
					int indexBlockingOpp = DeckHelper.GetFirstIndexRankHigher(aSet.player, aSet.opponents[humanIndex].getFirstRank());
					// Moving to the later index also makes the card beat the human's first rank.
					if( indexBlockingOpp >= 0 && indexBlockingOpp > indexToPut ) {
						indexToPut = indexBlockingOpp;
					}
					// For example, highest three Queen, King, Ace give highCardsCount 3; with more
					// than two blocks available against the human, move is left empty instead of
					// putting.
					if( highCardsCount > 1 && BlockingMovesCount(aSet.player, aSet.opponents[humanIndex]) > 2 ) {
						move.clear();
					} else {
						move.add(aSet.player.get(indexToPut));
					}
					tempTable.release();
					threeCards.release();
					result = true;
				} else {
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Used when humanIndex is negative, so no hand gets special treatment.
	 */
	private static boolean EveryPlayersAgainstEverybody(AlgorithmSet aSet, int humanIndex, final int[] oppIndexes, Deck24 move) {
		boolean result = true;
		if( aSet.player.getFirstRank().ordinal() >= aSet.table.getLastRank().ordinal() ) {
			result = AlgorithmAnalyzer.GetMoveRunAway(aSet.table, aSet.player, move, true);
		} else if( aSet.table.getLastRank().ordinal() <= ERank.Jack.ordinal() ) {
			final int indexToPut = DeckHelper.GetFirstIndexRankHigherOrEqual(aSet.player, aSet.table.getLastRank());
			if( indexToPut >= 0 ) {
				move.add(aSet.player.get(indexToPut));
			} else {
				move.clear();
			}
		} else {
			// Table top above Jack that the first card cannot cover: leave move empty if any
			// active opponent needs more than one put, otherwise return false.
			boolean oppMovesMulti = false;
			for(int o=0; o<oppIndexes.length; ++o) {
				if( DeckHelper.MovesAboveOrEqual(aSet.opponents[oppIndexes[o]], ERank.L9) > 1
				) {
					oppMovesMulti = true;
				}
			} 
			if( oppMovesMulti) {
				move.clear();
			} else {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Checks this player (i = -1) and every opponent except the human, including hands with no
	 * cards, and reports whether any has a move below rank according to DeckHelper.MovesBelow.
	 */
	public static boolean HasAnyCPUGotLowerRank(AlgorithmSet aSet, int humanIndex, ERank rank) {
		for(int i=-1; i<aSet.opponents.length; ++i) {
			final Deck24 deck;
			if( i == -1 ) {
				deck = aSet.player;
			} else if( i != humanIndex ) {
				deck = aSet.opponents[i]; 
			} else {
				continue;
			}
			if( DeckHelper.MovesBelow(deck, rank) > 0 ) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Counts beats on copies of both hands. Each round, this hand gives up the first card above
	 * the opponent's first rank, then the opponent runs away and applies its move. Counting stops
	 * when nothing beats or either copy empties; every pooled deck is released before returning.
	 */
	public static int BlockingMovesCount(final Deck24 player, final Deck24 opponent) {
		int count = 0;
		final Deck24 playerCopy = Deck24.acquire().add(player);
		final Deck24 opponentCopy = Deck24.acquire().add(opponent);
		
		final Deck24 move = Deck24.acquire();
		final Deck24 table = Deck24.acquire();
		do {
			move.clear();
			// Resetting the table to the nine of hearts alone each round makes the opponent's
			// run-away start from L9 rather than from earlier puts.
			table.clear().add(CardHelper.GetCard(ERank.L9, ESuit.Heart));
			final int indexBlocking = DeckHelper.GetFirstIndexRankHigher(playerCopy, opponentCopy.getFirstRank()); 
			if( indexBlocking < 0 ) {
				break;
			}
			++count;
			playerCopy.removeAt(indexBlocking);
			AlgorithmAnalyzer.GetMoveRunAway(table, opponentCopy, move, true);
			AlgorithmAnalyzer.ApplyMove(table, opponentCopy, move);
		} while ( playerCopy.size() > 0 && opponentCopy.size() > 0 );
		
		playerCopy.release();
		opponentCopy.release();
		move.release();
		table.release();
		return count;
	}
}
