/*
 * Animates and draws one playing card on an Android canvas. Setup runs through the constructor or
 * initContext, which decode this card's face bitmap and the back bitmap shared by all cards, then
 * setInitPosition, which fixes the start, current and destination z, scale and flip. The
 * updateDest methods and the inherited move targets set where the card goes, and
 * update(elapsedTime) moves MOVE_CURRENT toward MOVE_DEST each frame. It honours a delay, makes z
 * and scale rise to a peak and fall back, and turns the card inside a sub-window of the duration.
 * render then draws the current frame, squeezing the bitmap while it turns, and rebuilds the hit
 * polygon that containsPoint tests. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.quadaren.pan.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.quadaren.pan.R;
import com.quadaren.pan.helpers.BitmapHelper;
import com.quadaren.pan.helpers.CardHelper;
import com.quadaren.pan.misc.Constants;
import com.quadaren.pan.misc.Polygon;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.misc.Tools;

import java.util.List;

public class CardBitmap extends Model2D<CardBitmapPosition> implements Parcelable {
	/**
	 * Back bitmap shared by every instance, decoded once on first use by GetBMP_BACKSIDE.
	 */
	private static Bitmap BMP_BACKSIDE = null;
	private static final float SCALE_DEFAULT = 1f;

	// members
	private Context _context = null;
	private byte _card = 100;
	private Bitmap BMP_FACESIDE = null;
	/**
	 * Fractions of TIME_DURATION that bound the turn; update multiplies them by the duration, so
	 * 0.25 and 0.75 on a 1s move turn the card between 0.25s and 0.75s.
	 */
	private float FLIP_BEGIN = 0f, FLIP_END = 0f;
	/**
	 * isLockZ reports 0 as locked too; render moves 0 to -1 once the card is idle.
	 */
	private byte _lockZ = -1; /* -1: unlocked, 0: unlock when the animation ends, 1: locked */
	/**
	 * When set, the next render draws nothing and leaves the hit polygon as it was, then clears
	 * the flag.
	 */
	private boolean _skipOnce = false;
	private static Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	
	/**
	 * Points returned by BitmapHelper.GetCenteredBitmapPoints for the back bitmap; updatePolygon
	 * reads the first eight values as four x,y pairs, so this stays null until some card has run
	 * initContext.
	 */
	protected static float[] DEFAULT_POINT_FOR_MAPPING = null; 
	protected Polygon POLY_CURRENT = new Polygon();  /* polygon of the card on the canvas, mapped from the backside bitmap points */
	
	/**
	 * The *_PEAK_TIME values are fractions of TIME_DURATION at which z or scale reaches its peak;
	 * 1 puts the whole move in the rising phase.
	 */
	public float Z_PEAK, Z_PEAK_TIME, SCALE_PEAK, SCALE_PEAK_TIME;
	
	
	/* CardBitmap */
	public CardBitmap(Context context, byte card)
	{super(CardBitmapPosition.class);
		_card = card;
		// With a null context both bitmaps stay unset, so initContext must run before render,
		// getCardWidth or getCardHeight.
		if (context != null)
			initContext(context);
	}

	/**
	 * Context and bitmaps are not parcelled, so initContext must be called on a restored card
	 * before it is drawn.
	 */
	public CardBitmap(Parcel in)
	{super(CardBitmapPosition.class);
		MOVE_START = in.readParcelable(CardBitmapPosition.class.getClassLoader());
		MOVE_CURRENT = in.readParcelable(CardBitmapPosition.class.getClassLoader());
		MOVE_DEST = in.readParcelable(CardBitmapPosition.class.getClassLoader());
		TIME_DURATION = in.readFloat();
		TIME_DELAY = in.readFloat();
		TIME_ELAPSED = in.readFloat();
		LOC_VECTOR = in.readParcelable(PointF.class.getClassLoader());
		// State travels as its ordinal, so reordering EState breaks parcels written before the
		// change.
		_state = Model2D.EState.values()[in.readInt()];
		_card = in.readByte();
		Z_PEAK = in.readFloat();
		Z_PEAK_TIME = in.readFloat();
		SCALE_PEAK = in.readFloat();
		SCALE_PEAK_TIME = in.readFloat();
		FLIP_BEGIN = in.readFloat();
		FLIP_END = in.readFloat();
		_lockZ = in.readByte();
		_skipOnce = in.readByte() == 1;
	}

	/* toString */
	public @Override String toString()
	{
		return String.format("%s {x:%f,y:%f,z:%f} %s, %s", CardHelper.ToString(_card), MOVE_CURRENT.x, MOVE_CURRENT.y, MOVE_CURRENT.z, _lockZ == -1 ? "unlocked" : "locked", _state);
	}
	
	/* initContext */
	public void initContext(Context context)
	{
		_context = context;
		// Decoded at the card size scaled by Settings; GetCardDrawable gives -1 for a card it
		// cannot map.
		BMP_FACESIDE = BitmapHelper.DecodeSampledBitmapFromResource(_context, GetCardDrawable(_card), (int)Settings.getInstance().getScaledToFit(Constants.Development.CARD_WIDTH), (int)Settings.getInstance().getScaledToFit(Constants.Development.CARD_HEIGHT), true);
		initBitmapBackside();
	}

	private void initBitmapBackside()
	{
		GetBMP_BACKSIDE(_context);
		DEFAULT_POINT_FOR_MAPPING = BitmapHelper.GetCenteredBitmapPoints(BMP_BACKSIDE);
	}

	public static Bitmap GetBMP_BACKSIDE(Context context)
	{
		if (BMP_BACKSIDE == null)
			BMP_BACKSIDE = BitmapHelper.DecodeSampledBitmapFromResource(context, R.drawable.card_backside, (int)Settings.getInstance().getScaledToFit(Constants.Development.CARD_WIDTH), (int)Settings.getInstance().getScaledToFit(Constants.Development.CARD_HEIGHT), true);
		return BMP_BACKSIDE;
	}

	public Bitmap getOrgCard(boolean faceside)
	{return faceside ? BMP_FACESIDE : BMP_BACKSIDE;}
	
	/* setInitPosition */
	public void setInitPosition(float startPosX, float startPosY, float startPosZ, float startAngle, float startScale, boolean faceside)
	{
		MOVE_START.z = startPosZ;
		MOVE_START.scale = startScale;
		// +1 shows the face and -1 the back; render picks the face bitmap whenever flip is at
		// least 0.
		MOVE_START.flip = faceside ? 1f : -1f;
		MOVE_CURRENT.z = startPosZ;
		MOVE_CURRENT.scale = startScale;
		MOVE_CURRENT.flip = faceside ? 1f : -1f;
		MOVE_DEST.z = startPosZ;
		MOVE_DEST.scale = startScale;
		MOVE_DEST.flip = faceside ? 1f : -1f;

		// Peak times of 1 make z head toward Z_PEAK and scale toward SCALE_DEFAULT for the whole
		// move, reaching the destination values only at the end.
		Z_PEAK = 0f;
		Z_PEAK_TIME = 1f;
		SCALE_PEAK = SCALE_DEFAULT;
		SCALE_PEAK_TIME = 1f;

		FLIP_BEGIN = FLIP_END = 0f;

		super.setInitPosition(startPosX, startPosY, startAngle);
	}
	public byte getCard()
	{return _card;}
	public float getCardWidth()
	{
		// Uses the destination scale, so the size reported is the size after the move, not the
		// size on screen mid-animation.
		return BMP_BACKSIDE.getWidth() * MOVE_DEST.scale;
	}
	public float getCardHeight()
	{
		return BMP_BACKSIDE.getHeight() * MOVE_DEST.scale;
	}
	// updateDestZ
	public void updateDestZ(float z, float z_peak, float z_peak_time)
	{
		MOVE_DEST.z = z;
		// Start and destination share the new z, so z only changes by passing through Z_PEAK and
		// coming back.
		MOVE_START.z = z;

		Z_PEAK = z_peak;
		Z_PEAK_TIME = z_peak_time;
	}
	// updateDestScale
	public void updateDestScale(float scale, float scale_peak, float scale_peak_time)
	{
		MOVE_DEST.scale = scale;
		// Starting from the current scale lets a new scale change continue smoothly from a move
		// that has not finished.
		MOVE_START.scale = MOVE_CURRENT.scale;

		SCALE_PEAK = scale_peak;
		SCALE_PEAK_TIME = scale_peak_time;
	}
	// updateDestFlip
	public void updateDestFlip(float flip, float flip_begin, float flip_end)
	{
		// The start snaps to a whole side by sign, and a flip of 0 keeps that side: a current flip
		// of 0.3 gives a start of 1 and, with flip 0, a destination of 1, so the card does not
		// turn.
		MOVE_START.flip = MOVE_CURRENT.flip >= 0 ? 1 : -1;
		MOVE_DEST.flip = 0f == flip ? MOVE_START.flip : flip;

		FLIP_BEGIN = flip_begin;
		FLIP_END = flip_end;
	}
	
	// setLockZ
	public void setLockZ(boolean isLockZ)
	{
		// false only marks the unlock as pending; render finishes it once the card has stopped.
		if (isLockZ)
			_lockZ = 1;
		else
			_lockZ = 0;
	}

	public boolean isLockZ()
	{
		return _lockZ == 1 || _lockZ == 0;
	}

	public void skipOnce()
	{_skipOnce = true;}
	
	// updatePolygon
	protected void updatePolygon(Matrix matrix, Polygon polygon, float shiftX, float shiftY)
	{		
		// mapPoints overwrites its array, so it works on a copy to keep the shared static points
		// intact.
		float[] points = new float[ DEFAULT_POINT_FOR_MAPPING.length ];
		for (int i = 0; i < DEFAULT_POINT_FOR_MAPPING.length; ++i)
			points[i] = DEFAULT_POINT_FOR_MAPPING[i];
		matrix.mapPoints(points);
		polygon.clear();
		// The four mapped corners are shifted by the card position, because the matrix used here
		// has no translation.
		polygon.add(points[0]+shiftX, points[1]+shiftY);
		polygon.add(points[2]+shiftX, points[3]+shiftY);
		polygon.add(points[4]+shiftX, points[5]+shiftY);
		polygon.add(points[6]+shiftX, points[7]+shiftY);
	}
	
	// containsPoint
	public boolean containsPoint(float x, float y)
	{
		return POLY_CURRENT.contains(x, y);
	}
	
	/* update */
	public void update(float elapsedTime)
	{
		if (_state == EState.DOES_NOTHING) return;
		try
		{
		float updateFactor;
		TIME_ELAPSED += elapsedTime;
		// The delay is spent first: with a delay of 0.2 and 0.25 accumulated, 0.05 is left as
		// elapsed time and the delay is cleared.
		if (TIME_DELAY > 0)
		{// we can have TIME_DURATION == 0 and at the same time TIME_DELAY > 0
			if (TIME_ELAPSED < TIME_DELAY){_state = EState.PRE_ANIMATE; return;}
			TIME_ELAPSED -= TIME_DELAY;
			TIME_DELAY = 0;
		}
		_state = EState.ANIMATING;
		// On the last frame both times are zeroed, so every later phase check takes its end branch
		// and lands exactly on the destination values.
		if (TIME_DURATION <= 0f || TIME_DURATION <= TIME_ELAPSED)
		{
			updateFactor = 1f;
			TIME_DURATION = TIME_ELAPSED = 0f;
		}
		else updateFactor = TIME_ELAPSED / TIME_DURATION;

		MOVE_CURRENT.x = MOVE_START.x + LOC_VECTOR.x * updateFactor;
		MOVE_CURRENT.y = MOVE_START.y + LOC_VECTOR.y * updateFactor;
		if (MOVE_CURRENT.flip != MOVE_DEST.flip)
		{
			// Before the window the flip keeps its value, inside it the flip ramps, and from the
			// window's end it equals the destination.
			float flip_begin = TIME_DURATION * FLIP_BEGIN;
			float flip_end = TIME_DURATION * FLIP_END;
			if (TIME_ELAPSED >= flip_end)
				MOVE_CURRENT.flip = MOVE_DEST.flip;
			else if (TIME_ELAPSED >= flip_begin)
			{
				float x = flip_end - flip_begin;
				float y = TIME_ELAPSED - flip_begin;
				float ratio;
				if (x == 0) ratio = 1f;
				else ratio = y/x;
				// The window fraction is doubled so the flip runs linearly from -1 to +1 or back:
				// halfway through, a ratio of 0.5 becomes 1 and the flip becomes 0, the edge-on
				// moment.
				ratio *= 2f;
				if (MOVE_DEST.flip >= 0f)
					MOVE_CURRENT.flip = -1f + ratio;
				else MOVE_CURRENT.flip = 1f - ratio;
			}
		}
		MOVE_CURRENT.a = getNewCurrentAngle(MOVE_START.a, MOVE_DEST.a, updateFactor);
		//Z coordinate
		float rise_time = TIME_DURATION * (Z_PEAK_TIME);
		float fall_time = TIME_DURATION - rise_time;
		float x;
		if (TIME_ELAPSED < rise_time)
		{
			x = rise_time;
			if (x == 0) updateFactor = 1f;
			else updateFactor = TIME_ELAPSED/x;
			float z_diff = Z_PEAK - MOVE_START.z;
			MOVE_CURRENT.z = MOVE_START.z + (z_diff * updateFactor);
		}
		else
		{
			x = TIME_ELAPSED - rise_time;
			if (fall_time == 0) updateFactor = 1f;
			else updateFactor = x/fall_time;
			float z_diff = Z_PEAK - MOVE_DEST.z;
			MOVE_CURRENT.z = Z_PEAK - (z_diff * updateFactor);
		}
		//Scale
		rise_time = TIME_DURATION * (SCALE_PEAK_TIME);
		fall_time = TIME_DURATION - rise_time;
		if (TIME_ELAPSED < rise_time)
		{
			x = rise_time;
			if (x == 0) updateFactor = 1f;
			else updateFactor = TIME_ELAPSED/x;
			float scale_diff = SCALE_PEAK - MOVE_START.scale;
			MOVE_CURRENT.scale = MOVE_START.scale + (scale_diff * updateFactor);
		}
		else
		{
			x = TIME_ELAPSED - rise_time;
			if (fall_time == 0) updateFactor = 1f;
			else updateFactor = x/fall_time;
			float scale_diff = SCALE_PEAK - MOVE_DEST.scale;
			MOVE_CURRENT.scale = SCALE_PEAK - (scale_diff * updateFactor);
		}

		if (TIME_ELAPSED >= TIME_DURATION)
		{
			_state = EState.DOES_NOTHING;
			_notifyReadyBitmap = true;
		}
		}
		catch (Exception ex)
		{
			// Logs and rethrows, so callers still see the failure.
			Tools.Log(ex.toString());
			throw ex;
		}
	}
	/* render */
	public void render(Canvas canvas)
	{
		if (null != canvas)
		{
		try
		{
		if (_skipOnce)
		{_skipOnce = false;}
		else
		{
		Bitmap bmpOrg = getOrgCard(MOVE_CURRENT.flip >= 0);
		float[] polyPointsSrc = new float[8];
		float[] polyPointsDst = new float[8];
		// Only a card that is partly turned gets the warp; at exactly +1 or -1 the bitmap is drawn
		// flat.
		if (MOVE_CURRENT.flip != -1 && MOVE_CURRENT.flip != 1)
		{
			// For a 100x160 bitmap at flip 0.5, height_diff is 40*0.5=20 and width_diff is
			// 50*0.5=25, so the card narrows to 50 wide with one side taller than the other; a
			// negative flip flips the sign of the height skew. At flip 0 the width shrinks to
			// nothing.
			float height_diff = bmpOrg.getHeight() / 4 * (MOVE_CURRENT.flip >= 0 ? 1f - MOVE_CURRENT.flip : -1f - MOVE_CURRENT.flip);
			float width_diff = bmpOrg.getWidth() / 2 * (1f - Math.abs(MOVE_CURRENT.flip));
			polyPointsSrc[0] = 0; polyPointsSrc[1] = 0;
			polyPointsSrc[2] = bmpOrg.getWidth(); polyPointsSrc[3] = 0;
			polyPointsSrc[4] = 0; polyPointsSrc[5] = bmpOrg.getHeight();
			polyPointsSrc[6] = bmpOrg.getWidth(); polyPointsSrc[7] = bmpOrg.getHeight();
			polyPointsDst[0] = width_diff; polyPointsDst[1] = height_diff;
			polyPointsDst[2] = bmpOrg.getWidth() - width_diff; polyPointsDst[3] = -height_diff;
			polyPointsDst[4] = width_diff; polyPointsDst[5] = bmpOrg.getHeight() - height_diff;
			polyPointsDst[6] = bmpOrg.getWidth() - width_diff; polyPointsDst[7] = bmpOrg.getHeight() + height_diff;
		}
		// turn 0 draws the card, turn 1 updates the hit polygon
		for (int turn = 0; turn < 2; ++turn)
		{
		// One matrix serves both passes, so it is reset before each pass.
		_matrix.reset();
		if (MOVE_CURRENT.flip != -1 && MOVE_CURRENT.flip != 1)
			_matrix.setPolyToPoly(polyPointsSrc, 0, polyPointsDst, 0, 4);
		// Only the drawing pass moves the bitmap so that its middle sits on the origin before
		// rotating and scaling; the hit pass maps the shared points instead.
		if (turn == 0)
			_matrix.postTranslate(-(bmpOrg.getWidth() / 2), -(bmpOrg.getHeight() / 2));
		// A 90 degree offset is added to the stored angle; ANGLE_DEFAULT skips rotation.
		if (MOVE_CURRENT.a != ANGLE_DEFAULT)
			_matrix.postRotate(MOVE_CURRENT.a + 90);
		if (MOVE_CURRENT.scale != SCALE_DEFAULT)
			_matrix.postScale(MOVE_CURRENT.scale, MOVE_CURRENT.scale);
		if (turn == 0)
		{
			_matrix.postTranslate(MOVE_CURRENT.x, MOVE_CURRENT.y);
			canvas.drawBitmap(bmpOrg, _matrix, _paint);
		}
		else
			updatePolygon(_matrix, POLY_CURRENT, MOVE_CURRENT.x, MOVE_CURRENT.y);
		}
		}

		// After the move ends, a pending Z unlock becomes a real unlock and the ready flag is
		// cleared.
		if (_state == EState.DOES_NOTHING)
		{
				if (_lockZ == 0)
					_lockZ = -1;
				if (_notifyReadyBitmap)
				{
					_notifyReadyBitmap = false;
				}
		}
		}//try End
		catch (Exception ex)
		{
			Tools.Log(ex.toString());
			throw ex;
		}
		}//if End
	}
	/* describeContents */
	public @Override int describeContents()
	{return 0;}
	/* writeToParcel */
	public @Override void writeToParcel(Parcel out, int flags)
	{
		// Field order here must match the Parcel constructor exactly.
		out.writeParcelable(MOVE_START, 0);
		out.writeParcelable(MOVE_CURRENT, 0);
		out.writeParcelable(MOVE_DEST, 0);
		out.writeFloat(TIME_DURATION);
		out.writeFloat(TIME_DELAY);
		out.writeFloat(TIME_ELAPSED);
		out.writeParcelable(LOC_VECTOR, 0);
		out.writeInt(_state.ordinal());
		out.writeByte(_card);
		out.writeFloat(Z_PEAK);
		out.writeFloat(Z_PEAK_TIME);
		out.writeFloat(SCALE_PEAK);
		out.writeFloat(SCALE_PEAK_TIME);
		out.writeFloat(FLIP_BEGIN);
		out.writeFloat(FLIP_END);
		out.writeByte(_lockZ);
		out.writeByte((byte)(_skipOnce ? 1 : 0));
	}
	
	
	// CREATOR
	public static final Parcelable.Creator<CardBitmap> CREATOR = new Parcelable.Creator<CardBitmap>()
	{
		public CardBitmap createFromParcel(Parcel in)
		{return new CardBitmap(in);}
		public CardBitmap[] newArray(int size)
		{return new CardBitmap[size];}
	};
	
	// GetCardIndex
	public static int GetCardIndex(List<CardBitmap> list, byte card)
	{
		// Linear search returning the first match, or -1 when the card is absent.
		for (int i = 0; i < list.size(); ++i)
			if (list.get(i).getCard() == card)
				return i;
		return -1;
	}
	
	// GetCardDrawable
	public static int GetCardDrawable(byte card)
	{
		// Only ranks Ace down to 9 in the four suits have drawables; every other combination falls
		// through to -1.
		CardHelper.ESuit suit = CardHelper.GetSuit(card);
		switch (CardHelper.GetRank(card))
		{
		case Ace:
			switch (suit)
			{
			case Spade: return R.drawable.card_as;
			case Heart: return R.drawable.card_ah;
			case Diamond: return R.drawable.card_ad;
			case Club: return R.drawable.card_ac;
			}
			break;
		case King:
			switch (suit)
			{
			case Spade: return R.drawable.card_ks;
			case Heart: return R.drawable.card_kh;
			case Diamond: return R.drawable.card_kd;
			case Club: return R.drawable.card_kc;
			}
			break;
		case Queen:
			switch (suit)
			{
			case Spade: return R.drawable.card_qs;
			case Heart: return R.drawable.card_qh;
			case Diamond: return R.drawable.card_qd;
			case Club: return R.drawable.card_qc;
			}
			break;
		case Jack:
			switch (suit)
			{
			case Spade: return R.drawable.card_js;
			case Heart: return R.drawable.card_jh;
			case Diamond: return R.drawable.card_jd;
			case Club: return R.drawable.card_jc;
			}
			break;
		case L10:
			switch (suit)
			{
			case Spade: return R.drawable.card_ts;
			case Heart: return R.drawable.card_th;
			case Diamond: return R.drawable.card_td;
			case Club: return R.drawable.card_tc;
			}
			break;
		case L9:
			switch (suit)
			{
			case Spade: return R.drawable.card_9s;
			case Heart: return R.drawable.card_9h;
			case Diamond: return R.drawable.card_9d;
			case Club: return R.drawable.card_9c;
			}
			break;
		}
		return -1;
	}
	
}
