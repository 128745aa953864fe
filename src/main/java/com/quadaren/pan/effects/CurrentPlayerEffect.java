/*
 * Highlights the cards of one fan by drawing an outline and a tinted backing shape around each
 * card's destination position. setActive builds one stroke path and one fill path per card. render
 * draws all strokes and then all fills, using paints whose colours come from the constructor's
 * context resources. A fan must be set through setActive before render draws anything, and passing
 * a null fan switches the effect off.
 */
package com.quadaren.pan.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.quadaren.pan.R;
import com.quadaren.pan.arrangers.CardsFan;
import com.quadaren.pan.models.CardBitmap;
import com.quadaren.pan.models.CardBitmapPosition;

import java.util.ArrayList;
import java.util.List;

// current player effect class
public class CurrentPlayerEffect {

	/**
	 * Fill and stroke shapes are scaled 7% and 8% beyond the card so they show around its edge;
	 * with a 100x150 bitmap at scale 1 the fill is about 107x160.5 and the stroke 108x162.
	 */
	private final float SCALE_EXT_FILL = 1.07f;
	private final float SCALE_EXT_STROKE = 1.08f;
	/**
	 * The width is applied to paths already transformed into screen coordinates, so the outline
	 * stays 4 pixels wide at any card scale.
	 */
	private final float STROKE_WIDTH = 4.0f;

	// fan
	private CardsFan _fan = null;
	private int _index = -1;

	// animation
	private boolean _active = false;
	private long _totalTime = 0;

	// painting
	private Paint _paintFill = null;
	private Paint _paintStroke = null;
	private List<Path> _pathsFill = new ArrayList<Path>();
	private List<Path> _pathsStroke = new ArrayList<Path>();

	public CurrentPlayerEffect(Context context) {
		_paintFill = new Paint();
		_paintFill.setColor(context.getResources().getColor(R.color.current_player_effect_fill));
		_paintFill.setStyle(Paint.Style.FILL);
		_paintStroke = new Paint();
		_paintStroke.setColor(context.getResources().getColor(R.color.current_player_effect_stroke));
		_paintStroke.setStyle(Paint.Style.STROKE);
		_paintStroke.setStrokeWidth(STROKE_WIDTH);
	}

	public void setActive(CardsFan fan, int index) {

		_fan = fan;
		_index = index;
		_active = fan != null;

		_totalTime = 0;

		if (_active) {

			// Old paths are dropped, so each activation holds exactly one fill path and one stroke
			// path per card of the new fan.
			_pathsFill.clear();
			_pathsStroke.clear();

			Matrix matrix = new Matrix();
			float width = 0, height = 0;
			RectF rect=null;
			float roundCorner=0;

			// build path for each fan card
			CardBitmapPosition pos;
			for (int i = 0; i < _fan.getCards().size(); i++) {

				CardBitmap cb = _fan.getCards().get(i);
				pos = cb.getDestinationPosition();

				// Size and corner radius come from the first card's bitmap and are reused for
				// every card; for example, a width of 150 gives a corner radius of 10.
				if (i==0) {
					Bitmap bmp = cb.getOrgCard(_index==0);
					width = bmp.getWidth();
					height = bmp.getHeight();
					rect = new RectF(0,0,width-1,height-1);
					roundCorner = width/15f;
				}

				// path fill
				matrix.reset();
				// The order matters: the rectangle is centred on the origin, rotated by the card
				// angle plus 90 degrees, scaled about its centre, then moved to the card's
				// destination point.
				matrix.postTranslate(-width / 2f, -height / 2f);
				matrix.postRotate(pos.a + 90);
				matrix.postScale(pos.scale * SCALE_EXT_FILL, pos.scale * SCALE_EXT_FILL);
				matrix.postTranslate(pos.x, pos.y);
				Path pathFill = new Path();
				pathFill.addRoundRect(rect, roundCorner, roundCorner, Path.Direction.CW);
				pathFill.transform(matrix);
				_pathsFill.add(pathFill);

				// path stroke
				matrix.reset();
				matrix.postTranslate(-width / 2f, -height / 2f);
				matrix.postRotate(pos.a+90);
				matrix.postScale(pos.scale*SCALE_EXT_STROKE, pos.scale*SCALE_EXT_STROKE);
				matrix.postTranslate(pos.x, pos.y);
				Path pathStroke = new Path();
				pathStroke.addRoundRect(rect, roundCorner, roundCorner, Path.Direction.CW);
				pathStroke.transform(matrix);
				_pathsStroke.add(pathStroke);
			}
		}
	}

	public void update(float elapsedTime) {
		if (!_active) {
		}
	}

	public void render(Canvas canvas) {
		if (canvas!=null && _active) {

			// Strokes go first so that fills drawn afterwards lie over them where they overlap.
			for(int i=0;i<_pathsStroke.size();i++)
				canvas.drawPath(_pathsStroke.get(i),_paintStroke);

			for(int i=0;i<_pathsFill.size();i++)
				canvas.drawPath(_pathsFill.get(i),_paintFill);
		}
	}
}
