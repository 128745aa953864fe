/*
 * Holds one analysed position (table, this player's hand, opponents' hands) and fills each hand's
 * Deck24Extended counters from it. evaluateSet rejects an empty hand or table, copies every deck
 * into pooled temporaries and counts the players with cards. It then records each hand's split
 * around the table top and its full top ranks, and plays a simulated round-robin on the copies
 * until a stop condition holds. The real decks keep their cards; only their counter fields change.
 */
package com.quadaren.pan.ai.algorithm;

import com.quadaren.pan.helpers.CardHelper;
import com.quadaren.pan.helpers.CardHelper.ERank;
import com.quadaren.pan.helpers.DeckHelper;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.models.Deck24;

public class AlgorithmSet {
	/**
	 * This player plus each opponent holding cards, set by evaluateSet.
	 */
	public int playersCount = 0;
	public int iterations = 0;
	/**
	 * Rebuilt after every simulated turn: hands that went out, and hands that have taken at least
	 * once.
	 */
	public int sumZeroCards = 0;
	public int sumTakingMove = 0;
	
	public Deck24 move;
	public Deck24 table;
	public Deck24Extended player;
	public Deck24Extended[] opponents;
	
	public void evaluateSet() {
		if( player.size() == 0 ) {
			Tools.LogAndThrowIllegalArgument("Player's cards cannot be empty");
		}
		if( table.size() == 0 ) {
			Tools.LogAndThrowIllegalArgument("Table's cards cannot be empty");
		}
		
		final Deck24 tableTemp = Deck24.acquire().add(table);
		final Deck24 playerTemp = Deck24.acquire().add(player);
		final Deck24[] opponentsTemp = new Deck24[opponents.length];
		for(int i=0; i<opponents.length; ++i) { opponentsTemp[i] = Deck24.acquire().add(opponents[i]); }
		final Deck24 lastThree = Deck24.acquire();

		playersCount = 1;
		for(int i=0; i<opponentsTemp.length; ++i) {
			if( opponentsTemp[i].size() > 0 ) {
				++playersCount;
			}
		}
		final ERank tableTopRank = table.getLastRank();
		SetAboveAndBelowCounts(player, tableTopRank);
		player.movesMinPutsCount = DeckHelper.MovesAboveOrEqual(player, ERank.L9);
		SetRanksCount(player);
		for(int i=0; i<opponents.length; ++i) { 
			SetAboveAndBelowCounts(opponents[i], tableTopRank);
			opponents[i].movesMinPutsCount = DeckHelper.MovesAboveOrEqual(opponents[i], ERank.L9);
			SetRanksCount(opponents[i]);
		}
		
		iterations = 0;
		// Unbounded turn loop. i cycles 0..opponents.length, where 0 is this player and i means
		// opponents[i-1]; it ends only through the break below.
		for(int i=0; ; ++i) {
			i %= opponentsTemp.length+1;
			int playerInd = i != 0 ? i-1 : i;
			final Deck24Extended cards = i == 0 ? player : opponents[playerInd];
			final Deck24 cardsTemp = i == 0 ? playerTemp : opponentsTemp[playerInd];
			
			if( cardsTemp.size() > 0 ) {
				++iterations;
				++cards.projectionMovesCount;
				final ERank rankTable = tableTemp.getLastRank();
				boolean take = true; 
				for(int i2=0; i2<cardsTemp.size(); ++i2) {
					final ERank rank = CardHelper.GetRank(cardsTemp.get(i2));
					
					// The first time this hand's first card is under the table top, its rank and
					// the current turn number are recorded.
					if( i2 == 0 ) {
						if( cards.firstRankBehind == ERank.UNKNOWN
							&& rank.ordinal() < rankTable.ordinal() )
						{
							cards.firstRankBehind = rank;
							cards.movesCountUntilBehind = cards.projectionMovesCount; 
						}
					}
					if( rank.ordinal() < rankTable.ordinal() ) {
						continue;
					}
					// A hand holding a full rank puts the whole rank at once, anything else one
					// card; e.g. hand Jack plus four Kings on a Queen skips the Jack and moves all
					// four Kings.
					int rankCount = DeckHelper.GetRankCount(cardsTemp, rank);
					if( !DeckHelper.HasFullRank(cardsTemp, rank) ) {
						rankCount = 1;
					}
							
					// Copying from i2 up, then removing at i2 repeatedly, relies on that rank's
					// cards sitting together from i2.
					for(int r=0; r<rankCount; ++r) {
						tableTemp.add(cardsTemp.get(i2 + r));
					}
					for(int r=0; r<rankCount; ++r) {
						cardsTemp.removeAt(i2);
					}
					if( cardsTemp.size() == 0 ) {
						cards.movesCountUntilZeroCards = cards.projectionMovesCount;
					}
					take = false;
					break;
				}
				// No card reached the table top: the hand picks up the table's highest three and
				// re-sorts, and the first such turn is recorded.
				if( take ) {
					lastThree.clear();
					DeckHelper.GetHighestThree(tableTemp, lastThree);
					cardsTemp.add(lastThree).sort();
					DeckHelper.RemoveHighestThree(tableTemp);
					if( cards.movesCountUntilFirstTake == -1 ) {
						cards.movesCountUntilFirstTake = cards.projectionMovesCount;
					}
					cards.takesCount++;
				}
			}
			int sumOff = 0;
			sumZeroCards = 0;
			sumTakingMove = 0;
			for(int s=-1; s<opponents.length; ++s) {
				final Deck24Extended opp = s == -1 ? player : opponents[s];
				if( opp.movesCountUntilZeroCards >= 0 ) {
					++sumZeroCards;
				}
				if( opp.movesCountUntilFirstTake >= 0 ) {
					++sumTakingMove;
				}				
				if( opp.movesCountUntilFirstTake >= 0 || opp.movesCountUntilZeroCards >= 0 ) {
					++sumOff;
				}
			}
			// Stop once this player is out, all but one player are out, or the hands that went out
			// or took reach playersCount.
			if( player.movesCountUntilZeroCards >= 0 
					|| sumZeroCards >= playersCount - 1
					|| sumOff >= playersCount )
			{
				break;
			}
		}
		tableTemp.release();
		playerTemp.release();
		for(int i=0; i<opponentsTemp.length; ++i) { opponentsTemp[i].release(); }
		lastThree.release();
	}

	/**
	 * Splits cards around rank, with ranks at or above it going to the above counts and a full
	 * rank counting as one move. For example, four Kings against a Queen add 4 cards and 1 move
	 * above.
	 */
	public static void SetAboveAndBelowCounts(Deck24Extended cards, ERank rank) {
		cards.aboveTableCardsCount = cards.belowTableCardsCount = 0;
		cards.aboveTableMovesCount = cards.belowTableMovesCount = 0;
		for(ERank rankTemp : ERank.values()) {
			if( rankTemp != ERank.UNKNOWN ) {
				int cardsCount = DeckHelper.GetRankCount(cards, rankTemp);
				int movesCount = cardsCount;
				if( DeckHelper.HasFullRank(cards, rankTemp) ) {
					movesCount = 1;
				}
				if( rankTemp.ordinal() >= rank.ordinal() ) {
					cards.aboveTableCardsCount += cardsCount;
					cards.aboveTableMovesCount += movesCount;
				} else {
					cards.belowTableCardsCount += cardsCount;
					cards.belowTableMovesCount += movesCount;
				}
			}
		}
	}

	/**
	 * Refills rankCounts at GetIndex(rank)-1. Then it adds to fullTopRanksCount the run of full
	 * ranks counted down from the top index, stopping at the first rank that is not full; e.g.
	 * full top two ranks and two of the third add 2.
	 */
	public static void SetRanksCount(Deck24Extended cards) {
		for(int i=0; i<cards.rankCounts.length; ++i) {
			cards.rankCounts[i] = 0;
		}
		for(ERank rank : ERank.values()) {
			if( rank != ERank.UNKNOWN ) {
				cards.rankCounts[CardHelper.GetIndex(rank)-1] = DeckHelper.GetRankCount(cards, rank);
			}
		}
		// a full lowest rank has three cards, every other full rank four
		for(int i=cards.rankCounts.length-1; 
				i >= 0 && 
					(i == 0 && cards.rankCounts[i] == 3
								|| i != 0 && cards.rankCounts[i] == 4); --i)
		{
			++cards.fullTopRanksCount;
		}
	}
}
