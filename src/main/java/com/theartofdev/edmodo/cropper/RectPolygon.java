/*
 * Holds the four corner points of a quadrilateral, copied from another polygon by set and shifted
 * together by offset.
 */
package com.theartofdev.edmodo.cropper;

import android.graphics.PointF;

public class RectPolygon {
    public PointF ptLT;
    public PointF ptRT;
    public PointF ptRB;
    public PointF ptLB;

    public void set(RectPolygon rectPolygon) {
        // Copies the corner values into new PointF objects, so later offsets move only this polygon.
        ptLT = copyPoint(rectPolygon.ptLT);
        ptRT = copyPoint(rectPolygon.ptRT);
        ptRB = copyPoint(rectPolygon.ptRB);
        ptLB = copyPoint(rectPolygon.ptLB);
    }

    private static PointF copyPoint(PointF p) {
        return p == null ? null : new PointF(p.x, p.y);
    }

    public void offset(float dx, float dy) {
        // Only ptLT is checked; the other three corners are assumed non-null whenever ptLT is.
        if (ptLT == null) {
            return;
        }
        ptLT.offset(dx, dy);
        ptRT.offset(dx, dy);
        ptRB.offset(dx, dy);
        ptLB.offset(dx, dy);
    }
}
