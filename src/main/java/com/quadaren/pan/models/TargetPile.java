/*
 * Draws a rounded rectangle around a pile and animates its transparency while active. initialize
 * must run before render, since it builds the path from a center point and size. setActive
 * restarts the animation, update advances it by elapsed time and sets the paint alpha, and render
 * draws the fill, then the outline, only while active.
 */
package com.quadaren.pan.models;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.quadaren.pan.R;
import com.quadaren.pan.misc.Constants;
import com.quadaren.pan.misc.Geometry;

public class TargetPile implements IModel {

	public TargetPile(final Context context) {
		_active = false;
		_totalTime = 0;

  		_paintFill = new Paint();
  		_paintFill.setColor(context.getResources().getColor(R.color.target_pile_effect_fill));
  		_paintFill.setStyle(Paint.Style.FILL);

  		_paintStroke = new Paint();
  		_paintStroke.setColor(context.getResources().getColor(R.color.target_pile_effect_stroke));
  		_paintStroke.setStyle(Paint.Style.STROKE);
  		_paintStroke.setStrokeWidth(2.0f);
	}
	
	private final float MAX_OPACITY = 250.0f;
	private final float MIN_OPACITY =  50.0f;
	
	private final float FADE_IN_TIME = 400.0f;
	private final float PULSE_TIME_PER_DEGREE = 8.0f;
	
	private float _x;
	private float _y;
	private float _width;
	private float _height;
    private float _r;
    private RectF _rect;
    private Path _path;
    private boolean _active;
    private long _totalTime;
    private Paint _paintFill = null;
    private Paint _paintStroke = null;
    private float _dynamicOpacity = 0;
    
	public void initialize(float x, float y, float width, float height) {
		_x = x;
		_y = y;
		_width = width;
		_height = height;
		
        // delta pads every side by a fraction of the width. If the scale were 0.1, a width of 100
        // would give deltaX 60 and deltaY of half the height plus 10, with a corner radius of 20.
        final float delta = _width * Constants.Position.TARGET_PILE_SCALE;
		final float deltaX = _width * 0.5f + delta;
		final float deltaY = _height * 0.5f + delta;
		
	    _rect = new RectF(_x - deltaX, _y - deltaY, _x + deltaX, _y + deltaY);
	    _r = _width * 0.2f;
	    
	    _path = new Path();
	    _path.addRoundRect(_rect, _r, _r, Path.Direction.CW);
	}
	
	public void setActive(boolean active) {
		_active = active;
		// Resetting both values makes every activation start again with the fade-in.
		_totalTime = 0;
		_dynamicOpacity = 0;
	}
	public boolean isActive() {
		return _active;
	}
	@Override
	public void update(float elapsedTime) {
		if (_active) {
			_totalTime += elapsedTime;
			float opacityCoefficient;
			// Fade-in phase: for the first 400 time units the coefficient rises linearly from 0.
			// At 200 it is 0.5, giving opacity 125.
			if (_totalTime < FADE_IN_TIME && _dynamicOpacity == 0)
				opacityCoefficient = _totalTime / FADE_IN_TIME;
			else {
				// When the fade-in ends, the floor switches to MIN_OPACITY and _totalTime jumps to
				// 720. At 8 units per degree that is 90 degrees, so the sine starts at its peak of
				// 1 and opacity continues from 250.
				if (_dynamicOpacity == 0) {
					_dynamicOpacity = MIN_OPACITY;
					_totalTime = 360 * 2;
				}
				// Pulse: the angle runs from 0 to 180 degrees every 1440 time units, so the sine
				// goes 0 to 1 to 0 and opacity swings between 50 and 250. At 1080 the angle is 135
				// degrees, the coefficient is about 0.71 and the opacity is 191.
				opacityCoefficient = (float)Math.sin(Geometry.DegToRad( (_totalTime / PULSE_TIME_PER_DEGREE) % 180.0f ));
			}
			int opacity = (int)(_dynamicOpacity + ((MAX_OPACITY - _dynamicOpacity) * opacityCoefficient));
			// Only the fade-in sets the fill alpha. Afterwards the fill keeps its last fade-in
			// value while only the stroke pulses.
			if (_dynamicOpacity == 0)
				_paintFill.setAlpha(opacity);
			_paintStroke.setAlpha(opacity);
		}			
	}

	@Override
	public void render(Canvas gc) {
		// A null canvas or an inactive pile draws nothing.
		if (gc != null && _active) {
	        gc.drawPath(_path, _paintFill);
	        gc.drawPath(_path, _paintStroke);
		}
	}
}
