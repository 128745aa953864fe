/*
 * Chooses a move for seat 0 with Monte Carlo tree search. findBestMove builds and expands a root
 * from the given cards and takes a shortcut when a root move is forced or already decided.
 * Otherwise it runs a fixed number of Select, Expand, Simulate and BackPropagate rounds, then
 * picks the root child with the best UCT value. The static move cache, playout node and take deck
 * exist only between the start and end of findBestMove, so the static helpers that use them work
 * only during that call. The human seat index lives on the single instance and is read by every
 * phase.
 */
package com.quadaren.pan.ai.mcts;

import com.quadaren.pan.helpers.DeckHelper;
import com.quadaren.pan.misc.PanTweaks;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.models.Deck24;

import java.util.Random;

public class MonteCarlo
{
    /**
     * Exploration weight in the UCT formula.
     */
    private static final double   C                        = 1;
    private static final int      MAX_ITERATIONS           = 750;
    /**
     * Cap on moves in one random playout; past it the playout ends as LOOP and scores as a draw.
     */
    private static final int      MAX_SIMULATION_DEPTH     = 2000;

    public static final int       SCORE_WIN                = 1;
    public static final int       SCORE_LOSE               = -1;
    public static final int       SCORE_DRAW               = 0;

    private static final Random   _RANDOM                  = new Random();
    private static MovesCached    _movesCache              = null;
    private static MctsNode       _simulationCacheNode     = null;
    private static Deck24         _takeThreeDeck           = null;
    public static MCTSProfiler    STATS                    = new MCTSProfiler();

    private static MonteCarlo     _instance                = null;

    /**
     * Seat in players treated as the human, or -1 for none; set by InitializeTree.
     */
    private int                   _humanIndex              = -1;
    private PanTweaks             _tweaks                  = null;

    private MonteCarlo()
    {
        super();
    }

    public static MonteCarlo getInstance()
    {
        if (_instance == null)
        {
            _instance = new MonteCarlo();
        }
        return _instance;
    }

    /**
     * Returns a Deck24 taken from the pool holding a copy of the chosen root move; all tree nodes
     * and caches made for the search are released before returning.
     */
    public Deck24 findBestMove(Deck24 table, Deck24 player, Deck24 opponent1, Deck24 opponent2, Deck24 opponent3, int humanIndex, PanTweaks tweaks)
    {
        // Shifts a given index by one so it addresses players, where slot 0 is the AI's own hand:
        // 0 becomes 1, the first opponent, and -1 stays -1.
        humanIndex = (humanIndex >= 0 ? humanIndex + 1 : humanIndex);

        STATS.reset(MAX_ITERATIONS);
        _movesCache = new MovesCached();
        _simulationCacheNode = MctsNode.aquire();
        _takeThreeDeck = Deck24.acquire();
        _tweaks = tweaks;

        MctsNode rootNode = InitializeTree(table, player, opponent1, opponent2, opponent3, humanIndex);
        Deck24 move = Deck24.acquire();

        // A non-negative index means the choice is already settled and the search loop is skipped.
        int index = GetRootEndingNodeIndex(rootNode);
        if (index == -1)
        {
            // mcts
            long startTime = Tools.GetCurrentTime();
            long bt0 = 0, bt1 = 0, bt2 = 0, bt3 = 0, bt4 = 0;
            // Each round descends to a leaf, possibly grows it, plays one random game from there
            // and feeds the score back to the root, adding each phase's time to STATS.
            for (int iterations = 0; iterations < MAX_ITERATIONS; iterations++)
            {
                bt0 = Tools.GetCurrentTime();
                MctsNode selectedNode = Select(rootNode);
                bt1 = Tools.GetCurrentTime();
                STATS.total_time_of_selecting += (bt1 - bt0);

                MctsNode randomChildNode = Expand(selectedNode);
                bt2 = Tools.GetCurrentTime();
                STATS.total_time_of_expanding += (bt2 - bt1);

                int score = Simulate(randomChildNode);
                bt3 = Tools.GetCurrentTime();
                STATS.total_time_of_simulating += (bt3 - bt2);

                BackPropagate(randomChildNode, score);
                bt4 = Tools.GetCurrentTime();
                STATS.total_time_of_backpropagating += (bt4 - bt3);
            }

            long endTime = Tools.GetCurrentTime();
            STATS.total_time = endTime - startTime;

            // select the simulated child with the highest UCT score
            boolean selected = false;
            double selectorMax = 0.0d;
            for (int i = 0; i < rootNode.children.length; i++)
            {
                if (rootNode.children[i].numberOfSimulations > 0)
                {
                    double selector = UpperConfidenceBoundsOnTrees(rootNode.children[i]);
                    // Unsimulated children are skipped because UCT divides by the visit count; the
                    // first simulated child is always taken, then only a strictly higher value
                    // replaces it.
                    if ((!selected) || (selector > selectorMax))
                    {
                        selected = true;
                        index = i;
                        selectorMax = selector;
                    }
                }
            }
        }
        // release allocated nodes
        _simulationCacheNode.release();
        // Copied out before the tree is released, since the child's decks go back to the pool.
        move.add(rootNode.children[index].move);

        // GetMaxDepth counts every node into max_nodes as it walks, so the count is zeroed first
        // and the walk has to run before rootNode is released.
        STATS.max_nodes = 0;
        STATS.max_depth = GetMaxDepth(rootNode, 0);
        rootNode.release();
        _movesCache.release();
        _takeThreeDeck.release();

        if (Tools.DEBUG)
        {
            Tools.Log("MONTE CARLO ******************** MONTE CARLO FOR BEST MOVE ***********************");
            Tools.Log(String.format("MONTE CARLO * TABLE:  %s", table.toString()));
            Tools.Log(String.format("MONTE CARLO * PLAYER: %s", player.toString()));
            Tools.Log(String.format("MONTE CARLO * OPP1:   %s", opponent1.toString()));
            Tools.Log(String.format("MONTE CARLO * OPP2:   %s", opponent2.toString()));
            Tools.Log(String.format("MONTE CARLO * OPP3:   %s", opponent3.toString()));
            Tools.Log(String.format("MONTE CARLO * STATS:  %s", STATS.toString()));
            Tools.Log(String.format("MONTE CARLO * MOVE:   %s", move.toString()));
        }
        return move;
    }

    /**
     * Walks down from node while it is non-terminal and already expanded, returning the first node
     * that is terminal or has no children.
     */
    public MctsNode Select(MctsNode node)
    {
        if ((node.getTerminalState(_humanIndex) == MctsNode.ETerminalState.NOT_TERMINAL) && (node.children != null))
        {
            int i;
            MctsNode resultNode;

            // 1. select if there are unfinished(without simulations) moves in children nodes already

            _movesCache.clear();
            // Children never simulated are gathered into the shared move cache with their child
            // positions, so one can be picked at random before any UCT comparison.
            for (i = 0; i < node.children.length; i++)
            {
                if (node.children[i].numberOfSimulations == 0)
                {
                    MovesCached.MoveDetails m = _movesCache.add();
                    m.move.add(node.children[i].move);
                    m.childIndex = i;
                }
            }

            int pickedMoveIndex = MovesProjection.PickRandomMove(_RANDOM, _movesCache);
            // A negative pick is read as no unsimulated child being left.
            if (pickedMoveIndex >= 0)
            {
                // pick among unfinished moves
                node = node.children[_movesCache.MOVES[pickedMoveIndex].childIndex];
            }
            else
            {
                // pick among finished moves remaining
                // all moves finished - lets try another select

                double ucb1 = UpperConfidenceBoundsOnTrees(node.children[0]);
                // Every child has at least one simulation here, so UCT is defined; ties keep the
                // earliest child.
                resultNode = node.children[0];

                for (i = 1; i < node.children.length; i++)
                {
                    double newUcb1 = UpperConfidenceBoundsOnTrees(node.children[i]);
                    if (newUcb1 > ucb1)
                    {
                        ucb1 = newUcb1;
                        resultNode = node.children[i];
                    }
                }

                node = Select(resultNode);
            }
        }
        return node;
    }

    /**
     * Grows node by one level and returns a random new child; a terminal node, or a non-root node
     * with fewer than three simulations, is returned unchanged so the playout starts from it.
     */
    public MctsNode Expand(MctsNode node)
    {
        if (node.getTerminalState(_humanIndex) == MctsNode.ETerminalState.NOT_TERMINAL)
        {
            final int minSimulationsRequired = 3;
            if ((node.parent == null) || (node.numberOfSimulations >= minSimulationsRequired))
            {
                // there's no parent yet or there were already minSimulationsRequired tries for the node so we can create deeper levels
                int currentPlayerIndex;

                int remainingPlayers = node.getRemainingPlayersCount();
                final boolean reversingSpadesEnabled = MovesProjection.ShouldProjectReversingMove(PanTweaks.ReversingSpades, remainingPlayers);
                boolean clockwise = MovesProjection.IsClockwiseMove(reversingSpadesEnabled, node.table);

                // At the root seat 0 moves; deeper down the mover is the next seat after whoever
                // made the node's move, in the direction read from the table.
                if (node.parent == null)
                {
                    // for the first expand - first player always makes the move
                    currentPlayerIndex = 0;
                }
                else if (node.parent.parent == null)
                {
                    currentPlayerIndex = MovesProjection.GetNextPlayerIndex(node.movingPlayerIndex, node, clockwise);
                }
                else
                {
                    currentPlayerIndex = MovesProjection.GetNextPlayerIndex(node.movingPlayerIndex, node, clockwise);
                }

                // Overwrites the shared move cache with the chosen player's possible moves; each
                // becomes one child node with depth one more than node and its own state hash.
                MovesProjection.GetPossibleMoves(node.table, node.players[currentPlayerIndex], reversingSpadesEnabled, _movesCache);
                final StringBuilder sb = new StringBuilder();
                node.children = new MctsNode[_movesCache.SIZE];

                for (int i = 0; i < _movesCache.SIZE; i++)
                {
                    MctsNode n = CreateNodeFromProjection(node, _movesCache.MOVES[i].move, currentPlayerIndex);
                    n.parent = node;
                    n.depth = node.depth + 1;
                    n.stateHash = n.generateStateHash(sb, reversingSpadesEnabled);
                    node.children[i] = n;
                }
                if (node.depth + 1 > STATS.max_depth)
                {
                    STATS.max_depth = node.depth + 1;
                }

                // Picks from the same cache, so the index matches a child slot.
                int pickedMoveIndex = MovesProjection.PickRandomMove(_RANDOM, _movesCache);
                node = node.children[pickedMoveIndex];
            }
        }
        return node;
    }

    /**
     * Plays random moves from node's state on the shared playout node until the game ends or the
     * move cap is passed, then turns the outcome into a score; node itself is not changed.
     */
    public int Simulate(MctsNode node)
    {
        MctsNode.ETerminalState terminalState = node.getTerminalState(_humanIndex);

        if (terminalState == MctsNode.ETerminalState.NOT_TERMINAL)
        {
            // Cleared first because the deck adds append to whatever the playout node already
            // holds.
            _simulationCacheNode.clear();
            _simulationCacheNode.table.add(node.table);
            for (int i = 0; i < _simulationCacheNode.players.length; i++)
            {
                _simulationCacheNode.players[i].add(node.players[i]);
            }
            _simulationCacheNode.movingPlayerIndex = node.movingPlayerIndex;

            int currentPlayerIndex;

            int simulationsCounter = 0;
            int remainingPlayers = _simulationCacheNode.getRemainingPlayersCount();
            boolean reversingSpadesEnabled;
            // Direction is only re-read when reversing by spades applies to the current player
            // count; otherwise it keeps its last value, starting at clockwise.
            boolean clockwise = true;
            do
            {
                reversingSpadesEnabled = MovesProjection.ShouldProjectReversingMove(PanTweaks.ReversingSpades, remainingPlayers);
                if (reversingSpadesEnabled)
                {
                    clockwise = MovesProjection.IsClockwiseMove(reversingSpadesEnabled, _simulationCacheNode.table);
                }
                currentPlayerIndex = MovesProjection.GetNextPlayerIndex(_simulationCacheNode.movingPlayerIndex, _simulationCacheNode, clockwise);

                // Checked before each move with a strict comparison, so a playout can make
                // MAX_SIMULATION_DEPTH plus one moves before it is called LOOP.
                if (simulationsCounter > MAX_SIMULATION_DEPTH)
                {
                    terminalState = MctsNode.ETerminalState.LOOP;
                    break;
                }

                MovesProjection.GetPossibleMoves(_simulationCacheNode.table, _simulationCacheNode.players[currentPlayerIndex], reversingSpadesEnabled, _movesCache);
                MovesProjection.TrimWeakMoves(_movesCache, _simulationCacheNode, currentPlayerIndex, remainingPlayers);

                int pickedMoveIndex = MovesProjection.PickRandomMove(_RANDOM, _movesCache);
                UpdateNodeWithProjection(_simulationCacheNode, _movesCache.MOVES[pickedMoveIndex].move, currentPlayerIndex);

                // A player who just emptied their hand is out, which lowers the count used for the
                // reversing check.
                if (_simulationCacheNode.players[currentPlayerIndex].size() == 0)
                {
                    remainingPlayers--;
                }

                terminalState = _simulationCacheNode.getTerminalState(_humanIndex);
                simulationsCounter++;
            }
            while (terminalState == MctsNode.ETerminalState.NOT_TERMINAL);

            STATS.simulations_number += simulationsCounter;
            if ((terminalState == MctsNode.ETerminalState.END_WIN) || (terminalState == MctsNode.ETerminalState.END_LOSE))
            {
                STATS.simulations_win_lose++;
                if (simulationsCounter > STATS.max_simulations_win_lose)
                {
                    STATS.max_simulations_win_lose = simulationsCounter;
                }
            }
            else
            {
                STATS.simulations_draw++;
                if (simulationsCounter > STATS.max_simulations_draw)
                {
                    STATS.max_simulations_draw = simulationsCounter;
                }
            }
            return GetScore(terminalState);
        }
        else
        {
            return GetScore(terminalState);
        }
    }

    /**
     * Adds one visit to every node from node up to the root and moves the score into its wins with
     * a sign for the side that made that node's move. A move by seat 0 adds the score; without a
     * human seat every other mover subtracts it. With a human seat that still holds cards, other
     * non-human movers add it and the human's moves subtract it. Example: a playout scored 1
     * passes a node the human moved, whose wins drop by 1, then its parent moved by seat 2, whose
     * wins rise by 1.
     */
    public void BackPropagate(MctsNode node, int score)
    {
        while (node != null)
        {
            node.numberOfSimulations++;
            boolean friendlyOpponent = false;
            if ((_humanIndex >= 0) && (node.players[_humanIndex].size() > 0) && (node.movingPlayerIndex != _humanIndex))
            {
                friendlyOpponent = true;
            }
            if ((node.movingPlayerIndex != 0) && (!friendlyOpponent))
            {
                node.numberOfWins -= score;
            }
            else
            {
                node.numberOfWins += score;
            }
            node = node.parent;
        }
    }

    /**
     * Maps END_WIN to 1, END_LOSE to -1 and LOOP to 0; NOT_TERMINAL goes to
     * Tools.LogAndThrowRuntimeException.
     */
    public int GetScore(MctsNode.ETerminalState terminalState)
    {
        int iRet = -1;
        switch (terminalState)
        {
            case END_WIN:
                iRet = SCORE_WIN;
                break;
            case END_LOSE:
                iRet = SCORE_LOSE;
                break;
            case LOOP:
                iRet = SCORE_DRAW;
                break;
            default:
                Tools.LogAndThrowRuntimeException("INVALID TERMINAL STATE!");
                break;
        }
        return iRet;
    }

    /**
     * Needs a parent and at least one simulation on node. Example: 2 wins in 4 simulations under a
     * parent with 16 gives 0.5 + sqrt(ln 16 / 4), about 0.5 + 0.833 = 1.333.
     */
    public static double UpperConfidenceBoundsOnTrees(MctsNode node)
    {
        double wi = node.numberOfWins;
        double ni = node.numberOfSimulations;
        double t = node.parent.numberOfSimulations;
        return wi / ni + C * Math.sqrt(Math.log(t) / ni);
    }

    /**
     * Builds the root from copies of the given hands, with null opponents leaving seats empty, and
     * sets the human seat, dropping it to -1 when that seat holds no cards.
     */
    private MctsNode InitializeTree(Deck24 table, Deck24 player, Deck24 opponent1, Deck24 opponent2, Deck24 opponent3, int humanIndex)
    {
        MctsNode rootNode = MctsNode.aquire();
        STATS.mcts_nodes_aquired++;
        rootNode.movingPlayerIndex = 0;    // the AI takes the move

        rootNode.table.add(table);
        rootNode.players[0].add(player);
        if (opponent1 != null)
        {
            rootNode.players[1].add(opponent1);
        }
        if (opponent2 != null)
        {
            rootNode.players[2].add(opponent2);
        }
        if (opponent3 != null)
        {
            rootNode.players[3].add(opponent3);
        }
        // check if there's human defined player index
        _humanIndex = humanIndex;
        if ((_humanIndex >= 0) && (rootNode.players[_humanIndex].size() == 0))
        {
            _humanIndex = -1;
        }

        StringBuilder builder = new StringBuilder();
        rootNode.stateHash = rootNode.generateStateHash(builder, MovesProjection.ShouldProjectReversingMove(PanTweaks.ReversingSpades, rootNode.getRemainingPlayersCount()));

        // Expanding the root creates one child per possible first move, which both the shortcut
        // check and the final choice read.
        Expand(rootNode); // expand initially root node to make first move treated as well.
        // Starts the root's visit count at 1; it is the t in UCT for the root's children.
        rootNode.numberOfSimulations = 1; // let's also inflate the simulations counter
        return rootNode;
    }

    /**
     * Returns 0 when only one move exists, the first move that ends in END_WIN, or the lone move
     * not ending in END_LOSE when all others do; -1 otherwise. Example: of three moves, two lose
     * and one is not terminal, so that one's index is returned.
     */
    private int GetRootEndingNodeIndex(MctsNode rootNode)
    {
        if (rootNode.children.length == 1)
        {
            return 0;
        }
        else
        {
            int lostMoves = 0;
            int indexNotLost = -1;
            for (int i = 0; i < rootNode.children.length; i++)
            {
                MctsNode.ETerminalState terminalState = rootNode.children[i].getTerminalState(_humanIndex);
                if (terminalState == MctsNode.ETerminalState.END_WIN)
                {
                    return i;
                }
                else if (terminalState == MctsNode.ETerminalState.END_LOSE)
                {
                    lostMoves++;
                }
                else
                {
                    indexNotLost = i;
                }
            }
            if (lostMoves + 1 == rootNode.children.length)
            {
                return indexNotLost;
            }
        }
        return -1;
    }

    /**
     * Acquires a pooled node, copies the parent's table and hands into it and applies move for
     * playerIndex.
     */
    public static MctsNode CreateNodeFromProjection(final MctsNode parentNode, final Deck24 move, int playerIndex)
    {
        MctsNode node = MctsNode.aquire();
        STATS.mcts_nodes_aquired++;
        node.move.add(move);
        node.table.add(parentNode.table);
        for (int i = 0; i < parentNode.players.length; i++)
        {
            node.players[i].add(parentNode.players[i]);
        }
        UpdateNodeWithProjection(node, move, playerIndex);
        return node;
    }

    /**
     * An empty move means taking cards: for each card GetHighestThree puts in the take deck, one
     * card is removed from the end of the table and that take-deck card is added to the player's
     * hand, which is then sorted again. Otherwise each card goes onto the table and is removed
     * from the hand at the position found by its rank and suit.
     */
    public static void UpdateNodeWithProjection(final MctsNode node, final Deck24 move, int playerIndex)
    {
        node.movingPlayerIndex = playerIndex;
        if (move.size() == 0)
        {
            _takeThreeDeck.clear();
            DeckHelper.GetHighestThree(node.table, _takeThreeDeck);
            for (int i = 0; i < _takeThreeDeck.size(); i++)
            {
                node.table.removeAt(node.table.size() - 1);
                node.players[playerIndex].add(_takeThreeDeck.get(i));
            }
            node.players[playerIndex].sort();
        }
        else
        {
            for (int i = 0; i < move.size(); i++)
            {
                node.table.add(move.get(i));
                int index = node.players[playerIndex].indexOfSortedDeck(move.getRank(i), move.getSuit(i));
                node.players[playerIndex].removeAt(index);
            }
        }
    }

    /**
     * Depth-first search for a node with the given state hash. Only expanded nodes are tested, so
     * an unexpanded leaf never matches. A match on node itself returns at once; otherwise the
     * shallowest match among the subtrees wins, with the first found kept on equal depth.
     */
    public static MctsNode SearchTreeForHashCode(MctsNode node, final String cardsHash)
    {
        if ((node != null) && (node.children != null))
        {
            if (node.stateHash.equals(cardsHash))
            {
                return node;
            }
            MctsNode nodeFound = null;
            for (int i = 0; i < node.children.length; i++)
            {
                MctsNode nodeTemp = SearchTreeForHashCode(node.children[i], cardsHash);
                if (nodeTemp != null)
                {
                    if (nodeFound == null)
                    {
                        nodeFound = nodeTemp;
                    }
                    else
                    {
                        if (nodeTemp.depth < nodeFound.depth)
                        {
                            nodeFound = nodeTemp;
                        }
                    }
                }
            }
            if (nodeFound != null)
            {
                return nodeFound;
            }
        }
        return null;
    }

    /**
     * Returns the greatest depth in the subtree, at least maxDepth, and counts each visited node
     * into STATS.max_nodes.
     */
    public static int GetMaxDepth(MctsNode node, int maxDepth)
    {
        if (node != null)
        {
            STATS.max_nodes++;
            if (node.depth > maxDepth)
            {
                maxDepth = node.depth;
            }
            if (node.children != null)
            {
                for (int i = 0; i < node.children.length; i++)
                {
                    int maxDepth2 = GetMaxDepth(node.children[i], maxDepth);
                    if (maxDepth2 > maxDepth)
                    {
                        maxDepth = maxDepth2;
                    }
                }
            }
        }
        return maxDepth;
    }

}
