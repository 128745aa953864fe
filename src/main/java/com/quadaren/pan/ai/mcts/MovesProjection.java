/*
 * Builds and prunes the candidate moves for the tree search in this card game. GetPossibleMoves
 * fills a reused MovesCached with single, spade and full-rank plays at or above the table's top
 * rank, plus an empty take move. TrimWeakMoves then removes entries from that same cache, so it
 * must run after generation on the same node state. PickRandomMove picks an index from what
 * remains, and the other helpers decide spade reversal, play direction and the next seat that
 * still holds cards.
 */
package com.quadaren.pan.ai.mcts;

import com.quadaren.pan.helpers.CardHelper;
import com.quadaren.pan.helpers.CardHelper.ERank;
import com.quadaren.pan.helpers.DeckHelper;
import com.quadaren.pan.misc.preferences.custom.ReversingSpadesPreference;
import com.quadaren.pan.models.Deck24;

import java.util.Random;

public class MovesProjection {
	/**
	 * Moves are appended in ascending rank order, and the take move, when added, comes last; the
	 * trimming helpers rely on both. The player deck must be sorted, because a rank's cards are
	 * read as a contiguous run starting at its lowest index.
	 */
	public static void GetPossibleMoves (Deck24 t, Deck24 p, boolean reversingSpades, MovesCached movesCache) {
		movesCache.clear();

		CardHelper.ERank topCardRank = t.getLastRank();

		// collect moves for every rank not lower than the top card
		for (int i = topCardRank.ordinal(); i < CardHelper.ERank.UNKNOWN.ordinal(); i++) {
			ERank rank = ERank.values()[i];
			int index = DeckHelper.GetLowestCardIndexOfSortedDeck(p, rank);

			if (index >= 0) { // if the player has that rank
				int playerRankCount = DeckHelper.GetRankCountOfSortedDeck (p, rank);

				// take one
				movesCache.add().move.add(p.get(index));


				// also offer the spade of the same rank
				if (reversingSpades && CardHelper.GetSuit(p.get(index)) != CardHelper.ESuit.Spade) {
					int indexS = p.indexOfSortedDeck(rank, CardHelper.ESuit.Spade);
					if (indexS >= 0) {
						movesCache.add().move.add(p.get(indexS));
					}
				}
				

				// take all
				if ((rank == ERank.L9 && playerRankCount == 3) || playerRankCount == 4) {
					MovesCached.MoveDetails m = movesCache.add();

					// add the card in a row
					for (int j = 0; j < playerRankCount; j++) {
						m.move.add(p.get(index + j));
					}

					// cards with spade first
					if (reversingSpades) {
						// The last card of the rank is treated as the spade, and each variant
						// swaps it with position j of the full-rank move recorded at this index.
						// With four cards this adds three variants, for j = 0, 1 and 2.
						int indexLastFullRankMove = movesCache.SIZE - 1;
						int spadeCardIndex = playerRankCount - 1;
						for (int j = 0; j < playerRankCount - 1; j++) {
							m = movesCache.add();
							m.move.add(movesCache.MOVES[indexLastFullRankMove].move.swap(spadeCardIndex, j));
						}
					}
				}
			}
		}

		// empty move means taking cards from the table
		if (t.size() > 1) {
			movesCache.add();
		}
	}

	/**
	 * Prunes the cache in place and removes nothing when fewer than two players remain. If
	 * HasUnstoppableCards holds, or the player's lowest rank beats some opponent's lowest rank,
	 * only the lowest-rank moves stay. When the player's lowest card can be played, the take move
	 * is dropped. Otherwise, on an empty table, Ace-led moves are dropped.
	 */
	public static void TrimWeakMoves (MovesCached cachedMoves, MctsNode node, int currentPlayerIndex, int remainingPlayers) {
		boolean run_baby_run = false;

		// cannot trim when 1 player remains
		if (remainingPlayers < 2) {
			return;
		}

		ERank playerFirstRank = node.players[currentPlayerIndex].getFirstRank();
		ERank playerLastRank = node.players[currentPlayerIndex].getLastRank();

		if (HasUnstoppableCards(node.players[currentPlayerIndex], node.table, remainingPlayers)) {
			RemoveMoveTake(cachedMoves);
			LeaveMovesForRunBabyRun(cachedMoves);
		}
		else if (playerFirstRank.ordinal() >= node.table.getLastRank().ordinal()) {

			// we have stronger card on the table
			
			// removing take move first
			RemoveMoveTake(cachedMoves);

			run_baby_run = false;
			for (int i = 1; i < node.players.length; i++) {
				int oppIndex = (currentPlayerIndex + i) % node.players.length;
				if (node.players[oppIndex].size() > 0) {
					ERank oppFirstRank = node.players[oppIndex].getFirstRank();
					if (playerFirstRank.ordinal() > oppFirstRank.ordinal()) {
						LeaveMovesForRunBabyRun(cachedMoves);
						run_baby_run = true;
						break;
					}
				}
			}

			// move without the highest card
			if (!run_baby_run) {
				int acesMovesCount = 0;
				for (int i = 0; i < cachedMoves.SIZE; i++) {
					if (cachedMoves.MOVES[i].move.getFirstRank() == ERank.Ace) {
						acesMovesCount++;
					}
				}
				// leaving moves to put with an Ace ONLY IF WE HAVE OTHERS !!!
				if (cachedMoves.SIZE > acesMovesCount && node.table.size() == 0) {
					RemoveMovesIncludingRank(cachedMoves, ERank.Ace);
				}
			}
		}
		else {
			// we take and we cannot start RUN BABY RUN
			int acesMovesCount = 0;
			for (int i = 0; i < cachedMoves.SIZE; i++) {
				if (cachedMoves.MOVES[i].move.getFirstRank() == ERank.Ace) {
					acesMovesCount++;
				}
			}
			// leaving moves to put with an Ace ONLY IF WE HAVE OTHERS !!!
			if (cachedMoves.SIZE > acesMovesCount && node.table.size() == 0) {
				RemoveMovesIncludingRank(cachedMoves, ERank.Ace);
			}
		}
	}

	/**
	 * Relies on the take move being the last entry, and needs a non-empty cache.
	 */
	private static void RemoveMoveTake(MovesCached cachedMoves) {
		if (cachedMoves.MOVES[cachedMoves.SIZE - 1].move.size() == 0) {
			cachedMoves.removeAt(cachedMoves.SIZE - 1);
		}
	}
	

	/**
	 * Scans from the end and stops at the first lower-ranked move, which works because moves were
	 * generated in ascending rank order.
	 */
	private static void RemoveMovesIncludingRank(MovesCached cachedMoves, ERank rank) {
		for (int i = cachedMoves.SIZE - 1; i >= 0; i--) {
			if (cachedMoves.MOVES[i].move.getFirstRank().ordinal() < rank.ordinal()) {
				break;
			}
			if (cachedMoves.MOVES[i].move.getFirstRank() == rank) {
				cachedMoves.removeAt(i);
			}
		}
	}

	/**
	 * Keeps only moves sharing the first move's rank, and drops every entry before the first
	 * longer move. For example, [9, 9 spade, four 9s, spade variants, 10, take] becomes [four 9s,
	 * spade variants]. Without a full rank, only the lowest-rank singles remain.
	 */
	private static void LeaveMovesForRunBabyRun(MovesCached cachedMoves) {
		for (int i = 0; i < cachedMoves.SIZE; ) {
			if (cachedMoves.MOVES[i].move.getFirstRank() == cachedMoves.MOVES[0].move.getFirstRank()) {
				if (cachedMoves.MOVES[i].move.size() > cachedMoves.MOVES[0].move.size()) {
					for (int k = 0; k < i; k++) {
						cachedMoves.removeAt(0);
						i--;
					}
				}
				i++;
			}
			else {
				for (int r = cachedMoves.SIZE; r > i; r--) {
					cachedMoves.removeAt(i);
				}
				break;
			}
		}
	}

	/**
	 * A single move returns 0 without drawing from the generator.
	 */
	public static int PickRandomMove(Random r, MovesCached cachedMoves) {
		
		int movesCount = cachedMoves.SIZE;

		if (movesCount == 0) {
			return -1;
		}
		
		if (movesCount == 1) {
			return 0;
		}

		return r.nextInt(movesCount);
	}

	public static boolean ShouldProjectReversingMove(ReversingSpadesPreference.EReversingSpades reversingSpades, int remainingPlayers) {
		boolean result = true;
		// ENABLED falls through to default, so with two or fewer players it yields false;
		// ENABLED_WITH_2PL is always true.
		switch (reversingSpades) {
		case ENABLED_WITH_2PL:
			break;
		case ENABLED:
			if (remainingPlayers > 2) {
				break;
			}
		default:
			result = false;
			break;
		}
		return result;
	}

	public static boolean IsClockwiseMove(boolean reversingSpadesEnabled, Deck24 table) {
		// The top card is read only when reversal is enabled.
		return !reversingSpadesEnabled || table.getSuit(table.size() - 1) != CardHelper.ESuit.Spade;
	}

	public static int GetNextPlayerIndex(int currentPlayerIndex, MctsNode node, boolean clockwise) {
		int otherPlayerIndex = -1;
		for (int i = 1; i <= 4; i++) {
            // Adding 4 keeps the value non-negative, so from seat 0 counter-clockwise i = 1 gives
            // 3. At i = 4 the loop reaches the current seat itself, so that seat is returned if it
            // is the only one holding cards.
            otherPlayerIndex = ((clockwise ? 1 : -1) * i + (currentPlayerIndex + 4)) % 4;
            if (node.players[otherPlayerIndex].size() > 0) {
				return otherPlayerIndex;
			}
		}
		return -1;
	}
	
	
	/**
	 * Walks ranks from Ace downward: every rank above the player's lowest held rank must be a full
	 * four, or false is returned. An empty hand gives false.
	 */
	private static boolean HasUnstoppableCards(Deck24 player, Deck24 table, int remainingPlayersCount) {
		boolean result = false;
		int cardsSize = player.size();


		if (cardsSize != 0) {
			ERank lowestRank = ERank.Ace;
			int lowestRankSize = -1;
			for (int i = ERank.Ace.ordinal(); i >= 0; i--) {
				lowestRank = ERank.values()[i];
				lowestRankSize = DeckHelper.GetRankCount(player, lowestRank);
				cardsSize -= lowestRankSize;
				if (lowestRankSize < 4 && cardsSize > 0) {
					return false;
				}
				else if (cardsSize == 0) {
					break;
				}
			}

			// A partial lowest rank fails when every card held by opponents belongs to that rank
			// and their count is at most the player's count or at most one per other player.
			if (lowestRankSize < 4) {
				int oppCardsCount = 24 - table.size() - player.size();
				int oppRankCount = 4 - DeckHelper.GetRankCount(table, lowestRank) - lowestRankSize;

				if (oppCardsCount == oppRankCount && (oppRankCount <= lowestRankSize || oppRankCount <= remainingPlayersCount - 1)) {
					return false;
				}

			}
			result = true;
		}

		return result;
	}
}
