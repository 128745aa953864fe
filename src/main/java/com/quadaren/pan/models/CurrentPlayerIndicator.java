/*
 * Moves and draws one rotated bitmap that circles a center point and points toward the player
 * whose turn it is. markCurrentPlayer() works out a target position and angle from the table
 * position and the player's card fan, then queues a move through the Model2D timing fields. Each
 * update() call interpolates only the angle and rebuilds x and y from the angle and the center set
 * by initialize(). render() draws the bitmap at that spot while the indicator is active, so
 * initialize() must run before the first animated move.
 */
package com.quadaren.pan.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.quadaren.pan.R;
import com.quadaren.pan.arrangers.CardsFan;
import com.quadaren.pan.arrangers.CardsPile;
import com.quadaren.pan.engine.Player;
import com.quadaren.pan.helpers.BitmapHelper;
import com.quadaren.pan.misc.Constants;
import com.quadaren.pan.misc.Geometry;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.misc.Tools;

public class CurrentPlayerIndicator extends Model2D<Model2DPosition>
{
    /**
     * Distance from the center to the indicator; it is always passed through
     * Settings.getScaledToFit before use.
     */
    private static float INDICATOR_RADIUS = 300.0f;

	private Context _context = null;
	private PointF _centerPoint = new PointF();
	private boolean _active = false;
    private boolean _clockwise = true;

	private static Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	/**
	 * Static, so every instance shares it; each constructor call decodes the bitmap again and
	 * replaces it.
	 */
	private static Bitmap BMP_INDICATOR = null;

	public CurrentPlayerIndicator(Context context)
	{
        super(Model2DPosition.class);
		_context = context;
		
		BMP_INDICATOR = BitmapHelper.DecodeSampledBitmapFromResource(_context, R.drawable.current_player_indicator,
                (int)Settings.getInstance().getScaledToFit(Constants.Development.INDICATOR_WIDTH), (int)Settings.getInstance().getScaledToFit(Constants.Development.INDICATOR_HEIGHT), true);
	}

	/**
	 * update() places the indicator relative to this point, not relative to the destination x and
	 * y.
	 */
	public void initialize(float centerX, float centerY)
	{
        _centerPoint.x = centerX;
        _centerPoint.y = centerY;
	}

    public Bitmap getOriginal()
    {
        return BMP_INDICATOR;
    }

	public void setActive(boolean active)
	{
		_active = active;
	}

	public boolean isActive()
	{
		return _active;
	}

	/**
	 * A null player deactivates the indicator, which stops update() and hides it in render().
	 */
	public void markCurrentPlayer(Player gamePlayer, CardsPile table, boolean clockwise)
	{
		if(gamePlayer != null)
		{
            Model2DPosition pos = CalculateIndicatorPosition(table.getMainPosition(), gamePlayer.getFan());

            //First time, set initial positions
            if(!isActive())
            {
                setActive(true);

                // The first placement snaps: start, current and destination are all set to the
                // target, and a zero duration makes the next update use factor 1.
                setInitPosition(pos.x, pos.y, pos.a);
                updateTimes(0, 0);
            }
            else
            {
                // Later moves animate from wherever the indicator currently is, over the standard
                // duration adjusted by the game-speed setting.
                updateTimes(Settings.getInstance().GameSpeed.getAnimationSpeedValue(Constants.Speed.DURATION_STANDARD), 0);
            }
            updateDestPosition(pos.x, pos.y, pos.a);
            moveUpdated();

            // Stored after the move is queued; update() reads it on the following frames to choose
            // the turning direction.
            _clockwise = clockwise;
		}
		else
		{
			setActive(false);
		}
	}

    public static Model2DPosition CalculateIndicatorPosition(Model2DPosition posStart, CardsFan fan)
    {
        float posFanX = fan.getCenterPoint().x;
        float posFanY = fan.getCenterPoint().y;

        // The aim point is the fan center when the fan is empty, the first card with one card, and
        // the midpoint of the first and last card otherwise.
        int size = fan.getCards().size();
        if(size > 0)
        {
            CardBitmapPosition pos = fan.getFanPosition(0);
            posFanX = pos.x;
            posFanY = pos.y;
            if(size > 1)
            {
                pos = fan.getFanPosition(size - 1);
                float posFanX2 = pos.x;
                float posFanY2 = pos.y;
                PointF p = Geometry.GetMiddlePoint(posFanX, posFanY, posFanX2, posFanY2);
                posFanX = p.x;
                posFanY = p.y;
            }
        }

        PointF pointStart = new PointF(posStart.x, posStart.y);
        PointF pointEnd = new PointF(posFanX, posFanY);
        PointF vector = Geometry.GetVector(pointStart, pointEnd);

        double angle = Geometry.GetVectorAngle(vector);

        // A NaN angle, such as one from a zero-length vector when the aim point equals the start,
        // falls back to ANGLE_DEFAULT.
        if(Float.isNaN((float)angle))
        {
            angle = ANGLE_DEFAULT;
            Tools.Log("NaN [CalculateIndicatorPosition]");
        }

        return CalculateIndicatorMidPosition(pointStart, angle);
    }

    private static Model2DPosition CalculateIndicatorMidPosition(PointF pointCentre, double angle)
    {
        // Both radii come from the same expression, so the min below always yields that single
        // scaled radius.
        float indicatorRadiusByX = Settings.getInstance().getScaledToFit(INDICATOR_RADIUS);
        float indicatorRadiusByY = Settings.getInstance().getScaledToFit(INDICATOR_RADIUS);

        PointF pointIndicator = Geometry.MovePoint(pointCentre, angle,
                indicatorRadiusByX < indicatorRadiusByY ? indicatorRadiusByX : indicatorRadiusByY);

        Model2DPosition indicatorPosition = new Model2DPosition();
        indicatorPosition.x = pointIndicator.x;
        indicatorPosition.y = pointIndicator.y;
        indicatorPosition.a = (float)angle;

        return indicatorPosition;
    }

    @Override
    protected float getNewCurrentAngle(float currentAngle, float destinationAngle, float updateFactor)
    {
        // Both angles are brought into [0, 360), then the destination is raised above the current
        // angle so diff is the clockwise sweep in [0, 360).
        float normCurrent = currentAngle % 360;
        if(normCurrent < 0) normCurrent += 360;
        float normDestination = destinationAngle % 360;
        if(normDestination < 0) normDestination += 360;

        if(normCurrent > normDestination) normDestination += 360;
        float diff = normDestination - normCurrent;

        // Counter-clockwise takes the other arc; a sweep under 10 degrees becomes more than a full
        // turn, e.g. current 90 and destination 85 give diff 355, then 5, then 365.
        if(!_clockwise)
        {
            diff = 360 - diff;
            if(Math.abs(diff) < 10) diff += 360;
        }
        float angleUpdate = diff * updateFactor;
        // The result is not wrapped: current 350, destination 10, factor 0.5 gives diff 20 and 360
        // clockwise, or diff 340 and 180 counter-clockwise.
        angleUpdate = ((angleUpdate % 360) * (_clockwise ? 1 : -1));

        float newAngle = normCurrent + angleUpdate;
        if(Float.isNaN(newAngle))
        {
            newAngle = normCurrent;
        }
        return newAngle;
    }

    @Override
	public void update(float elapsedTime)
	{
		if(isActive() && _state != EState.DOES_NOTHING)
        {
			try
			{
				// Time in excess of the delay carries over into the animation instead of being
				// dropped.
				TIME_ELAPSED += elapsedTime;
                if(TIME_DELAY > 0)
                {
                    if(TIME_ELAPSED < TIME_DELAY)
                    {
                        _state = EState.PRE_ANIMATE;
                        return;
                    }
                    else
                    {
                        TIME_ELAPSED -= TIME_DELAY;
                        TIME_DELAY = 0;
                    }
                }

                _state = EState.ANIMATING;
                float updateFactor = 1;
                // Once elapsed time reaches the duration, both timers reset to 0 and the factor
                // stays 1, so the last frame lands exactly on the destination angle.
                if(TIME_DURATION > 0 && TIME_DURATION > TIME_ELAPSED)
                {
                    updateFactor = TIME_ELAPSED / TIME_DURATION;
                }
                else
                {
                    TIME_DURATION = TIME_ELAPSED = 0;
                }

                //Only angle is closed in 360 degrees, position is calculated from angle
                MOVE_CURRENT.a = getNewCurrentAngle(MOVE_START.a, MOVE_DEST.a, updateFactor);
                Model2DPosition newPos = CalculateIndicatorMidPosition(_centerPoint, MOVE_CURRENT.a);
                MOVE_CURRENT.x = newPos.x;
                MOVE_CURRENT.y = newPos.y;

                // After the reset above both timers are 0, so this also ends the animation on the
                // frame that reaches the duration.
                if(TIME_ELAPSED >= TIME_DURATION)
                {
                    //Animation ends
                    _state = EState.DOES_NOTHING;
                    _notifyReadyBitmap = true;
                }
            }
            catch(Exception ex)
            {
                Tools.Log(ex.toString());
                throw ex;
            }
        }
    }

	@Override
	public void render(Canvas canvas)
	{
		if(canvas != null && isActive())
		{
			try
			{
				Bitmap bmpOrg = getOriginal();
				_matrix.reset();
				// The bitmap is centered on the origin, rotated, then moved to the current
				// position, so it turns about its own middle.
				_matrix.postTranslate(-(bmpOrg.getWidth() / 2), -(bmpOrg.getHeight() / 2));
                // An angle equal to ANGLE_DEFAULT is drawn unrotated; any other angle is offset by
                // 90 degrees.
                if(MOVE_CURRENT.a != ANGLE_DEFAULT) _matrix.postRotate(MOVE_CURRENT.a + 90);
                _matrix.postTranslate(MOVE_CURRENT.x, MOVE_CURRENT.y);

				canvas.drawBitmap(bmpOrg, _matrix, _paint);

				// The ready flag is cleared on the first draw after the animation ends.
				if(_state == EState.DOES_NOTHING && _notifyReadyBitmap)
				{
					_notifyReadyBitmap = false;
				}
			}
			catch(Exception ex)
			{
				Tools.Log(ex.toString());
				throw ex;
			}
		}
	}
}
