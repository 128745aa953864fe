/*
 * Holds a polygon's vertices in order and tests whether a point lies inside it by the even-odd ray
 * rule. The per-edge line values that test uses are computed lazily and cached. add and clear drop
 * the cache, and contains rebuilds it on its next call, so vertices can be added between tests.
 * getSize gives the bounding-box extent, and copyFrom rebuilds the vertex list from another
 * polygon.
 */
package com.quadaren.pan.misc;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class Polygon {
    private List<PointF> _points = new ArrayList<>();

    /**
     * For the edge from vertex i-1 (wrapping to the last vertex) to vertex i, the edge's x at
     * height y is _constant[i] + y * _multiple[i]; null means these values are not computed yet.
     */
    private List<Float> _constant = null;
    private List<Float> _multiple = null;

    public void clear() {
        _points.clear();

        _constant = null;
        _multiple = null;
    }

    public void add(float x, float y) {
        _constant = null;
        _multiple = null;

        _points.add(new PointF(x, y));
    }

    /**
     * Edge i joins vertex j = i-1, with j starting at the last vertex to close the ring. Solving
     * the line gives multiple = (xj - xi) / (yj - yi) and constant = xi - yi * multiple. A
     * horizontal edge gets constant xi and slope 0 to avoid dividing by zero, and contains never
     * uses such an edge.
     */
    private void precalcValues() {
        int j = _points.size() - 1;
        _constant = new ArrayList<>();
        _multiple = new ArrayList<>();

        for (int i = 0; i < _points.size(); i++) {
            if (_points.get(j).y == _points.get(i).y) {
                _constant.add(_points.get(i).x);
                _multiple.add(0.0f);
            } else {
                _constant.add(
                    _points.get(i).x - (_points.get(i).y * _points.get(j).x) / (_points.get(j).y - _points.get(i).y) + (_points.get(i).y * _points.get(i).x) / (_points.get(j).y - _points.get(i).y)
                );

                _multiple.add(
                    (_points.get(j).x - _points.get(i).x) / (_points.get(j).y - _points.get(i).y)
                );
            }

            j = i;
        }
    }

    /**
     * Flips the result for each edge that crosses height y at an x left of the point. For the
     * square (0,0),(10,0),(10,10),(0,10) and the point (5,5), the left edge gives x 0 < 5, so the
     * result becomes true. The right edge gives 10, which is not < 5, so the result stays true. An
     * empty polygon returns false.
     */
    public boolean contains(float x, float y) {
        if (_constant == null) {
            precalcValues();
        }

        int j = _points.size() - 1;
        boolean oddNodes = false;

        for (int i = 0; i < _points.size(); i++) {
            // One endpoint is strictly below y and the other is at or above it, so a vertex
            // exactly at y is counted once and horizontal edges are skipped.
            if ((_points.get(i).y < y && _points.get(j).y >= y)
                    ||  (_points.get(j).y < y && _points.get(i).y >= y) ) {
                oddNodes ^= (y * _multiple.get(i) + _constant.get(i) < x);
            }

            j = i;
        }

        return oddNodes;
    }

    /**
     * Returns the stored list itself; the cached edge values are reset only by add and clear.
     */
    public List<PointF> getPoints() {
        return _points;
    }

    /**
     * Needs at least one point, since the first point seeds all four bounds; x values from 0 to 9
     * give a width of 10.
     */
    public PointF getSize() {
        float minX = _points.get(0).x;
        float maxX = _points.get(0).x;
        float minY = _points.get(0).y;
        float maxY = _points.get(0).y;

        // The points may be in any order, so the size is taken from the
        // bounding rectangle of the polygon
        for (int i = 1; i < _points.size(); i++) {
            if (_points.get(i).x < minX) {
                minX = _points.get(i).x;
            }

            if (_points.get(i).x > maxX) {
                maxX = _points.get(i).x;
            }

            if (_points.get(i).y < minY) {
                minY = _points.get(i).y;
            }

            if (_points.get(i).y > maxY) {
                maxY = _points.get(i).y;
            }
        }

        // Both bounds are counted as part of the size
        return new PointF(maxX - minX + 1.0f, maxY - minY + 1.0f);
    }

    /**
     * Goes through clear and add so the cached edge values are reset along with the points.
     */
    public void copyFrom(Polygon polygon) {
        clear();

        List<PointF> points = polygon.getPoints();

        for (int i = 0; i < points.size(); i++) {
            add(points.get(i).x, points.get(i).y);
        }
    }
}
