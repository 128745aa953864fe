/*
 * Keeps up to a fixed number of released objects in an array used as a stack, handing back the
 * most recently released one first, and counts calls for statistics. acquire returns null when the
 * pool is empty, leaving creation to the caller. release refuses an object that is already pooled
 * and drops objects once the pool is full.
 */
package com.quadaren.pan.misc;

import android.support.v4.util.Pools;

/**
 * A very simple pool. It is not thread safe.
 */
public class PoolForPan<T> implements Pools.Pool<T> {
    // Statistic on the biggest reached size of the pool.
    public int mPoolSizeMax = 0;

    /**
     * Acquire and release counters, zeroed by resetStats along with mPoolSizeMax.
     */
    public int mNumberAcquireCall = 0;
    public int mNumberReleaseCall = 0;
    public int mNumberNewInstance = 0;

    private final Object[] mPool;
    /**
     * Number of pooled objects; slots 0 to mPoolSize - 1 are filled and the rest are null.
     */
    public int mPoolSize;

    public PoolForPan(int maxPoolSize) {
        mPoolSize = 0;

        // Tools.LogAndThrowRuntimeException logs and throws, so a size of zero or less never
        // builds a pool.
        if (maxPoolSize <= 0) {
            Tools.LogAndThrowRuntimeException("The max pool size must be > 0");
        }

        mPool = new Object[maxPoolSize];
    }

    @SuppressWarnings("unchecked")
    @Override
    public T acquire() {
        mNumberAcquireCall++;

        T element = null;

        if (mPoolSize > 0) {
            final int lastPooledIndex = mPoolSize - 1;

            element = (T) mPool[lastPooledIndex];

            // Clearing the slot stops the array from holding a reference to an object that is now
            // in use.
            mPool[lastPooledIndex] = null;

            mPoolSize--;
        }

        return element;
    }

    @Override
    public boolean release(T element) {
        mNumberReleaseCall++;

        // Identity scan over the filled slots; storing the same object twice would let two callers
        // acquire it.
        if (isInPool(element)) {
            throw new IllegalStateException("Already in the pool!");
        }

        boolean returnValue = false;

        // When the pool is full the element is not stored and false is returned.
        if (mPoolSize < mPool.length) {
            mPool[mPoolSize] = element;
            mPoolSize++;

            // Store the biggest size reached
            if (mPoolSize > mPoolSizeMax) {
                mPoolSizeMax = mPoolSize;
            }

            returnValue = true;
        }

        return returnValue;
    }

    private boolean isInPool(T element) {
        for (int i = 0; i < mPoolSize; i++) {
            if (mPool[i] == element) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reset statistical values
     */
    public void resetStats() {
        mPoolSizeMax = 0;
        mNumberAcquireCall = 0;
        mNumberReleaseCall = 0;
    }
}
