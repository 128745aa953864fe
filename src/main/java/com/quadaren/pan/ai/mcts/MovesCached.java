/*
 * Keeps a fixed set of 50 reusable move slots, each with a pooled deck, which the search fills and
 * clears instead of allocating per step; SIZE marks how many slots are in use.
 */
package com.quadaren.pan.ai.mcts;

import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.models.Deck24;

public class MovesCached
{
    public static class MoveDetails
    {
        public Deck24  move      = null;
        public boolean available = true;
        public int     childIndex;
    }

    private static final int   MAX_MOVES = 50;

    public MoveDetails[]       MOVES     = null;
    public int                 SIZE      = 0;

    public MovesCached()
    {
        MOVES = new MoveDetails[MAX_MOVES];

        for (int i = 0; i < MOVES.length; i++)
        {
            MOVES[i] = new MoveDetails();
            MOVES[i].move = Deck24.acquire();
            MOVES[i].available = true;
            MOVES[i].childIndex = -1;
        }
        SIZE = 0;
    }

    public void clear()
    {
        SIZE = 0;
    }

    /**
     * Hands out the next slot with its deck emptied and childIndex set to its position; past 50 it
     * reports through Tools.LogAndThrowRuntimeException.
     */
    public MoveDetails add()
    {
        if (SIZE + 1 > MOVES.length)
        {
            Tools.LogAndThrowRuntimeException("PROJECTED MOVES INDEX EXCEEDED (ADD)");
        }
        MoveDetails md = MOVES[SIZE];
        md.move.clear();
        md.available = true;
        md.childIndex = SIZE;
        SIZE++;
        return md;
    }

    /**
     * Shifts later entries down and puts the removed entry just past the new SIZE, so its deck
     * stays available for reuse.
     */
    public void removeAt(int index)
    {
        if ((index < 0) || (index >= MOVES.length))
        {
            Tools.LogAndThrowRuntimeException("PROJECTED MOVES INDEX EXCEEDED (REMOVEAT)");
        }
        MoveDetails m = MOVES[index];
        for (int i = index + 1; i < SIZE; i++)
        {
            MOVES[i - 1] = MOVES[i];
        }
        SIZE--;
        MOVES[SIZE] = m;
    }

    /**
     * Returns every slot's deck to the pool and nulls it, so a released cache is not reused;
     * findBestMove makes a new one for each search.
     */
    public void release()
    {
        for (int i = 0; i < MOVES.length; i++)
        {
            MOVES[i].move.release();
            MOVES[i].move = null;
        }
    }

}
