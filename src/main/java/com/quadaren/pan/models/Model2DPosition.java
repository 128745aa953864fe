/*
 * Holds a 2D position as x, y and a third float a. clone copies it through copyValues. It crosses
 * an Android Parcel as one three-element float array, which writeToParcel writes and the Parcel
 * constructor reads back in the same x, y, a order.
 */
package com.quadaren.pan.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Model2DPosition implements Parcelable {

	public Model2DPosition() {
		
	}

	@Override
	public Model2DPosition clone() {
		Model2DPosition clone = new Model2DPosition();
		copyValues(clone);
		return clone;
	}
	/**
	 * Copies all three fields into the given object. clone calls it right after creating an empty
	 * instance, so a field added here is cloned too.
	 */
	@SuppressWarnings("static-method")
	protected void copyValues(Model2DPosition clone) {
		clone.x = x;
		clone.y = y;
		clone.a = a;
	}
	
	public float x;
	public float y;
	public float a;

	public Model2DPosition(Parcel p) {
		// The array length must match the three floats written by writeToParcel, because
		// readFloatArray fills the given array in place.
		float[] f = new float[3];
		p.readFloatArray(f);
		x = f[0];
		y = f[1];
		a = f[2];
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeFloatArray(new float[] { x, y, a });
	}
    public static final Parcelable.Creator<Model2DPosition> CREATOR = new Parcelable.Creator<Model2DPosition>() {

		@Override
		public Model2DPosition createFromParcel(Parcel p) {
			return new Model2DPosition(p);
		}

		@Override
		public Model2DPosition[] newArray(int size) {
			return new Model2DPosition[size];
		}

	};
}
