/*
 * Holds counters and timing totals for one best-move search. The search resets it with its planned
 * iteration count and adds to the fields as each select, expand, simulate and backpropagate phase
 * finishes. It reports the totals through toString, and every field is public and written directly
 * by the search code.
 */
package com.quadaren.pan.ai.mcts;

public class MCTSProfiler
{
    public int  iterations;
    public int  simulations_number;
    public int  max_nodes;
    public int  max_depth;
    public int  simulations_win_lose;
    public int  max_simulations_win_lose;
    public int  simulations_draw;
    public int  max_simulations_draw;
    public int  mcts_nodes_aquired;
    public long total_time;
    public long total_time_of_selecting;
    public long total_time_of_expanding;
    public long total_time_of_simulating;
    public long total_time_of_backpropagating;
    public long total_time_of_simulating_1;
    public long total_time_of_simulating_2;
    public long total_time_of_simulating_3;

    /**
     * Sets iterations to the planned count rather than counting rounds, and zeroes every other
     * field so totals from a previous search never carry over.
     */
    public void reset(int maxIterations)
    {
        iterations                    = maxIterations;
        simulations_number            = 0;
        max_nodes                     = 0;
        max_depth                     = 0;
        simulations_win_lose          = 0;
        max_simulations_win_lose      = 0;
        simulations_draw              = 0;
        max_simulations_draw          = 0;
        mcts_nodes_aquired            = 0;
        total_time                    = 0;
        total_time_of_selecting       = 0;
        total_time_of_expanding       = 0;
        total_time_of_simulating      = 0;
        total_time_of_backpropagating = 0;
        total_time_of_simulating_1    = 0;
        total_time_of_simulating_2    = 0;
        total_time_of_simulating_3    = 0;
    }

    @Override
    public String toString()
    {
        // Timers are divided by 1000 and printed with three decimals and an s suffix, so 1234
        // becomes 1.234s; the three numbered simulating timers are reset but never printed.
        return String.format("i/s:[%d/%d], max(n/d):[%d/%d], sim(wl/max-dr/max):[%d/%d-%d/%d], mcts:[%d], TIME:[%.3fs] { sel:[%.3fs]+ exp:[%.3fs]+ sim:[%.3fs]+ bpg:[%.3fs] }",
                iterations, simulations_number, max_nodes, max_depth, simulations_win_lose, max_simulations_win_lose, simulations_draw, max_simulations_draw, mcts_nodes_aquired,
                total_time/1000f,
                total_time_of_selecting/1000f,
                total_time_of_expanding/1000f,
                total_time_of_simulating/1000f,
                total_time_of_backpropagating/1000f);
    }

}
