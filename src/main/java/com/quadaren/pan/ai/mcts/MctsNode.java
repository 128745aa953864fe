/*
 * Represents one game state in the search tree: the table, up to four hands, the move that led
 * here and who made it, plus win and visit counts. The constructor is private, so nodes come from
 * a shared object pool, and release returns a whole subtree to it. The pool clears each returned
 * node so its decks are handed out again empty. Terminal checks look at which hands are empty,
 * either from seat 0's side or, when a human seat is given, from the side of every seat except
 * that one.
 */
package com.quadaren.pan.ai.mcts;

import com.quadaren.pan.ai.PanLogic;
import com.quadaren.pan.misc.PoolForPan;
import com.quadaren.pan.models.Deck24;

public class MctsNode
{
    private static final int                                MCTSNODE_POOL_SIZE  = 100000;

    /**
     * Created lazily on the first getPool call and shared by every node.
     */
    private static PoolForPan<MctsNode>                     _pool               = null;
    /**
     * Counts nodes built because the pool had none to hand out.
     */
    private static int                                      TOTAL_MCTSNODE_NEW  = 0;

    public int                                              movingPlayerIndex   = 0;
    public int                                              numberOfWins        = 0;
    public int                                              numberOfSimulations = 0;
    public MctsNode                                         parent              = null;
    public MctsNode[]                                       children            = null;
    public int                                              depth               = 0;
    /**
     * The move, table and hand decks are made once per node and emptied by clear, never replaced,
     * so setup code adds into them.
     */
    public Deck24                                           move                = Deck24.newInstance();
    public Deck24                                           table               = Deck24.newInstance();
    public Deck24[]                                         players             = new Deck24[4];
    public String                                           stateHash;

    public static PoolForPan<MctsNode> getPool()
    {
        if (_pool == null)
        {
            _pool = new PoolForPan<MctsNode>(MCTSNODE_POOL_SIZE)
            {
                // Falls back to a new node when the pool returns null, so callers always get a
                // node.
                public MctsNode acquire()
                {
                    MctsNode node = super.acquire();
                    if (node == null)
                    {
                        node = new MctsNode();
                        TOTAL_MCTSNODE_NEW++;
                    }
                    return node;
                }

                // Clears the node first, so a later acquire gets empty decks and no parent or
                // child links.
                public boolean release(MctsNode instance)
                {
                    instance.clear();
                    return super.release(instance);
                }
            };
        }
        return _pool;
    }

    public static MctsNode aquire()
    {
        return getPool().acquire();
    }

    private MctsNode()
    {
        super();
        for (int i = 0; i < players.length; i++)
        {
            players[i] = Deck24.newInstance();
        }
    }

    /**
     * Appends to the existing decks, so it expects a cleared node; a null opponent leaves that
     * seat empty.
     */
    public MctsNode setupNode(Deck24 t, Deck24 p, Deck24 o1, Deck24 o2, Deck24 o3)
    {
        table.add(t);
        players[0].add(p).sort();
        if (o1 != null)
        {
            players[1].add(o1).sort();
        }
        if (o2 != null)
        {
            players[2].add(o2).sort();
        }
        if (o3 != null)
        {
            players[3].add(o3).sort();
        }
        return this;
    }

    public String toString()
    {
        return move == null ? "" : move.toString();
    }

    public int getRemainingPlayersCount()
    {
        return PanLogic.GetRemainingPlayersCount(this.players);
    }

    public static enum ETerminalState
    {
        NOT_TERMINAL, END_WIN, END_LOSE, LOOP
    }

    /**
     * LOOP is never returned here; only the playout sets it.
     */
    public ETerminalState getTerminalState(int humanIndex)
    {
        if (humanIndex == -1)
        {
            // no human player - we consider player 0
            if (players[0].size() == 0)
            {
                // Seat 0 out of cards counts as a win even if other seats still hold cards.
                return ETerminalState.END_WIN;
            }
            for (int i = 1; i < players.length; i++)
            {
                if (players[i].size() > 0)
                {
                    return ETerminalState.NOT_TERMINAL;
                }
            }
            // Reached only when seat 0 is the one seat still holding cards.
            return ETerminalState.END_LOSE;
        }
        else
        {
            // human index is valid - we consider human player
            if (players[humanIndex].size() == 0)
            {
                // With a human seat the outcome is read the other way round: that seat emptying
                // its hand is a loss, and that seat being the only one left with cards is a win.
                return ETerminalState.END_LOSE;
            }
            for (int i = 0; i < players.length; i++)
            {
                if ((i != humanIndex) && (players[i].size() > 0))
                {
                    return ETerminalState.NOT_TERMINAL;
                }
            }
            return ETerminalState.END_WIN;
        }
    }

    /**
     * Releases children before the node itself, depth first, and nulls each child slot.
     */
    public void release()
    {
        if (children != null)
        {
            for (int i = 0; i < children.length; i++)
            {
                children[i].release();
                children[i] = null;
            }
        }
        getPool().release(this);
    }

    /**
     * Same walk as release, except the given node is neither released nor descended into, so it
     * and its whole subtree stay out of the pool.
     */
    public void releaseBut(MctsNode exludedNode)
    {
        if (this != exludedNode)
        {
            if (children != null)
            {
                for (int i = 0; i < children.length; i++)
                {
                    children[i].releaseBut(exludedNode);
                    children[i] = null;
                }
            }
            getPool().release(this);
        }
    }

    public void clear()
    {
        movingPlayerIndex = 0;
        numberOfWins = 0;
        numberOfSimulations = 0;
        move.clear();
        table.clear();
        for (int i = 0; i < players.length; i++)
        {
            players[i].clear();
        }
        parent = null;
        children = null;
        depth = 0;
    }

    public String generateStateHash(final StringBuilder sb, boolean spadesIndicator)
    {
        return PanLogic.GenerateStateHash(sb, table, players, spadesIndicator);
    }
}
