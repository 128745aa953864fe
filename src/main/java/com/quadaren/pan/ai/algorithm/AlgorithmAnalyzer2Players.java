/*
 * Chooses one move for the AI player against a single opponent, filling a caller-supplied Deck24
 * and returning a boolean. FindBestMove refreshes the set's derived counters, fixes one opponent
 * index, tries two early rules, then dispatches on whether the player and that opponent still hold
 * cards above or below the table. Each case method checks ordered card-pattern rules, and the
 * first match writes move and returns. Two shared helpers hold rules common to pairs of cases and
 * return false to let the caller continue. Some rules compare the live set against one built by
 * AlgorithmAnalyzer.GetSimulatedSet after a candidate move.
 */
package com.quadaren.pan.ai.algorithm;

import com.quadaren.pan.helpers.CardHelper.ERank;
import com.quadaren.pan.helpers.DeckHelper;
import com.quadaren.pan.models.Deck24;

/** Move selection for a game against a single opponent. */
public class AlgorithmAnalyzer2Players {

    /** fills move with the best move for the set; an empty move means taking from the table **/
    public static boolean FindBestMove(AlgorithmSet set, Deck24 move) {
        // Must run first, because every branch below reads derived fields such as
        // movesMinPutsCount, movesCountUntilFirstTake, fullTopRanksCount and the above/below
        // counts.
        set.evaluateSet();
        // This index is reused for every opponents lookup in all helper methods, so every decision
        // is weighed against this one opponent.
        int nextOppIndex = AlgorithmAnalyzer.GetNextOpponentIndex(set.opponents);

        // The two early rules run in this order, and a true result means move is already filled
        // and FindBestMove ends there.
        if (ProcessUnstoppableCards(set,nextOppIndex,move)) return true;
        if (OpponentGotNoAces(set,nextOppIndex,move)) return true;
        
        // The dispatch uses the player's above count first, then the player's below count, then
        // the opponent's below and above counts, so exactly one case method handles a player who
        // has cards above the table.
        if (set.player.aboveTableCardsCount > 0)	{
            if (set.player.belowTableCardsCount == 0)	{
                // The player has no cards below but the opponent still does, so the code runs away
                // without consulting any case method.
                if (set.opponents[nextOppIndex].belowTableCardsCount > 0)
                    return AlgorithmAnalyzer.GetMoveRunAway(set.table, set.player,move,true);
                return CasePlayerAboveOpponentAbove(set, nextOppIndex, move);
            } else if (set.opponents[nextOppIndex].belowTableCardsCount == 0)
                return CasePlayerBothOpponentAbove(set, nextOppIndex, move);
            else if (set.opponents[nextOppIndex].aboveTableCardsCount == 0)
                return CasePlayerBothOpponentBelow(set, nextOppIndex, move);
            else
                return CasePlayerBothOpponentBoth(set, nextOppIndex, move);
        }
        // Reached only when the player has no cards above the table, whatever lies below.
        move.clear(); // take
        return true;
    }

    /** player has no cards below, and opponent has only cards above table **/
    private static boolean CasePlayerAboveOpponentAbove(AlgorithmSet set, int nextOppIndex, Deck24 move)	{
        // Shared opponent-above rules take priority, and this method continues only when they
        // matched nothing.
        if (CaseCommonPlayerBothOrAboveOpponentAbove(set,nextOppIndex,move)) return true;
        // Applies when the table holds a single card and the player cannot finish in one put.
        if (set.table.size() == 1 && set.player.movesMinPutsCount > 1) {
            Deck24 moveTemp = Deck24.newInstance();
            AlgorithmAnalyzer.GetMoveRunAway(set.table, set.player,moveTemp,true);
            // The candidate run-away move is applied to a simulated set so the opponent's hand
            // after it can be tested for unstoppable cards.
            AlgorithmSet setTemp = AlgorithmAnalyzer.GetSimulatedSet(set, moveTemp, -1, Deck24.newInstance());
            // If the opponent could finish in one put, or would hold unstoppable cards after the
            // run-away, the code blocks; otherwise the precomputed run-away is copied into move.
            if (set.opponents[nextOppIndex].movesMinPutsCount == 1 || AlgorithmAnalyzer.HasUnstoppableCards(setTemp.opponents[nextOppIndex]))	{
                return AlgorithmAnalyzer.GetMoveBlockOpponentIfPossible(set,nextOppIndex,move);
            } else {
                move.add(moveTemp);
                return true;
            }
        }
        // Negative counts skip this comparison; for example, player 4 and opponent 2 gives 4 > 2,
        // so the player runs away rather than blocks.
        if (set.player.movesCountUntilFirstTake >= 0 && set.opponents[nextOppIndex].movesCountUntilFirstTake >= 0)	{
            if (set.player.movesCountUntilFirstTake > set.opponents[nextOppIndex].movesCountUntilFirstTake)	{
                return AlgorithmAnalyzer.GetMoveRunAway(set.table, set.player,move,true);
            } else
                return AlgorithmAnalyzer.GetMoveBlockOpponentIfPossible(set,nextOppIndex,move);
        } else {
            // Used when either take count is negative, so the choice rests on the player's
            // movesCountUntilZeroCards alone.
            if (set.player.movesCountUntilZeroCards >= 0)	{
                return AlgorithmAnalyzer.GetMoveRunAway(set.table, set.player,move,true);
            } else
                return AlgorithmAnalyzer.GetMoveBlockOpponentIfPossible(set,nextOppIndex,move);
        }
    }

    /** player has cards above and below table, and opponent has only cards above table **/
    private static boolean CasePlayerBothOpponentAbove(AlgorithmSet set, int nextOppIndex, Deck24 move)	{
        if (CaseCommonPlayerBothOrAboveOpponentAbove(set,nextOppIndex,move)) return true;
        // The rule needs the table top to be at most King and the player to hold a full rank of
        // Kings.
        if (set.table.getLastRank().ordinal() <= ERank.King.ordinal() && DeckHelper.HasFullRank(set.player,ERank.King))	{
            int oppAcesCount = DeckHelper.GetRankCount(set.opponents[nextOppIndex],ERank.Ace);
            // Example: the opponent needs 2 puts and holds 2 Aces, so 2 - 2 = 0 <= 0 and the
            // player lays the first King found.
            if (oppAcesCount > 2 || set.opponents[nextOppIndex].movesMinPutsCount - oppAcesCount <= 0)	{
                move.add(set.player.get(DeckHelper.GetFirstIndexRank(set.player, ERank.King)));
                return true;
            }
        }
        // The opponent's trailing cards must match K,K,K,A,A,A under CompareLastCards with the
        // false flag, and the opponent must need at most seven puts.
        if (DeckHelper.CompareLastCards(set.opponents[nextOppIndex],false,ERank.King,ERank.King,ERank.King,ERank.Ace,ERank.Ace,ERank.Ace) &&
                set.opponents[nextOppIndex].movesMinPutsCount <= 7)	{
            move.add(set.player.getLastCard());
            return true;
        }
        // All four conditions must hold: exactly two table cards of the top rank, two of that rank
        // in the opponent's hand, and an Ace as the last card of both player and opponent.
        if (DeckHelper.GetRankCount(set.table,set.table.getLastRank()) == 2 &&
                DeckHelper.GetRankCount(set.opponents[nextOppIndex],set.table.getLastRank()) == 2 &&
                set.player.getLastRank() == ERank.Ace && set.opponents[nextOppIndex].getLastRank() == ERank.Ace)	{
            Deck24 moveTempP = Deck24.newInstance().add(set.player.getLastCard());
            // Unlike the other simulations here, the player's Ace is applied with nextOppIndex
            // instead of -1.
            AlgorithmSet setTemp = AlgorithmAnalyzer.GetSimulatedSet(set, moveTempP, nextOppIndex, Deck24.newInstance());
            int rankAceCount = DeckHelper.GetRankCount(setTemp.opponents[nextOppIndex],ERank.Ace);
            // Example: after the simulation the opponent needs 4 puts with 2 Aces, so 4 - 2 = 2 <=
            // 2 and the player takes.
            if (AlgorithmAnalyzer.HasUnstoppableCards(set.opponents[nextOppIndex]) ||
                    AlgorithmAnalyzer.HasUnstoppableCards(setTemp.opponents[nextOppIndex]) ||
                    setTemp.opponents[nextOppIndex].movesMinPutsCount - rankAceCount <= rankAceCount)	{
                move.clear(); // take
                return true;
            }
        }
        
        // Matches only when the opponent's whole hand equals J,J,J,J,Q,Q,Q,Q,K,A and the table top
        // is 10 or lower.
        if (DeckHelper.CompareAllCards(set.opponents[nextOppIndex],ERank.Jack,ERank.Jack,ERank.Jack,ERank.Jack,
                ERank.Queen,ERank.Queen,ERank.Queen,ERank.Queen,ERank.King,ERank.Ace) &&
                set.table.getLastRank().ordinal() <= ERank.L10.ordinal())	{
            move.add(set.player.getLastCard());
            return true;
        } else if (DeckHelper.CompareAllCards(set.opponents[nextOppIndex],ERank.King,ERank.King) &&
                DeckHelper.CompareLastCards(set.table,true,ERank.King,ERank.King))	{
            move.clear(); // take
            return true;
        }
        // Fallback when no pattern above matched, and its result becomes FindBestMove's result.
        return AlgorithmAnalyzer.GetMoveBlockOpponentIfPossible(set,nextOppIndex,move);
    }

    /**
     * Shared by both opponent-above cases; it writes move only when it returns true.
     */
    private static boolean CaseCommonPlayerBothOrAboveOpponentAbove(AlgorithmSet set, int nextOppIndex, Deck24 move){
        // The opponent's entire hand must be Q,K,K,K,A and the table top must be below King.
        if (DeckHelper.CompareAllCards(set.opponents[nextOppIndex],ERank.Queen,ERank.King,ERank.King,ERank.King,ERank.Ace) &&
                set.table.getLastRank().ordinal() < ERank.King.ordinal())	{
            move.add(set.player.getLastCard());
            return true;
        } else if (set.opponents[nextOppIndex].movesMinPutsCount == 3 && DeckHelper.GetRankCount(set.opponents[nextOppIndex], set.opponents[nextOppIndex].getLastRank()) == 1)	{
            int indexForBlock = DeckHelper.GetLowestCardIndexToForcePut(set.player,set.opponents[nextOppIndex],set.opponents[nextOppIndex].getLastRank());
            // A negative index means no card qualifies, so the method falls through to false
            // without writing move.
            if (indexForBlock >= 0)	{
                move.add(set.player.get(indexForBlock));
                return true;
            }
        }
        return false;
    }

    /** player has cards above and below table, and opponent has only cards below table **/
    private static boolean CasePlayerBothOpponentBelow(AlgorithmSet set, int nextOppIndex, Deck24 move)	{
        // Shared rules for an opponent with below-table cards run first.
        if (CaseCommonPlayerBothOpponentBothOrBelow(set,nextOppIndex,move)) return true;
        // Takes when the rank returned by TableTopRankAfterTake for 3 is above the opponent's
        // first rank.
        if (DeckHelper.TableTopRankAfterTake(set.table,3).ordinal() > set.opponents[nextOppIndex].getFirstRank().ordinal())	{
            move.clear();
            return true;
        }
        // Example: fullTopRanksCount 2 against an opponent needing 3 puts gives 3 > 3, false, so
        // the player takes; against 2 puts the player runs away.
        if (set.player.fullTopRanksCount + 1 > set.opponents[nextOppIndex].movesMinPutsCount)	{
            return AlgorithmAnalyzer.GetMoveRunAway(set.table, set.player, move,true);
        } else	{
            move.clear();
            return true;
        }
    }

    /** player and opponent both have cards above and below table **/
    private static boolean CasePlayerBothOpponentBoth(AlgorithmSet set, int nextOppIndex, Deck24 move)	{
        if (CaseCommonPlayerBothOpponentBothOrBelow(set,nextOppIndex,move)) return true;
        // Either condition sends the player into the same run-away-or-take test used in
        // CasePlayerBothOpponentBelow.
        if (set.player.fullTopRanksCount > 0 || set.player.getLastRank().ordinal() > set.opponents[nextOppIndex].getLastRank().ordinal())		{
            if (set.player.fullTopRanksCount + 1 > set.opponents[nextOppIndex].movesMinPutsCount)	{
                return AlgorithmAnalyzer.GetMoveRunAway(set.table, set.player, move,true);
            } else	{
                move.clear(); // Take
                return true;
            }
        } else if (set.player.aboveTableCardsCount == 1 && set.player.belowTableMovesCount == 1)	{
            // Picks the card two positions under the table top, clamped to index 0; for example, a
            // two-card table gives 2 - 1 - 2 = -1, then 0.
            int tableAfterOppTakeIndex = set.table.size() - 1 - 2;
            if (tableAfterOppTakeIndex < 0) tableAfterOppTakeIndex = 0;
            if (set.player.getFirstRank().ordinal() >= set.table.getRank(tableAfterOppTakeIndex).ordinal())	{
                move.add(set.player.getLastCard());
                return true;
            } else 	{
                move.clear(); // Take
                return true;
            }
        }
        // Table ending in four Kings always means taking, before any simulation.
        if (DeckHelper.CompareLastCards(set.table,true,ERank.King,ERank.King,ERank.King,ERank.King))	{
            move.clear(); // Take
            return true;
        }
        Deck24 moveTemp = Deck24.newInstance();
        // The move produced by GetMoveTakeFromTable is simulated so later branches can inspect the
        // opponent's hand after it.
        AlgorithmAnalyzer.GetMoveTakeFromTable(set.table,set.player,moveTemp);
        AlgorithmSet setTemp = AlgorithmAnalyzer.GetSimulatedSet(set, moveTemp, -1, Deck24.newInstance());
        if (AlgorithmAnalyzer.HasUnstoppableCards(set.opponents[nextOppIndex]) || AlgorithmAnalyzer.HasUnstoppableCards(setTemp.opponents[nextOppIndex]))	{
            // This branch returns true whatever the block call returned.
            AlgorithmAnalyzer.GetMoveBlockOpponentIfPossible(set,nextOppIndex,move);
            return true;
        } else if (set.table.getLastRank() == ERank.Ace && !AlgorithmAnalyzer.HasUnstoppableCards(setTemp.opponents[nextOppIndex]))	{
            move.clear(); // Take
            return true;
        } else if (DeckHelper.CompareLastCards(set.table,true,ERank.Queen,ERank.Queen) &&
                set.opponents[nextOppIndex].movesMinPutsCount >= 5 &&
                DeckHelper.GetRankCount(set.opponents[nextOppIndex],ERank.King) +
                        DeckHelper.GetRankCount(set.opponents[nextOppIndex],ERank.Ace) <= 4)	{
            move.clear(); // Take
            return true;
        } else if (set.table.getLastRank() == ERank.King &&
                DeckHelper.GetRankCount(set.player,ERank.King) == 0 &&
                DeckHelper.GetRankCount(set.player,ERank.Ace) <= 1 &&
                set.player.movesMinPutsCount > 2 && set.opponents[nextOppIndex].movesMinPutsCount > 5)	{
            move.clear(); // Take
            return true;
        } else if (set.player.aboveTableCardsCount <= 2 && set.player.belowTableMovesCount >= 3 &&
                set.opponents[nextOppIndex].movesMinPutsCount >= set.player.movesMinPutsCount + 1)	{
            move.clear(); // Take
            return true;
        } else if (DeckHelper.GetRankCount(set.table, set.table.getLastRank()) == 2 &&
                DeckHelper.GetRankCount(set.opponents[nextOppIndex],set.table.getLastRank()) == 2 &&
                set.table.getLastRank().ordinal() <= ERank.Queen.ordinal() &&
                DeckHelper.GetRankCount(set.opponents[nextOppIndex],ERank.King) == 1 &&
                DeckHelper.GetRankCount(set.opponents[nextOppIndex],ERank.Ace) == 1)	{
            move.clear(); // Take
            return true;

        } else 	if (DeckHelper.GetRankCount(set.player,ERank.Ace) >= DeckHelper.GetRankCount(set.opponents[nextOppIndex],ERank.Ace) &&
                DeckHelper.GetRankCount(set.player,ERank.King) >= DeckHelper.GetRankCount(set.opponents[nextOppIndex],ERank.King) &&
                DeckHelper.GetRankCount(set.player,ERank.Queen) >= DeckHelper.GetRankCount(set.opponents[nextOppIndex],ERank.Queen) &&
                set.table.getLastRank().ordinal() <= ERank.Jack.ordinal())	{
            // When the player's MovesBelow count against the table top is no larger than the
            // opponent's, the player lays the lowest card that can go down.
            if (DeckHelper.MovesBelow(set.player, set.table.getLastRank()) <= DeckHelper.MovesBelow(set.opponents[nextOppIndex], set.table.getLastRank()))	{
                int indexPlayerTemp = DeckHelper.GetFirstIndexRankHigherOrEqual(set.player, set.table.getLastRank());
                // Only cards of Jack or lower are laid here; a higher first playable card makes
                // the player take.
                if (set.player.getRank(indexPlayerTemp).ordinal() <= ERank.Jack.ordinal())	{
                    move.add(set.player.get(indexPlayerTemp));
                    return true;
                } else	{
                    move.clear(); // Take
                    return true;
                }
            } else	{
                // Takes when the opponent's first rank is below the rank returned by
                // TableTopRankAfterTake for 5.
                if (set.opponents[nextOppIndex].getFirstRank().ordinal() < DeckHelper.TableTopRankAfterTake(set.table,5).ordinal()) 	{
                    move.clear(); // Take
                    return true;
                }
                // The run-away flag is true only when the opponent's first rank reaches the rank
                // returned by TableTopRankAfterTake for 1.
                AlgorithmAnalyzer.GetMoveRunAway(set.table,set.player,move,
                    set.opponents[nextOppIndex].getFirstRank().ordinal() >= DeckHelper.TableTopRankAfterTake(set.table,1).ordinal());
                return true;
            }
        } else if (set.opponents[nextOppIndex].size() == 3 &&
                DeckHelper.CompareAllCards(set.opponents[nextOppIndex],ERank.L10,ERank.Queen,ERank.Ace) &&
                set.table.getLastRank() == ERank.Queen &&
                DeckHelper.GetRankCount(set.player, ERank.Queen) > 0)	{
            move.add(set.player.get(DeckHelper.GetFirstIndexRank(set.player, ERank.Queen)));
            return true;
        } else if (set.player.belowTableMovesCount == 1 &&
                (set.opponents[nextOppIndex].belowTableMovesCount >= 2 ||
                        DeckHelper.TableTopRankAfterTake(set.table,1).ordinal() > set.opponents[nextOppIndex].getFirstRank().ordinal()) &&
                set.opponents[nextOppIndex].aboveTableMovesCount == 1)	{
            // When the player's first rank is below the rank returned by TableTopRankAfterTake for
            // 2, no move is written and the method ends with false.
            if (DeckHelper.TableTopRankAfterTake(set.table,2).ordinal() <= set.player.getFirstRank().ordinal())	{
                return AlgorithmAnalyzer.GetMoveBlockOpponentIfPossible(set,nextOppIndex,move);
            }
        }
        // No rule matched, so FindBestMove returns false with move not written here.
        return false;
    }

    /**
     * Shared by both opponent-below cases; every rule that writes move also returns true.
     */
    private static boolean CaseCommonPlayerBothOpponentBothOrBelow(AlgorithmSet set, int nextOppIndex, Deck24 move) {
        // Lays the last card only when the table ends Q,Q,A and the player's whole hand is
        // Q,Q,K,K,K,K,A,A.
        if (DeckHelper.CompareLastCards(set.table,true,ERank.Queen,ERank.Queen,ERank.Ace))	{
            if (DeckHelper.CompareAllCards(set.player,ERank.Queen,ERank.Queen,ERank.King,ERank.King,ERank.King,ERank.King,ERank.Ace,ERank.Ace))	{
                move.add(set.player.getLastCard());
                return true;
            }
        }
        if (AlgorithmAnalyzer.HasUnstoppableCards(set.player))	{
            // The acquired deck is released right after its Aces are counted, before any return
            // uses the result.
            Deck24 threeCards = Deck24.acquire(); // highest three table cards
            DeckHelper.GetHighestThree(set.table,threeCards);
            int countAce = DeckHelper.GetRankCount(threeCards,ERank.Ace);
            threeCards.release();
            // Three Aces among the highest table cards with more than one card in hand means
            // taking; otherwise the player runs away.
            if (countAce == 3 && set.player.size() > 1)	{
                // the three highest table cards are aces and the player holds more than one card
                move.clear(); // Take
                return true;
            } else	{
                return AlgorithmAnalyzer.GetMoveRunAway(set.table,set.player,move,true);
            }
        }
        // Takes on a table ending Q,Q,Q when the player has a move below and the opponent has more
        // than one.
        if (DeckHelper.CompareLastCards(set.table,true,ERank.Queen,ERank.Queen,ERank.Queen))	{
            if (set.player.belowTableMovesCount > 0 && set.opponents[nextOppIndex].belowTableMovesCount > 1)	{
                move.clear();
                return true;
            }
        }
        if (DeckHelper.CompareLastCards(set.table,true,ERank.Ace))	{
            // This rule takes only when the player's trailing cards are K,K,K,K,A,A and both sides
            // still need many puts.
            if (DeckHelper.CompareLastCards(set.player, false, ERank.King,ERank.King,ERank.King,ERank.King,ERank.Ace,ERank.Ace))	{
                if (set.player.movesMinPutsCount > 4 && set.opponents[nextOppIndex].movesMinPutsCount >= 4)	{
                    move.clear (); // Take
                    return true;
                }
            }
        }
        // A player who can finish in two puts runs away once its first rank reaches the rank
        // returned by TableTopRankAfterTake for 2.
        if (set.player.movesMinPutsCount == 2 && set.player.getFirstRank().ordinal() >= DeckHelper.TableTopRankAfterTake(set.table, 2).ordinal())	{
            return AlgorithmAnalyzer.GetMoveRunAway(set.table,set.player,move,true);
        }
        // Against a table ending A,A and an opponent holding only four Kings, the player lays its
        // last card if it is an Ace.
        if (DeckHelper.CompareLastCards(set.table,true,ERank.Ace,ERank.Ace))	{
            if (DeckHelper.CompareAllCards(set.opponents[nextOppIndex],ERank.King,ERank.King,ERank.King,ERank.King))	{
                if (set.player.getLastRank() == ERank.Ace)	{
                    move.add(set.player.getLastCard());
                    return true;
                }
            }
        } else if (set.table.getLastRank() == ERank.King)	{
            // With three Kings and at least three Aces, a player with few below moves lays a King
            // when its first rank is high enough.
            if (DeckHelper.GetRankCount(set.player,ERank.King) == 3 &&	DeckHelper.GetRankCount(set.player,ERank.Ace) >= 3)	{
                if (set.player.belowTableMovesCount <= 3)	{
                    if (DeckHelper.TableTopRankAfterTake(set.table,2).ordinal() <= set.player.getFirstRank().ordinal())	{
                        move.add(set.player.get(DeckHelper.GetFirstIndexRank(set.player, ERank.King)));
                        return true;
                    }
                }
            }
        }
        if (set.table.getLastRank() == ERank.Ace && set.player.getFirstRank().ordinal() >= ERank.Queen.ordinal())	{
            int acesCount = DeckHelper.GetRankCount(set.player,ERank.Ace);
            // Example: the player needs 5 puts and holds 3 Aces, so 3 >= 5 - 3 = 2 and an Ace is
            // laid.
            if (acesCount >= set.player.movesMinPutsCount - acesCount)	{
                move.add(set.player.get(DeckHelper.GetFirstIndexRank(set.player, ERank.Ace)));
                return true;
            }
        }
        // A King or Ace on top, facing an opponent with at least four below moves, always ends
        // here with either an Ace or a take.
        if (set.table.getLastRank().ordinal() >= ERank.King.ordinal())	{
            if (set.opponents[nextOppIndex].belowTableMovesCount >= 4)	{
                if (set.player.size() == 3 && DeckHelper.GetRankCount(set.player,ERank.Ace) >= 2 && DeckHelper.TableTopRankAfterTake(set.table,4).ordinal() <= set.player.getFirstRank().ordinal())
                    move.add(set.player.get(DeckHelper.GetFirstIndexRank(set.player, ERank.Ace)));
                else
                    move.clear();
                return true;
            }
        }
        // Table KK.
        if (set.table.getLastRank() == ERank.King)	{
            // Applies only when exactly two Kings lie on the table.
            if (DeckHelper.GetRankCount(set.table, ERank.King) == 2)	{
                if (DeckHelper.HasFullRank(set.opponents[nextOppIndex],ERank.Jack) && DeckHelper.HasFullRank(set.opponents[nextOppIndex],ERank.Queen) &&
                        DeckHelper.GetRankCount(set.opponents[nextOppIndex],ERank.King) == 0 && DeckHelper.GetRankCount(set.opponents[nextOppIndex],ERank.Ace) > 0)	{
                    move.add(set.player.get(DeckHelper.GetFirstIndexRank(set.player, ERank.King)));
                    return true;
                }
                // Without that opponent pattern, the player takes if the opponent has at least two
                // below moves.
                if (set.opponents[nextOppIndex].belowTableMovesCount >= 2)	{
                    move.clear();
                    return true;
                }
            }
        }
        // No rule matched and move was not written, so the caller continues with its own rules.
        return false;
    }

    /** handles the case where the player holds unstoppable cards **/
    private static boolean ProcessUnstoppableCards(AlgorithmSet set, int nextOppIndex, Deck24 move)	{
        // Returns false at once so FindBestMove moves on to OpponentGotNoAces.
        if (!AlgorithmAnalyzer.HasUnstoppableCards(set.player)) return false;
        if (set.opponents[nextOppIndex].movesMinPutsCount == 1)	{
            // When the first block attempt returns false its result comes from a second identical
            // call; when it returns true, control reaches the final return true.
            if (!AlgorithmAnalyzer.GetMoveBlockOpponentIfPossible(set,nextOppIndex,move))
                return AlgorithmAnalyzer.GetMoveBlockOpponentIfPossible(set,nextOppIndex,move);
        } else if ((set.player.movesCountUntilFirstTake >= 0 && set.opponents[nextOppIndex].movesCountUntilFirstTake >= 0 &&
                set.player.movesCountUntilFirstTake < set.opponents[nextOppIndex].movesCountUntilFirstTake) ||
                (set.player.movesCountUntilFirstTake == -1 || set.opponents[nextOppIndex].movesCountUntilFirstTake == -1) &&
                        set.player.movesCountUntilZeroCards == -1)	{
            return AlgorithmAnalyzer.GetMoveBlockOpponentIfPossible(set,nextOppIndex,move);
        } else if (set.player.getFirstRank().ordinal() >= set.table.getLastRank().ordinal())	{
            return AlgorithmAnalyzer.GetMoveRunAway(set.table,set.player,move,true);
        } else if (DeckHelper.GetRankCount(set.table,ERank.Ace) > 2)	{
            move.clear(); // Take
        } else	{
            move.add(set.player.getLastCard());
        }
        return true;
    }

    /**
     * Returns false at once when the opponent holds any Ace; it writes move only on the paths that
     * return true.
     */
    private static boolean OpponentGotNoAces(AlgorithmSet set, int nextOppIndex, Deck24 move) {
        Deck24 opp = set.opponents[nextOppIndex];
        if (DeckHelper.GetRankCount(opp, ERank.Ace) > 0) {
            return false;
        }
        
        // Same block condition as in CasePlayerBothOpponentBoth, without the alternative on
        // TableTopRankAfterTake for 1.
        if (set.player.belowTableMovesCount == 1 && set.opponents[nextOppIndex].belowTableMovesCount >= 2 &&
            set.opponents[nextOppIndex].aboveTableMovesCount == 1) {
            if (DeckHelper.TableTopRankAfterTake(set.table,2).ordinal() <= set.player.getFirstRank().ordinal()) {
                return AlgorithmAnalyzer.GetMoveBlockOpponentIfPossible(set,nextOppIndex,move);
            }
        }
        
        // Counts the opponent's moves at rank 9 or above, which decides whether taking is
        // preferred below.
        int oppMoves = DeckHelper.MovesAboveOrEqual(opp, ERank.L9);
        // This holds the ordinal of the player's first rank, compared against the ordinal of the
        // table's top rank.
        int playerFirstRank = set.player.getFirstRank().ordinal();
        int tableRank = set.table.getLastRank().ordinal();

        // Example: two such opponent moves, a five-card table and a player first rank below the
        // top gives a take, but a four-card table does not.
        if (oppMoves >= 2 && playerFirstRank < tableRank
                && (
                        oppMoves >= 3
                     || (oppMoves == 2 && set.table.size() >= 5)
                    )
            ) {
            move.clear(); // take
            return true;
        }

        // No rule applied, so the case dispatch in FindBestMove decides the move.
        return false;
    }
}
