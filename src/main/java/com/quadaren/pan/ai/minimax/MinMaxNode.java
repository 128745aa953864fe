/*
 * Holds one minimax position: table, own hand, opponents' hands and the move that led there.
 * getStrength scores the hand as a per-mille share of the strength summed over all hands that
 * still hold cards. getHumanNode rebuilds the same position from one opponent's seat.
 */
package com.quadaren.pan.ai.minimax;

import com.quadaren.pan.helpers.CardHelper;
import com.quadaren.pan.helpers.CardHelper.ERank;
import com.quadaren.pan.helpers.DeckHelper;
import com.quadaren.pan.models.Deck24;

public class MinMaxNode {

	public boolean[] humanIndicators;	// true if human
	public Deck24[] opponents;
	public Deck24 table;
	public Deck24 player;

	public Deck24 move;
	
	/**
	 * A single static node shared by every instance, so each getHumanNode call overwrites the
	 * result of the previous one.
	 */
	protected static final MinMaxNode _strengthNode = newInstance();

	public static MinMaxNode newInstance() {
		return new MinMaxNode();
	}

	@Override
	public String toString () {
		return move == null ? "" : move.toString();
	}


	public int getStrength(float progress) {

		float aceStrength = getCardStrength(ERank.Ace);
		// Equals 1024 × (3 − progress): 3072 at progress 0 and 2048 at progress 1. It is used only
		// when the hand is empty.
		int maxStrength = (int)(2 * aceStrength + (1.0f - progress) * aceStrength);

		return getStrengthShare(maxStrength);
	}

	/**
	 * Each hand takes the simulated table pickups and has its strength divided by the total, which
	 * includes the player, so the result stays within 0 to 1000. Pooled decks are released before
	 * returning.
	 */
	public int getStrengthShare(int maxStrength) {
		// if we have no cards we get the max strength
		if (player.size() == 0) {
			return maxStrength;
		}

		// if the opponents have no cards the strength is 0
		int oppsCardsSum = 0;
		for (Deck24 opp : opponents) {
			oppsCardsSum += opp.size();
		}
		if (oppsCardsSum == 0) {
			return 0;
		}

		float totalStrength = 0.0f;

		// Calc player strength
		Deck24 t = Deck24.acquire();
		Deck24 c = Deck24.acquire();
		Deck24 lastThree = Deck24.acquire();

		t.clear().add(table);
		c.clear().add(player);
		float minTakesMovesCount = DeckHelper.GetMinTakeMovesCount(t, CardHelper.GetRank(c.get(0)));
		takeNumberOfTimes((int)minTakesMovesCount, lastThree, t, c);
		int totalMoves = DeckHelper.MovesAboveOrEqual(c, ERank.L9);
		// The value comes from the original hand, while the move count uses the copy extended by
		// the simulated takes.
		float playerStrength = getSubStrength(getCardsValue(player), minTakesMovesCount, totalMoves);
		totalStrength = playerStrength;


		for (int o = 0; o < opponents.length; o++) {
			if (opponents[o].size() == 0) {
				continue;
			}
			// the same calculation for every opponent

			t.clear().add(table);
			c.clear().add(opponents[o]);
			minTakesMovesCount = DeckHelper.GetMinTakeMovesCount(t, CardHelper.GetRank(c.get(0)));
			takeNumberOfTimes((int)minTakesMovesCount, lastThree, t, c);
			totalMoves = DeckHelper.MovesAboveOrEqual(c, ERank.L9);
			float oppStrength = getSubStrength(getCardsValue(opponents[o]), minTakesMovesCount, totalMoves);
			totalStrength += oppStrength;
		}

		t.release();
		c.release();
		lastThree.release();

		return (int)(playerStrength / totalStrength * 1000);
	}

	public void takeNumberOfTimes(int minTakesMovesCount, Deck24 lastThree, Deck24 t, Deck24 c) {
		// move the highest three table cards to the player for each take
		for (int i = 0; i < minTakesMovesCount; i++) {
			lastThree.clear();
			DeckHelper.GetHighestThree(t, lastThree);
			c.add(lastThree);
			DeckHelper.RemoveHighestThree(t);
		}
	}

	public float getSubStrength(float cardsValue, float minTakeMovesCount, float totalPutMovesCount) {
		float factor = 100f;
		return cardsValue * factor / (totalPutMovesCount + minTakeMovesCount);
	}

	/**
	 * Averages rank strengths, counting a full rank once. For four Nines and one Ace: (1 + 1024) /
	 * 2 = 512 after int division.
	 */
	public int getCardsValue(Deck24 cards) {
		int count = 0;
		int cardsCount = 0;
		for (CardHelper.ERank rank : CardHelper.ERank.values()) {
			if (rank != CardHelper.ERank.UNKNOWN) {
				int rankCount = DeckHelper.GetRankCount(cards, rank);
				if (rankCount > 0) {
					float rankStrength = getCardStrength(rank);
					int multiplier = rankCount;

					if (DeckHelper.HasFullRank(cards, rank)) {
						multiplier = 1;
					}

					cardsCount += multiplier;
					count += multiplier * rankStrength;
				}
			}
		}

		if (cardsCount != 0) {
			count /= cardsCount;
		}

		return count;
	}

	/**
	 * Each rank is four times stronger than the one below; UNKNOWN scores 0.
	 */
	public float getCardStrength(CardHelper.ERank cardRank) {
		float sumRank = 0;
		
		switch (cardRank) {
		case Ace: sumRank = 1024; break;
		case King: sumRank = 256; break;
		case Queen: sumRank = 64; break;
		case Jack: sumRank = 16; break;
		case L10: sumRank = 4; break;
		case L9: sumRank = 1; break;
		}

		return sumRank;
	}


	public MinMaxNode getHumanNode(int humanIndex) {
		_strengthNode.opponents = null;

		// On an invalid or empty seat, returns the node with opponents set to null and table and
		// player left from the last call.
		if (humanIndex < 0 || humanIndex >= opponents.length || opponents[humanIndex].size() == 0) {
			return _strengthNode;
		}

		int indexTemp = -1;
		_strengthNode.table = table;
		_strengthNode.player = opponents[humanIndex];
		_strengthNode.opponents = new Deck24[opponents.length];

		for (int i = 0; i < opponents.length; i++) {
			// Lists the seats after the human, with this node's player placed where the index
			// wraps. For three opponents and human 1, that gives opponents[2], player, then
			// opponents[0].
			indexTemp = humanIndex + 1 + i;

			if (indexTemp == opponents.length) {
				_strengthNode.opponents[i] = player;
			}
			else {
				if (indexTemp > opponents.length) {
					indexTemp = (indexTemp - 1) % opponents.length;
				}

				_strengthNode.opponents[i] = opponents[indexTemp % opponents.length];
			}
		}



		return _strengthNode;
	}
}
