/*
 * Extends Deck24 with per-hand counters that AlgorithmSet fills and the move analysis reads. The
 * overrides of clear, add, removeAt, replace and sort only narrow the return type, so chained
 * calls such as add(...).sort() keep a Deck24Extended; insert still returns Deck24.
 */
package com.quadaren.pan.ai.algorithm;

import com.quadaren.pan.helpers.CardHelper;
import com.quadaren.pan.helpers.CardHelper.ERank;
import com.quadaren.pan.models.Deck24;

public class Deck24Extended extends Deck24 {
	public int aboveTableCardsCount = 0;
	public int belowTableCardsCount = 0;
	public int aboveTableMovesCount = 0;
	public int belowTableMovesCount = 0;
	public int takesCount=0;
	/**
	 * One slot per rank with UNKNOWN left out, indexed by GetIndex(rank)-1.
	 */
	public int[] rankCounts = new int[ERank.values().length-1];
	/**
	 * These -1 defaults mean evaluateSet's simulation has not reached that event; once set, they
	 * hold the turn number from projectionMovesCount.
	 */
	public int movesCountUntilBehind = -1;
	public int movesCountUntilZeroCards = -1;
	public int movesCountUntilFirstTake = -1;
	public int movesMinPutsCount = 0;
	public int fullTopRanksCount = 0;
	public ERank firstRankBehind = ERank.UNKNOWN;
	public int projectionMovesCount = 0;
	
	public static Deck24Extended newInstance() {
		return new Deck24Extended();
	}

	/* (non-Javadoc)
	 * @see com.quadaren.pan.models.Deck24#clear()
	 */
	@Override
	public Deck24Extended clear() {
		return (Deck24Extended) super.clear();
	}

	/* (non-Javadoc)
	 * @see com.quadaren.pan.models.Deck24#add(byte)
	 */
	@Override
	public Deck24Extended add(byte card) {
		return (Deck24Extended) super.add(card);
	}

	/* (non-Javadoc)
	 * @see com.quadaren.pan.models.Deck24#insert(int, byte)
	 */
	@Override
	public Deck24 insert(int index, byte card) {
		return super.insert(index, card);
	}

	/* (non-Javadoc)
	 * @see com.quadaren.pan.models.Deck24#removeAt(int)
	 */
	@Override
	public Deck24Extended removeAt(int index) {
		return (Deck24Extended) super.removeAt(index);
	}

	/* (non-Javadoc)
	 * @see com.quadaren.pan.models.Deck24#add(com.quadaren.pan.models.Deck24)
	 */
	@Override
	public Deck24Extended add(Deck24 cards) {
		return (Deck24Extended) super.add(cards);
	}

	/* (non-Javadoc)
	 * @see com.quadaren.pan.models.Deck24#replace(com.quadaren.pan.models.Deck24)
	 */
	@Override
	public Deck24Extended replace(Deck24 cards) {
		return (Deck24Extended) super.replace(cards);
	}

	/* (non-Javadoc)
	 * @see com.quadaren.pan.models.Deck24#sort()
	 */
	@Override
	public Deck24Extended sort() {
		return (Deck24Extended) super.sort();
	}

	/**
	 * Returns what SetRanksCount stored, which is zero for every rank until it has run.
	 */
	public int getRankCount(ERank rank) {
		return rankCounts[CardHelper.GetIndex(rank) - 1];
	}
}
