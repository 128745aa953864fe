/*
 * Base for animated 2D models. It holds start, current and destination positions of type T, plus
 * duration, delay and elapsed-time counters and a three-value state. Callers set an initial
 * position, set the times, set a destination (which copies current into start) and call
 * moveUpdated(). The subclass update() then moves current from start toward the destination as
 * time passes, and render() draws current.
 */
package com.quadaren.pan.models;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

public abstract class Model2D<T extends Model2DPosition> implements IModel
{
    protected static final float ANGLE_DEFAULT = 270.0f;

    protected Matrix _matrix = new Matrix();
    protected final Object _locker = new Object();

    /**
     * Built by reflection from T's no-argument constructor; if that fails, the exceptions are only
     * printed.
     */
    protected T MOVE_START = null;
    protected T MOVE_CURRENT = null;
    protected T MOVE_DEST = null;

    protected float TIME_DURATION = 0;
    protected float TIME_DELAY = 0;
    protected float TIME_ELAPSED = 0;

    protected Model2D.EState _state = Model2D.EState.DOES_NOTHING;

    /**
     * Displacement from current to destination, recomputed by updateDestPosition().
     */
    protected PointF LOC_VECTOR = new PointF();

    protected boolean _notifyReadyBitmap = false;

    protected Class<T> _t_reference;

    public Object getLock()
    {
        return _locker;
    }

    public Model2D(Class<T> classRef)
    {
        _t_reference = classRef;
        try
        {
            MOVE_START = _t_reference.newInstance();
            MOVE_CURRENT = _t_reference.newInstance();
            MOVE_DEST = _t_reference.newInstance();
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Start, current and destination all take the same values, so the model sits still until a new
     * destination is set.
     */
    public void setInitPosition(float startPosX, float startPosY, float startAngle)
    {
        MOVE_START.x = startPosX;
        MOVE_START.y = startPosY;
        MOVE_START.a = startAngle;

        MOVE_CURRENT.x = startPosX;
        MOVE_CURRENT.y = startPosY;
        MOVE_CURRENT.a = startAngle;

        MOVE_DEST.x = startPosX;
        MOVE_DEST.y = startPosY;
        MOVE_DEST.a = startAngle;

        LOC_VECTOR.set(0, 0);

        _state = EState.PRE_ANIMATE;
    }

    public EState getState()
    {
        return _state;
    }

    /**
     * Returns the live object, so later updates change what the caller holds.
     */
    public T getCurrentPosition()
    {
        return MOVE_CURRENT;
    }

    public T getDestinationPosition()
    {
        return MOVE_DEST;
    }

    /**
     * Elapsed time restarts at 0 each time new times are set.
     */
    public void updateTimes(float duration, float delay)
    {
        TIME_DURATION = duration;
        TIME_DELAY = delay;
        TIME_ELAPSED = 0;
    }

    /**
     * Start is taken from current, so a move that is already running continues smoothly from its
     * present spot.
     */
    public void updateDestPosition(float x, float y, float northAngle)
    {
        MOVE_DEST.x = x;
        MOVE_DEST.y = y;
        MOVE_DEST.a = northAngle;

        MOVE_START.x = MOVE_CURRENT.x;
        MOVE_START.y = MOVE_CURRENT.y;
        MOVE_START.a = MOVE_CURRENT.a;

        LOC_VECTOR.x = MOVE_DEST.x - MOVE_CURRENT.x;
        LOC_VECTOR.y = MOVE_DEST.y - MOVE_CURRENT.y;
    }

    public void moveUpdated()
    {
        _state = EState.PRE_ANIMATE;
    }

    /**
     * Turns along the shorter arc, e.g. current 350, destination 10: diff 340 is over 180, so diff
     * becomes 20 with sign +1, and factor 0.5 gives 360, returned as 0.
     */
    protected float getNewCurrentAngle(float currentAngle, float destinationAngle, float updateFactor)
    {
        float normCurrent = currentAngle % 360;
        if(normCurrent < 0) normCurrent += 360;
        float normDestination = destinationAngle % 360;
        if(normDestination < 0) normDestination += 360;

        float diff = Math.abs(normDestination - normCurrent);
        float sign = (normCurrent < normDestination ? 1f : -1f);
        if(diff > 180.0f)
        {
            diff = 360.0f - diff;
            sign *= -1.0f;
        }
        float angleFactor = diff * updateFactor;
        angleFactor = ((angleFactor % 360) * sign);
        float newAngle = normCurrent + (angleFactor);

        // The direction toward the destination is recomputed from the new angle; if it flips, the
        // step went past the destination and is clamped to it.
        float distanceToNew = Math.abs(normDestination - newAngle);
        float newSign = (newAngle < normDestination ? 1f : -1f);
        newSign *= (distanceToNew > 180 ? -1f : 1f);

        //The destination was overshot, set it directly
        if(sign != newSign)
        {
            newAngle = normDestination;
        }

        if(Float.isNaN(newAngle))
        {
            newAngle = normCurrent;
        }
        return newAngle % 360;
    }

    @Override
    public abstract void update(float elapsedTime);

    @Override
    public abstract void render(Canvas canvas);

    public enum EState
    {
        DOES_NOTHING,
        PRE_ANIMATE,
        ANIMATING,
    }
}
