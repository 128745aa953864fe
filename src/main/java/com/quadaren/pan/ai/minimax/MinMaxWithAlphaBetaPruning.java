/*
 * Chooses a move for the player held in the first deck by running a depth-limited minimax search
 * with alpha-beta pruning over Pan card positions. getBestMove builds a root node and starts
 * minimax_alphabeta. The maximizing levels expand the player's own plays through
 * projectPossibleMoves. The minimizing levels expand every chain of replies the opponents can make
 * before the turn comes back, through projectOpponentsRecursively. Nodes and decks are acquired
 * from pools and must be released once evaluated, so each level releases every child it generates
 * except the best root child, which is kept in _lastNode until the search ends.
 */
package com.quadaren.pan.ai.minimax;

import com.quadaren.pan.ai.PanLogic;
import com.quadaren.pan.helpers.CardHelper;
import com.quadaren.pan.helpers.DeckHelper;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.misc.preferences.custom.ReversingSpadesPreference.EReversingSpades;
import com.quadaren.pan.models.Deck24;

import java.util.ArrayList;
import java.util.List;

public class MinMaxWithAlphaBetaPruning {

    /**
     * Preset search depths; the depth actually used is the maxLevels value given to the
     * constructor.
     */
    public static final int   MAX_LEVELS_DEEP_SEARCH = 5;
    public static final int   MAX_LEVELS_SHALLOW_SEARCH = 3;

    /**
     * While true, the reversing-spades projections and the human-perspective scoring are skipped,
     * and opponent turns are always projected clockwise.
     */
    public static boolean LEGACY_MODE = true;

    /**
     * Best child of the root found so far; it stays unreleased until getBestMove has copied its
     * move out.
     */
    private MinMaxNode _lastNode = null;
    private int _maxLevels;
    private EReversingSpades _reversingSpades = EReversingSpades.DISABLED;
    private int _humanIndex = -1;

    /**
     * Running totals of generated children on maximizing and minimizing levels, used only for the
     * debug log line.
     */
    private int comparisonsMax = 0;
    private int comparisonsMin = 0;
    private Deck24 cardsT;
    /**
     * Index 0 is the searching player and indices 1 to 3 are the opponents, so four decks are
     * expected.
     */
    private Deck24[] cardsP;

    public MinMaxWithAlphaBetaPruning(Deck24 table, Deck24[] players, int maxLevels, EReversingSpades reversingSpades, int humanIndex)
    {
        this._maxLevels = maxLevels;
        this.cardsT = table;
        this.cardsP = players;
        this._reversingSpades = reversingSpades;
        this._humanIndex = humanIndex;
        comparisonsMax = 0;
        comparisonsMin = 0;
    }

    public void getBestMove(Deck24 bestMove) {
        // Opponents map to game indices 1 to 3, so opponent array index i is game index i+1
        // throughout the search.
        Deck24[] opps = {cardsP[1].sort(), cardsP[2].sort(), cardsP[3].sort()};

        MinMaxNode node = MinMaxNode.newInstance();
        node.move = Deck24.acquire();
        // The root node uses the caller's table and player decks directly; only its move deck and
        // the kept best child are released afterwards.
        node.table = cardsT;
        node.player = cardsP[0];
        node.opponents = opps;

        if( Tools.DEBUG) {
            Tools.Log("MINMAX ************************ MINIMAX FOR BEST MOVE ***********************");
            Tools.Log(String.format("MINMAX * TABLE:  %s", node.table.toString()));
            Tools.Log(String.format("MINMAX * PLAYER: %s", node.player.toString()));
            Tools.Log(String.format("MINMAX * OPP1:   %s", node.opponents[0].toString()));
            Tools.Log(String.format("MINMAX * OPP2:   %s", node.opponents[1].toString()));
            Tools.Log(String.format("MINMAX * OPP3:   %s", node.opponents[2].toString()));
        }

        // Starts with the widest alpha-beta window and a maximizing root at full depth.
        minimax_alphabeta(node, _maxLevels, Integer.MIN_VALUE, Integer.MAX_VALUE, true);
        // Relies on at least one root child having raised alpha during the search, which is what
        // set _lastNode.
        bestMove.add(_lastNode.move);
        Tools.LogDebug(String.format("MiniMax Lvl:%d RS:%s HI:%d [%d/%d] %s", _maxLevels, _reversingSpades.toString(), _humanIndex, comparisonsMax, comparisonsMin, _lastNode.move.toString()));

        DeckHelper.ReleaseMinMax(_lastNode);
        node.move.release();
    }

    /**
     * Returns alpha on maximizing levels and beta on minimizing ones. Each child is searched with
     * one less depth and the opposite role, and the loop stops as soon as alpha reaches beta.
     */
    private int minimax_alphabeta(MinMaxNode node, int depth, int alpha, int beta, Boolean maximizingPlayer) {
        int nodeState = checkTerminalState(node, depth);
        // checkTerminalState uses -1 to mean that the position is not final, so any other value is
        // returned as the score.
        if( nodeState != -1) return nodeState;
        MinMaxNode child;
        MinMaxNode temp;

        int last = 0;

        if( maximizingPlayer ) {
            List<MinMaxNode> children = getPlayerNodes(node);
            comparisonsMax += children.size();
            for (int i =0; i< children.size(); i++) {
                child = children.get(i);
                int value = minimax_alphabeta(child, depth - 1, alpha, beta, false);
                if (value > alpha) {
                    alpha = value;
                    // Only at the root is the improving child kept; the node it replaces is then
                    // released through the shared release call below.
                    if( depth == _maxLevels) {
                        // keep the best root child and release the previously kept one instead
                        temp = _lastNode;
                        _lastNode = child;
                        child = temp;
                    }
                }
                // On the first improvement the swap leaves child null, because _lastNode started
                // empty.
                if( child != null) DeckHelper.ReleaseMinMax(child);
                last = i;
                if (alpha >= beta) break;
            }
            // Children skipped by the cutoff were still acquired, so they are released here to
            // return them to the pool.
            for (int i = last + 1 ; i< children.size(); i++) {
                child = children.get(i);
                DeckHelper.ReleaseMinMax(child);
            }
            nodeState = alpha;
        } else {
            // A minimizing child stands for a whole round of opponent replies, not for a single
            // opponent's move.
            List<MinMaxNode> children = getOpponentsNodes(node);
            comparisonsMin += children.size();
            for (int i =0; i< children.size(); i++) {
                child = children.get(i);
                int value = minimax_alphabeta(child, depth - 1, alpha, beta, true);
                if (value < beta) {
                    beta = value;
                }
                DeckHelper.ReleaseMinMax(child);
                last = i;
                if (alpha >= beta) break;
            }
            for (int i = last + 1; i< children.size(); i++) {
                child = children.get(i);
                DeckHelper.ReleaseMinMax(child);
            }
            nodeState = beta;
        }
        return nodeState;
    }

    public List<MinMaxNode> getPlayerNodes(MinMaxNode node) {
        List<MinMaxNode> children = new ArrayList<>();

        boolean projectReversingSpades = false;
        // Reversing-spade plays are projected only if the preference allows them for the number of
        // opponents who still hold cards.
        if(!LEGACY_MODE) projectReversingSpades = ShouldProjectReversingScenario(_reversingSpades, DeckHelper.GetRemainingDecksCount(node.opponents));

        // Each projected move is a triple: the played cards, the resulting table and the player's
        // remaining hand.
        List<Deck24[]> moves = projectPossibleMoves(node.table, node.player, projectReversingSpades);
        MinMaxNode n;
        for (Deck24[] move : moves) {
            n = MinMaxNode.newInstance();
            n.move = move[0];
            n.table = move[1];
            n.player = move[2];
            // Every child gets its own acquired opponent decks filled from the parent's, since
            // each child is released separately after evaluation.
            n.opponents = new Deck24[node.opponents.length];
            for (int i = 0; i < node.opponents.length; i++) {
                n.opponents[i] = Deck24.acquire().add(node.opponents[i]);
            }
            children.add(n);
        }

        return children;
    }

    private List<MinMaxNode> getOpponentsNodes(MinMaxNode node) {
        List<MinMaxNode> children = new ArrayList<>();

        List<Deck24[]> moves = projectPossibleMovesForOpponents(node.table, node.player, node.opponents);
        MinMaxNode n;
        for (Deck24[] move : moves) {
            n = MinMaxNode.newInstance();
            // The root player's move is carried down so that a leaf's node still records which
            // first move led to it.
            n.move = Deck24.acquire().add(node.move);
            n.table = move[0];
            n.player = Deck24.acquire().add(node.player);
            // An opponent projection holds the table first and then one deck per opponent, so the
            // opponent count is its length minus one.
            n.opponents = new Deck24[move.length-1];
            for (int i = 0; i < n.opponents.length; i++) {
                n.opponents[i] = move[i + 1];
            }
            children.add(n);
        }

        return children;
    }

    /**
     * Lists every legal option for hand p on table t as a triple of played cards, new table and
     * remaining hand. p must be sorted so that the cards of one rank sit together, lowest first.
     */
    public List<Deck24[]> projectPossibleMoves(Deck24 t, Deck24 p, boolean includeSpadesCase) {
        List<Deck24[]> list = new ArrayList<>();

        CardHelper.ERank topCardRank = t.getLastRank();
        Deck24[] m;
        for (CardHelper.ERank rank : CardHelper.ERank.values()) {
            if(rank == CardHelper.ERank.UNKNOWN) continue;
            // Only ranks equal to or above the rank of the table's top card can be played.
            if(rank.ordinal()>=topCardRank.ordinal()) {
                int next = DeckHelper.GetRankCount(p, rank);
                if(next > 0){

                    // The default single-card play uses the lowest card of the rank; the spade
                    // case adds the alternative.
                    int index = DeckHelper.GetLowestCardIndex(p, rank);

                    m = new Deck24[3];

                    m[0] = Deck24.acquire().add(p.get(index));
                    m[1] = Deck24.acquire().add(t).add(m[0]);
                    m[2] = Deck24.acquire().add(p).removeAt(index);
                    list.add(m);

                    if(includeSpadesCase && CardHelper.GetSuit(p.get(index)) != CardHelper.ESuit.Spade ) {
                        int indexS = p.indexOf(CardHelper.GetCard(rank, CardHelper.ESuit.Spade));
                        if (indexS>=0) {
                            m = new Deck24[3];
                            m[0] = Deck24.acquire().add(p.get(indexS));
                            m[1] = Deck24.acquire().add(t).add(m[0]);
                            m[2] = Deck24.acquire().add(p).removeAt(indexS);
                            list.add(m);
                        }
                    }

                    // A full group is four cards of one rank, or three for L9. It is offered as a
                    // single move that plays the whole group at once.
                    if( (rank == CardHelper.ERank.L9 && next == 3) || next == 4 ) {
                        Deck24 fullRank = Deck24.acquire();
                        for (int j = 0; j < next; j++) {
                            // This reads next consecutive cards starting at index, and the loop
                            // below removes index next times; both depend on the sorted, grouped
                            // hand.
                            fullRank.add(p.get(index+j));
                        }

                        m = new Deck24[3];
                        m[0] = Deck24.acquire().add(fullRank);
                        m[1] = Deck24.acquire().add(t).add(m[0]);
                        m[2] = Deck24.acquire().add(p);
                        for (int k = 0; k < next; k++) {
                            m[2].removeAt(index);
                        }
                        list.add(m);

                        if( includeSpadesCase ) {
                            // The last card of the group is taken as the spade. It is moved to
                            // each earlier position in turn, so four cards give three extra
                            // orderings, with the spade inserted at positions 0, 1 and 2.
                            byte spadeCard = m[0].get(next-1);
                            for (int j = 0; j < next - 1; j++) {
                                m = new Deck24[3];
                                m[0] = Deck24.acquire().add(fullRank);
                                m[0].removeAt(m[0].size()-1);
                                m[0].insert(j, spadeCard);

                                m[1] = Deck24.acquire().add(t).add(m[0]);
                                m[2] = Deck24.acquire().add(p);
                                for (int k = 0; k < next; k++) {
                                    m[2].removeAt(index);
                                }
                                list.add(m);
                            }
                        }

                        fullRank.release();
                    }
                }
            }
        }

        // Taking cards is offered only when the table holds more than one card. The player picks
        // up the highest three, and the move deck is left empty.
        if( t.size()>1) {
            m = new Deck24[3];
            m[0] = Deck24.acquire();
            m[1] = Deck24.acquire().add(t);
            m[2] = Deck24.acquire().add(p);

            Deck24 cardsToBeTaken = Deck24.acquire();
            DeckHelper.GetHighestThree(m[1], cardsToBeTaken);
            DeckHelper.RemoveHighestThree(m[1]);
            m[2].add(cardsToBeTaken).sort();
            cardsToBeTaken.release();
            list.add(m);
        }

        return list;
    }

    public List<Deck24[]> projectPossibleMovesForOpponents(Deck24 t, Deck24 p, Deck24[] opps) {
        List<Deck24[]> projections = new ArrayList<>();
        // Projection starts from game index 0, the player, so the first opponent to act is whoever
        // follows the player.
        projectOpponentsRecursively(0, t, p, opps, projections, 0);
        return projections;
    }

    /**
     * Depth-first expansion of successive opponent turns. Each recursion applies one opponent's
     * move and passes on the new table and opponent hands. A finished chain is copied into
     * projections as the table followed by every opponent's hand.
     */
    private void projectOpponentsRecursively(int prevOpponentIndex, Deck24 table, Deck24 player, Deck24[] opponents, List<Deck24[]> projections, int level) {
        boolean clockwise = true;

        if(!LEGACY_MODE) clockwise = PanLogic.IsNextPlayerClockwise(prevOpponentIndex, table, player, opponents, _reversingSpades);
        int nextGameIndex = PanLogic.GetNextPlayerIndex(prevOpponentIndex, table, player, opponents, clockwise);

        // Game index 0 is the player, so subtracting one gives the opponent array index, and -1
        // means the turn is back with the player.
        int opponentIndex = nextGameIndex-1;

        // The level bound stops the chain after opponents.length+2 opponent moves; with three
        // opponents, at most five moves are projected.
        if(opponentIndex>=0 && opponentIndex<opponents.length && level<opponents.length+2) {
            List<Deck24[]> projectionsTemp;
            boolean includeSpadesCase = false;

            if(!LEGACY_MODE) includeSpadesCase = ShouldProjectReversingScenario(_reversingSpades, DeckHelper.GetRemainingDecksCount(opponents));

            projectionsTemp = projectPossibleMoves(table, opponents[opponentIndex], includeSpadesCase);
            Deck24[] oppsTemp = new Deck24[opponents.length];

            for (Deck24[] projectionTemp : projectionsTemp) {
                for (int i = 0; i < oppsTemp.length; i++) {
                    if(i == opponentIndex) {
                        oppsTemp[i] = Deck24.acquire().add(projectionTemp[2]);
                    } else {
                        oppsTemp[i] = Deck24.acquire().add(opponents[i]);
                    }
                }
                // The next search starts after this opponent's game index and uses the table left
                // by the move.
                projectOpponentsRecursively(opponentIndex+1, projectionTemp[1], player, oppsTemp, projections, level+1);

                // The recursion copies what it keeps into finalProjection, so this move's triple
                // and the temporary hands can be returned to the pool at once.
                for (int i = 0; i < projectionTemp.length; i++) {
                    projectionTemp[i].release();
                }
                for (int i = 0; i < oppsTemp.length; i++) {
                    oppsTemp[i].release();
                }
            }
        } else {
            // Reached when the next player is not an opponent or the level bound is hit; this ends
            // the chain.
            Deck24[] finalProjection = new Deck24[opponents.length+1];
            finalProjection[0] = Deck24.acquire().add(table);
            for (int i = 0; i < opponents.length; i++) {
                finalProjection[i+1] = Deck24.acquire().add(opponents[i]);
            }
            projections.add(finalProjection);
        }
    }

    private int checkTerminalState(MinMaxNode node, int depth) {
        // The fraction of the search depth already used; with maxLevels 5 and depth 3 it is 2/5 =
        // 0.4, and it is passed to getStrength.
        float progress = (float)(_maxLevels -depth) / _maxLevels;
        MinMaxNode nodeHumanOpp;
        MinMaxNode nodeStrength = node;

        // With a human index set outside legacy mode, win checks look at the node from the human's
        // side, but the score is still computed from the original node.
        if (!LEGACY_MODE && _humanIndex >= 0) {

            nodeHumanOpp = node.getHumanNode(_humanIndex);
            if (nodeHumanOpp.opponents != null) {
                nodeStrength = nodeHumanOpp;
                // Bare player won
                if (node.player.size() == 0) {
                    // An empty hand for the searching player ends the search even when the human's
                    // view is the one being checked.
                    return node.getStrength(progress);
                }
            }
        }

        int nodeState;

        // An empty hand on the side being checked counts as a finished game.
        if(nodeStrength.player.size() == 0) {
            //Bare player won
            nodeState = node.getStrength(progress);
        } else {

            int oppsCardsSum = 0;
            for (Deck24 opp : nodeStrength.opponents) {
                oppsCardsSum += opp.size();
            }
            // The game also ends when the opponents of the checked side hold no cards in total.
            if (oppsCardsSum == 0) {
                //One of the opponents won
                nodeState = node.getStrength(progress);
            } else {
                // At the depth limit the position is scored as it stands, even though the game is
                // not over.
                if (depth <= 0) {
                    nodeState = node.getStrength(progress);
                } else {
                    // The game is still going
                    nodeState = -1;
                }
            }
        }
        return nodeState;
    }

    /**
     * Decides whether spade variants are projected. DISABLED never includes them, ENABLED_WITH_2PL
     * always does, and ENABLED does only when more than two opponents still hold cards.
     */
    public static boolean ShouldProjectReversingScenario(EReversingSpades reversingSpades, int remainingOpponentsCount) {
        boolean includeReversingSpades = false;
        if(reversingSpades != EReversingSpades.DISABLED) {
            // && binds tighter than ||, so ENABLED with two remaining opponents gives false while
            // ENABLED_WITH_2PL gives true.
            if( reversingSpades == EReversingSpades.ENABLED_WITH_2PL ||
                reversingSpades == EReversingSpades.ENABLED && remainingOpponentsCount > 2) {
                includeReversingSpades = true;
            }
        }
        return includeReversingSpades;
    }

}
