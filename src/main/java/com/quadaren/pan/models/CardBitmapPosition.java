/*
 * Adds z, scale and flip to the inherited position and writes them after the superclass fields as
 * one three-float array.
 */
package com.quadaren.pan.models;

import android.os.Parcel;
import android.os.Parcelable;

public class CardBitmapPosition extends Model2DPosition
{
	public float z = 0f;
	/**
	 * Stays 0 until the owner sets it, as CardBitmap.setInitPosition does.
	 */
	public float scale = 0f;
	public float flip = 0f;
	
	public CardBitmapPosition(){}
	public CardBitmapPosition(Parcel in)
	{
		super(in);
		// A fixed array of three floats is read back, which must match the array written in
		// writeToParcel.
		float[] data = new float[3];
		in.readFloatArray(data);
		z = data[0];
		scale = data[1];
		flip = data[2];
	}
	public @Override CardBitmapPosition clone()
	{
		CardBitmapPosition pos = new CardBitmapPosition();
		// Inherited fields are copied by copyValues, then this class copies its own three.
		super.copyValues(pos);
		pos.z = z;
		pos.scale = scale;
		pos.flip = flip;
		return pos;
	}

	// describeContents
    @Override
	public int describeContents()
    {return 0;}
	// writeToParcel
    @Override
	public void writeToParcel(Parcel out, int flags)
    {
    	super.writeToParcel(out, flags);
    	out.writeFloatArray(new float[] { z, scale, flip });
    }
	// CREATOR
	public static final Parcelable.Creator<CardBitmapPosition> CREATOR = new Parcelable.Creator<CardBitmapPosition>()
	{
		public CardBitmapPosition createFromParcel(Parcel in)
		{return new CardBitmapPosition(in);}
		public CardBitmapPosition[] newArray(int size)
		{return new CardBitmapPosition[size];}
	};

}
