package com.quadaren.pan.ai.algorithm;

import static com.quadaren.pan.helpers.CardHelper.GetCard;

import com.quadaren.pan.helpers.CardHelper.ERank;
import com.quadaren.pan.helpers.CardHelper.ESuit;
import com.quadaren.pan.helpers.DeckHelper;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.models.Deck24;

/**
 * Core algorithm analyzer. Holds the game heuristics used to pick the AI moves.
 */
public class AlgorithmAnalyzer {

	/**
	 * Finds the best move given the table and the player decks.
	 * 
	 * @param table - the cards on the table.
	 * @param decks - Deck24[], where index 0 is the player and indexes 1 to 3 are the opponents.
	 * @param humanIndex - index passed on to the 3/4 player analysis.
	 * 
	 * @return the best move, or null if no move was found.
	 */
	public static Deck24 FindBestMove(Deck24 table, Deck24[] decks, int humanIndex) {
		Deck24 bestMove = Deck24.acquire();
		
		// On failure the pooled deck goes back via release() and null is returned, so the debug
		// block below logs only found moves.
		if(!FindBestMove(table, decks, humanIndex, bestMove)) {
			bestMove.release();
			bestMove = null;
		}
		
		// Debug output.
		if (Tools.DEBUG && bestMove != null) {
			Tools.Log("ALGORITHM ************************ ALGORITHM FOR BEST MOVE ***********************");
			Tools.Log(String.format("ALGORITHM * TABLE:  %s", table.toString()));
			Tools.Log(String.format("ALGORITHM * PLAYER: %s", decks[0].toString()));
			Tools.Log(String.format("ALGORITHM * OPP1:   %s", decks[1].toString()));
			Tools.Log(String.format("ALGORITHM * OPP2:   %s", decks[2].toString()));
			Tools.Log(String.format("ALGORITHM * OPP3:   %s", decks[3].toString()));
			Tools.Log(String.format("ALGORITHM * MOVE:   %s", bestMove.toString()));
		}
		
		return bestMove;
	}
	
	
	/**
	 * Finds the best move given the table and the player decks.
	 * 
	 * @param table - the cards on the table.
	 * @param decks - Deck24[], where index 0 is the player and indexes 1 to 3 are the opponents.
	 * @param humanIndex - index passed on to the 3/4 player analysis.
	 * @param move - the move to build. Note: This will be cleared at the start of this method.
	 * Before using this value, validate that the return was true.
	 * 
	 * @return true if a move was found, false otherwise.
	 */
	public static boolean FindBestMove(Deck24 table, Deck24[] decks, int humanIndex, Deck24 move) {
		boolean bRet = false;

		AlgorithmSet aSet = new AlgorithmSet();
		aSet.move = Deck24.acquire();

		aSet.table = table;
		aSet.player = new Deck24Extended().add(decks[0]);
		aSet.opponents = new Deck24Extended[3];
		aSet.opponents[0] = Deck24Extended.newInstance().add(decks[1]);
		
		aSet.opponents[1] = Deck24Extended.newInstance().add(decks[2]);
		
		aSet.opponents[2] = Deck24Extended.newInstance().add(decks[3]);
	
		// The move is cleared only after the copies are built. Whatever the outcome, the caller
		// never sees stale cards in it.
		move.clear();
		
		// Determine what kind of algorithm they will require.
		
		int playerCount = 0;
		
		for(int i = 0; i < aSet.opponents.length; i++) {
			if(aSet.opponents[i].size() > 0) {
				playerCount++;
			}
		}
		
		// The count covers only opponents with cards. If every opponent hand is empty the count is
		// 1, no case matches, and false is returned with the move left empty.
		playerCount++; // Always add the extra one for the player itself.
		switch(playerCount) {
		case 2:
			bRet = AlgorithmAnalyzer2Players.FindBestMove(aSet, move);
			break;
		case 4:
		case 3:
			bRet = AlgorithmAnalyzer34Players.FindBestMove(aSet, humanIndex, move);
			break;
		}
		aSet.move.release();
		return bRet;
	}
	
	/**
	 * Gets the move that runs away: the lowest rank in the hand that is higher or equal to the
	 * top of the table.
	 * 
	 * @param table - the current table.
	 * @param cards - a player's hand
	 * @param move - the move returned.
	 * @param allowFullDeck - whether all cards of the rank may be played at once.
	 * 
	 * @return true if the move found, false if no move found.
	 */
	public static boolean GetMoveRunAway(		Deck24 table, 
												Deck24 cards, 
												Deck24 move,
												boolean allowFullDeck) {
		
		boolean bRet = false;
		ERank rank;
		
		move.clear();
		
		int index = -1;
		
		rank = table.getLastRank();
		
		index = DeckHelper.GetFirstIndexRankHigherOrEqual(cards, rank);
		
		if(index >= 0) {
			bRet = true;
			
			// The index points at the lowest rank that is at least the table top. The whole of
			// that rank is put when allowFullDeck is set; otherwise only one card is put.
			PutMaxOfRank(cards, cards.getRank(index), move, allowFullDeck);
		} 
		return bRet;
	}
	
	/**
	 * Gets the move that takes from the table. If the table has more than 1 card the move is
	 * empty (take from the table), otherwise it tries to run away.
	 * 
	 * @param table - the table deck.
	 * @param cards - a player's hand.
	 * @param move - the move returned.
	 * 
	 * @return true if a move was found (an empty move means taking from the table),
	 * false if no move found.
	 */
	public static boolean GetMoveTakeFromTable(	Deck24 table, 
												Deck24 cards, 
												Deck24 move) {
		
		boolean bRet = true;
		
		move.clear();
		
		
		// With two or more cards on the table, an empty move means taking. With one card or none,
		// taking is not offered, and false comes back only when running away also fails.
		if(table.size() > 1) {
			
			// Take from the table: empty move.
			
			move.clear();
			
		} else {
			// Try to run away, if not possible then return false.
			      
			bRet = GetMoveRunAway(table, cards, move, true);
			
		}
		
		return bRet;
	}
	

	
	/**
	 * Gets the move that blocks the next opponent, if possible.
	 * 
	 * @param aSet - the algorithm set.
	 * @param nextOppIndex - the next opponent index.
	 * @param move - the move found.
	 * 
	 * @return true if a move was found, false otherwise.
	 */
	public static boolean GetMoveBlockOpponentIfPossible(	AlgorithmSet aSet,
															int nextOppIndex,
															Deck24 move) {
		boolean bRet = false;
		int index = -1;
		int indexO = -1;
		int indexT = -1;
		ERank rankTemp;
		ERank tableTopRank;
		
		move.clear();
		
		if(aSet.player.getLastRank().ordinal() <= aSet.opponents[nextOppIndex].getFirstRank().ordinal()) {

			// Our highest card cannot beat the opponent's lowest one: just run away.
			
			bRet = GetMoveRunAway(aSet.table, aSet.player, move, true);
				
		} else {
		
	
			tableTopRank = aSet.table.getLastRank();
		
			indexT = DeckHelper.GetFirstIndexRankHigherOrEqual(aSet.player, tableTopRank);
			rankTemp = aSet.opponents[nextOppIndex].getFirstRank();
			indexO = DeckHelper.GetFirstIndexRankHigher(aSet.player, rankTemp);
		
			
			// Index of the card to block with, or -1 if none.
			
			index = -1;
			// In this branch the player's highest rank beats the opponent's lowest, so indexO is
			// never -1. The index stays -1 only when nothing reaches the table top. Otherwise it
			// is the later of the two positions, a card that both covers the table and beats the
			// opponent's lowest.
			if(indexT  >= 0) {
				index = indexO;
				if (indexT > indexO) {
					index = indexT;
				}
			}
			
			if(index < 0 && aSet.player.getLastRank().ordinal() >= tableTopRank.ordinal()){ 
				// No blocking card: play the highest card.
				move.add(aSet.player.getLastCard());
				bRet = true;
				
			} else if (index >= 0) {

				if(aSet.opponents[nextOppIndex].movesMinPutsCount <= 3) {
					// The opponent is close to finishing: block now.
				
					rankTemp = aSet.player.getRank(index);
					
					// Against a single remaining card, ranks up to Jack are thrown as a whole
					// rank. From Queen up, one card is played and the rest are kept.
					if(aSet.opponents[nextOppIndex].size() == 1) {
					
						if(rankTemp.ordinal() <= ERank.Jack.ordinal()) {
						
							PutMaxOfRank(aSet.player, aSet.player.getRank(index), move, true);
							
						} else {
							move.add(aSet.player.get(index));
						}
					} else {
						
						PutMaxOfRank(aSet.player, aSet.player.getRank(index), move, true);
					
					}
			
					bRet = true;
					
				} else {
					// Simulate taking from the table to see how the opponent's hand develops.
					
					Deck24 moveTemp = Deck24.newInstance();
					 
					GetMoveTakeFromTable(aSet.table, aSet.player, moveTemp);
					
					// Passing -1 makes every opponent with cards run away in the simulation.
					AlgorithmSet setTemp = GetSimulatedSet(aSet, moveTemp, -1, Deck24.newInstance());
					
					if(!HasUnstoppableCards(aSet.opponents[nextOppIndex]) 
							&& !HasUnstoppableCards(setTemp.opponents[nextOppIndex])) {
						
						int acesCount = aSet.opponents[nextOppIndex].getRankCount(ERank.Ace);			
						
						int movesCount = aSet.opponents[nextOppIndex].movesMinPutsCount;
						
						// A full rank of aces is thrown in one move, so it removes one move. Loose
						// aces remove one move each. Example: 5 moves with 2 loose aces gives 3,
						// so 2 >= 3 fails. With 4 aces, 5 - 1 = 4 and 4 >= 4 holds.
						if(DeckHelper.HasFullRank(aSet.opponents[nextOppIndex], ERank.Ace)) {
							movesCount--;
						} else {
							movesCount -= acesCount;
						}
						
						if(acesCount >= movesCount) {
							
							// Can we run away with a full rank?
							
							for(ERank rankTemp2 : ERank.values()) {
								// Scans ranks from the blocking rank up to King, skipping UNKNOWN
								// and Ace. The first full rank found is thrown.
								if(rankTemp2 != ERank.UNKNOWN && rankTemp2.ordinal() >= aSet.player.getRank(index).ordinal() 
										&& rankTemp2.ordinal() <= ERank.King.ordinal()
										&& DeckHelper.HasFullRank(aSet.player, rankTemp2)) {
									PutMaxOfRank(aSet.player, rankTemp2, move, true);
									return true;
								}
							} 
							
						}
						
						// Try to throw a full rank to block and keep the last card.
						if(aSet.player.getRank(index).ordinal() < aSet.player.getLastRank().ordinal() 
								&& DeckHelper.HasFullRank(aSet.player, aSet.player.getRank(index))) {
							
							PutMaxOfRank(aSet.player, aSet.player.getRank(index), move, true);
							
							bRet = true;
							
						} else {
							
							boolean willCollectToFullRank = false; 
							
							Deck24 tempOpp2 = Deck24.acquire().add(aSet.opponents[nextOppIndex]);
							
							// With two table cards only the top one is added. With more, the top
							// two are added only when they share a rank. The check is whether that
							// completes the top rank in the opponent's hand.
							if(aSet.table.size() > 1) {
								
								if(aSet.table.size() > 2) {
							
									// See if the opponent will gain a full rank from the table.
									ERank rank1, rank2;

									rank1 = aSet.table.getRank(aSet.table.size() - 1);
									rank2 = aSet.table.getRank(aSet.table.size() - 2);
									if (rank1 == rank2) {
										tempOpp2.add(aSet.table.get(aSet.table.size() - 1));
										tempOpp2.add(aSet.table.get(aSet.table.size() - 2));										
										tempOpp2.sort();
										
										willCollectToFullRank = DeckHelper.HasFullRank(tempOpp2, aSet.table.getLastRank());
									}
								} else {
									tempOpp2.add(aSet.table.get(aSet.table.size() - 1));
									willCollectToFullRank = DeckHelper.HasFullRank(tempOpp2, aSet.table.getLastRank());
									
								}
								
							}
							tempOpp2.release();
							
							// If the blocking card is the player's single and highest card, and
							// the opponent would complete a full rank, the player takes from the
							// table (empty move).
							if(DeckHelper.GetRankCount(aSet.player, aSet.player.getRank(index)) == 1 
									&& aSet.player.getLastRank() == aSet.player.getRank(index)
									&& willCollectToFullRank) {
								move.clear();
								bRet = true;
							} else {
								if (aSet.player.getRank(index).ordinal() < ERank.Queen.ordinal() 
										&& DeckHelper.GetRankCount(aSet.opponents[nextOppIndex], aSet.player.getRank(index)) == 3) {
									
									// The opponent holds three of this rank: block with the next higher rank.
									int higherRankIndex = DeckHelper.GetFirstIndexRankHigher(aSet.player, aSet.player.getRank(index));
									if (higherRankIndex >= 0) {
										move.add(aSet.player.get(higherRankIndex));
										return true;
									}
								}
								// Else return this card:
								move.add(aSet.player.get(index));
								bRet = true;
							}
							
							
						}
						
					} else {
					
						// Try to run away with a full rank if possible, otherwise block.
						
						int blockIndex = DeckHelper.GetFirstIndexRankHigher(aSet.player, aSet.opponents[nextOppIndex].getFirstRank());
						
						Deck24Extended oppTemp = Deck24Extended.newInstance().add(aSet.opponents[nextOppIndex]);
						
						AlgorithmSet.SetAboveAndBelowCounts(oppTemp, aSet.player.getRank(blockIndex));
						
						if(DeckHelper.HasFullRank(aSet.player, aSet.player.getRank(index))) {
							
							if (oppTemp.belowTableMovesCount  <= 1) {
								
								PutMaxOfRank(aSet.player, aSet.player.getRank(index), move, true);
								
								
							} else {
							
								move.add(aSet.player.get(index));
								
							}
						} else {
						
							// With an ace on top, play the highest non-ace card from the block index up.
							if(aSet.player.getLastRank() == ERank.Ace) {
								
								// Walks down from the highest card to the blocking index and plays
								// the first non-ace. If all of those are aces, the highest card is
								// played below.
								for(int i = aSet.player.size() - 1; i >= index; i--) {
									if(aSet.player.getRank(i) != ERank.Ace) {
										move.add(aSet.player.get(i));
										return true;
									}
								}
							}
							
							move.add(aSet.player.getLastCard());
						}
					
						bRet = true;
					}
				}
				
			} else {
					bRet = false;
				}
		}
		return bRet;
	}
	
	/**
	 * Gets the first rank for which the moves above the table are at most one more than
	 * the moves below it.
	 * 
	 * @param cards - the cards to check
	 * 
	 * @return the rank found, or ERank.UNKNOWN if none.
	 */
	public static ERank GetRankThatSplitsAboveBelowTable(Deck24Extended cards) {
		
		ERank splitRank = ERank.UNKNOWN;
		
		for(ERank rank : ERank.values()) {
			if(rank != ERank.UNKNOWN) {
				AlgorithmSet.SetAboveAndBelowCounts(cards, rank);
				// Returns the first rank in enum order where moves above are at most one more than
				// moves below. Example: above 3, below 2 matches. This call overwrites the counts
				// stored on the cards.
				if(cards.aboveTableMovesCount <= cards.belowTableMovesCount + 1) {
					splitRank = rank;
					return splitRank;
				}
			}
		}
		
		return splitRank;
	}
	
	/**
	 * Puts the max cards of a given rank on the move.
	 * 
	 * @param cards
	 * @param rank
	 * @param move
	 * @param allowFullDeck - whether all cards of the rank may be put.
	 */
	public static void PutMaxOfRank(Deck24 cards, ERank rank, Deck24 move, boolean allowFullDeck) {
		// Any earlier content of the move is discarded.
		move.clear();

		int counter;
		
		int index = DeckHelper.GetFirstIndexRank(cards, rank);
		if(index >= 0) {
			if(allowFullDeck) {
				counter = DeckHelper.GetRankCount(cards, rank);
			} else {
				counter = 1;
			}
			
			// The 9 rank is complete with three suits.
			if (counter == 3 && rank == ERank.L9) {
				move.add(GetCard(rank, ESuit.Diamond));
				move.add(GetCard(rank, ESuit.Spade));
				move.add(GetCard(rank, ESuit.Club));
			} else if (counter == 4 && rank != ERank.L9) {
				move.add(GetCard(rank, ESuit.Heart));
				move.add(GetCard(rank, ESuit.Diamond));
				move.add(GetCard(rank, ESuit.Spade));
				move.add(GetCard(rank, ESuit.Club));
				
			} else {
				// When more than one card of the rank is held but not the full set, the second
				// card of that rank is put instead of the first.
				if(counter > 1 && cards.getRank(index) == rank) {
					index += 1;
				}
				move.add(cards.get(index));
			}
		}
	}
	
	/**
	 * Determines if the player has the possibility of having an unstoppable deck. 
	 * 
	 * @param cards
	 * 
	 * @return true if there is an unstoppable combination
	 */
	public static boolean HasUnstoppableCards(Deck24Extended cards) {
		boolean bRet = false;
		
		boolean bBetweenL9A = true;
		boolean expected = false;
		
		// From the highest rank down, only full ranks may precede a single partial rank.
		
		for(int i = cards.rankCounts.length - 1; i >= 0; i--) {
			if(expected) {
				if(cards.rankCounts[i] > 0) {
					bBetweenL9A = false;
					break;
				}
			} else if (cards.rankCounts[i] < 4) {
				expected = true;
			}
		}
		
		if (bBetweenL9A) {
			
			bRet = true;
			
		} else {

			int countA, countK, countQ;
			
			countA = cards.getRankCount(ERank.Ace);
			countK = cards.getRankCount(ERank.King);
			countQ = cards.getRankCount(ERank.Queen);
			
			// A full rank of kings or queens is thrown in one move, so it counts as one.
			if(countK == 4) {
				countK = 1;
			}
			
			if(countQ == 4) {
				countQ = 1;
			}
			
			
			// Each king and queen move must be coverable by an ace, with no cards below Queen.
			if(countA >= countK + countQ && DeckHelper.MovesBelow(cards, ERank.Queen) == 0) {
				
				// Queens pass only when kings are also held.
				if(countQ == 0 || (countQ > 0 && countK > 0)) {
					bRet = true;
				}
			}
		}
		return(bRet);
	}
	
	/**
	 * Gets a simulated result for the given players moves.
	 * 
	 * @param aSet - the algorithm set with the current cards.
	 * @param playerMove - the player move.
	 * @param nextOppIndex - the next opponent, if -1, then every opponent runs away.
	 * @param opponentMove - the move of the opponent.
	 * 
	 * @return a new algorithm set that is the result of applying the moves.
	 */
	public static AlgorithmSet GetSimulatedSet(	AlgorithmSet aSet, 
												Deck24 playerMove, 
												int nextOppIndex,
												Deck24 opponentMove){
		AlgorithmSet simulatedSet = new AlgorithmSet();

		simulatedSet.move = null;
		
		// Every deck is copied, so the caller's set is left unchanged.
		simulatedSet.table = Deck24.newInstance().add(aSet.table);
		simulatedSet.player = Deck24Extended.newInstance().add(aSet.player);
		simulatedSet.opponents = new Deck24Extended[aSet.opponents.length];
		
		for(int i = 0; i < aSet.opponents.length; i++) {
			simulatedSet.opponents[i] = Deck24Extended.newInstance().add(aSet.opponents[i]);
		}
		
		// Apply player move
		
		ApplyMove(simulatedSet.table, simulatedSet.player, playerMove);
		
		// Now apply Opponents moves, all which are assumed to be runaway except the nextOppIndex.
		
		Deck24 moveTemp = Deck24.newInstance();
		
		// Opponents act in index order after the player, and empty hands are skipped.
		for(int i = 0; i < simulatedSet.opponents.length; i++) {
			if(simulatedSet.opponents[i].size() > 0) {
				if(i == nextOppIndex) {
					ApplyMove(simulatedSet.table, simulatedSet.opponents[i], opponentMove);
				} else {
					GetMoveRunAway(simulatedSet.table, simulatedSet.opponents[i], moveTemp, true);
					ApplyMove(simulatedSet.table, simulatedSet.opponents[i], moveTemp);
				}
			}
		}

		simulatedSet.evaluateSet();
		
		return simulatedSet;
	}
	
	/**
	 * Applies a given move to the table and the player deck.
	 * 
	 * @param table
	 * @param cards
	 * @param move
	 */
	public static void ApplyMove(Deck24 table, Deck24 cards, Deck24 move) {
		int index;
		
		if(move.size() > 0) {
			// Each card of the move must be in the hand, since indexOf drives the removal.
			table.add(move);
		
			for(int i = 0; i < move.size(); i++) {
				index = cards.indexOf(move.get(i));
				cards.removeAt(index);
			}
		} else {
			// An empty move takes up to the three highest table cards and sorts them into the
			// hand.
			Deck24 lastThree = Deck24.newInstance();
			
			// get highest 3 or less.
			DeckHelper.GetHighestThree(table, lastThree);
			cards.add(lastThree).sort();
	
			// remove highest 3 or less:
			
			DeckHelper.RemoveHighestThree(table);
			
		}
	}
	
	/**
	 * Gets the next opponent index.
	 * 
	 * @param opponents
	 * 
	 * @return the index of the first opponent with cards, or -1 if none.
	 */
	public static int GetNextOpponentIndex(Deck24Extended[] opponents) {
		int retVal = -1;
		// Returns the lowest index with cards, not the next in turn order.
		for(int i = 0; i < opponents.length; i++) {
			if(opponents[i].size() > 0) {
				retVal = i;
				break;
			}
		}
		
		return retVal;
	}
}
