/*
 * Keeps a fixed-capacity history of simulation strings and detects when its tail repeats. Entries
 * are appended with add until isFull, and reset empties the buffer by resetting only the count.
 */
package com.quadaren.pan.ai.mcts;

import com.quadaren.pan.misc.Tools;

public class SimulationHistoryHelper {
    private static final int MIN_SIZE = 3;
    private int _size = 0;
    private String[] _simulations;

    public SimulationHistoryHelper(int maxSimulations) {
        _simulations = new String[maxSimulations];
    }

    public void add(String value) {
        if (_size + 1 > _simulations.length) {
            Tools.LogAndThrowRuntimeException("SIMULATION HISTORY HELPER INDEX EXCEEDED (ADD)");
        }
        _simulations[_size] = value;
        _size++;
    }

    public void reset() {
        _size = 0;
    }

    public boolean isFull() {
        return _size == _simulations.length;
    }

    /**
     * For each length from 3 up to half the size, compares the last i entries with the i entries
     * just before them; a single match returns true. For example, A B C A B C matches at i = 3.
     * With fewer than six entries the result is always false.
     */
    public boolean isLooped() {
        boolean leaveLoop = false;
        int index = 0;
        int occurencies = 0;
        for (int i = MIN_SIZE, halfIndex = _size / 2; i <= halfIndex; i++) { // i - sequence length
            for (occurencies = 1; ; ) {
                leaveLoop = false;
                for (int j = 0; j < i; j++) { // j - position within the sequence
                    index = _size - 1 - i * occurencies - j;
                    if (!_simulations[_size - 1 - j].equals(_simulations[index])) {
                        leaveLoop = true;
                        break;
                    }
                }
                if (leaveLoop) {
                    break;
                }
                occurencies++;
                if (occurencies >= 2) {
                    return true;
                }
            }
        }

        return false;
    }
}
