/*
 * Plane geometry helpers on PointF: degree and radian conversion, moving a point along an angle,
 * vectors, angles and points on a circle. Angles are in degrees from the positive x axis, with
 * cosine applied to x and sine to y, so MovePoint, GetCircumferencePoint and GetVectorAngle share
 * one convention.
 */
package com.quadaren.pan.misc;

import android.graphics.PointF;

public class Geometry {

    public static double DegToRad(double deg) {
        return (Math.PI * deg / 180.0);
    }

    public static double RadToDeg(double rad) {
        return (rad / (Math.PI / 180.0));
    }

    /**
     * Returns a new point distance away in direction angle; e.g. angle 90 adds distance to y only.
     */
    public static PointF MovePoint(PointF startPoint, double angle, double distance) {
        PointF newPoint = new PointF();
        newPoint.x = (float) (startPoint.x + Math.cos(DegToRad(angle)) * distance);
        newPoint.y = (float) (startPoint.y + Math.sin(DegToRad(angle)) * distance);
        return newPoint;
    }

    public static PointF GetVector(PointF startPoint, PointF endPoint) {
        PointF vector = new PointF();
        vector.x = endPoint.x - startPoint.x;
        vector.y = endPoint.y - startPoint.y;
        return vector;
    }

    public static double GetVectorLength(PointF vector) {
        return Math.sqrt(vector.x * vector.x + vector.y * vector.y);
    }

    private static final float VECTOR1X = 1.0f, VECTOR1Y = 0.0f; // (east)
    private static final double VECTOR1_LENGTH = (float) Math.sqrt(VECTOR1X * VECTOR1X + VECTOR1Y * VECTOR1Y);

    /*
     * Angle of the vector measured from the east direction,
     * The result ranges from 0 to 360 degrees
     */
    public static double GetVectorAngle(PointF vector)
    {
        // A zero-length vector makes cosAngle 0 divided by 0, which is NaN; the clamps let NaN
        // pass since both comparisons are false, so NaN is returned and logged.
        double vector_length = GetVectorLength(vector);
        double scalar = vector.x * VECTOR1X + vector.y * VECTOR1Y;
        double cosAngle = scalar / (VECTOR1_LENGTH * vector_length);

        // Clamp against rounding errors
        if (cosAngle > 1.0)
            cosAngle = 1.0;
        else if (cosAngle < -1.0)
            cosAngle = -1.0;

        // acos yields only 0 to 180, so the sign of y chooses the other half.
        double rad = Math.acos(cosAngle);
        double deg = RadToDeg(rad);

        // Negative y maps to the 180..360 range
        if (vector.y < 0.0f)
            deg = 360.0 - deg;

        if (Double.isNaN(deg))
            Tools.Log("NaN [GetVectorAngle]");

        return deg;
    }

    public static PointF GetCircumferencePoint(PointF circleCenter, float radius, float angleDeg) {
        PointF p = new PointF();
        p.x = circleCenter.x + (float) (radius * Math.cos(DegToRad(angleDeg)));
        p.y = circleCenter.y + (float) (radius * Math.sin(DegToRad(angleDeg)));

        return p;
    }

    /**
     * Returns asin(distance / (2 * radius)) in degrees; distance equal to radius gives 30, and
     * distance above twice the radius gives NaN.
     */
    public static double GetAngleBetweenTwoPointsOnCircumeference(float radius, float distance) {
        return RadToDeg(Math.asin(distance/(2.0f*radius)));
    }

    /**
     * Example: 350 and 10 differ by 340, reported as 20; -90 normalizes to 270 because Java's
     * remainder keeps the dividend's sign.
     */
    public static double GetMinAngleDifference(float angle1, float angle2) {
        // Normalize both angles to 0..360 and take the absolute difference, the shorter way round
        float diff = (float) Math.abs(
        (angle1 % 360.0f < 0 ? angle1 % 360.0f + 360 : angle1 % 360.0f) -
        (angle2 % 360.0f < 0 ? angle2 % 360.0f + 360 : angle2 % 360.0f));
        return diff > 180 ? 360 - diff : diff;
    }

    public static PointF GetMiddlePoint( float startX, float startY, float endX, float endY) {
        PointF p = new PointF();
        p.x = (startX + endX) / 2.0f;
        p.y = (startY + endY) / 2.0f;

        return p;
    }
}
