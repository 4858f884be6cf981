package com.theartofdev.edmodo.cropper;

import android.graphics.PointF;

public class RectPolygon {
    public PointF ptLT;
    public PointF ptRT;
    public PointF ptRB;
    public PointF ptLB;

    public void set(RectPolygon rectPolygon) {
        // Copies references, so both polygons share the same PointF objects and later offsets move
        // both.
        ptLT = rectPolygon.ptLT;
        ptRT = rectPolygon.ptRT;
        ptRB = rectPolygon.ptRB;
        ptLB = rectPolygon.ptLB;
    }

    public void offset(float dx, float dy) {
        // A null ptLT means unset; the other three corners are assumed non-null whenever ptLT is
        // set.
        if (ptLT == null) {
            return;
        }
        ptLT.offset(dx, dy);
        ptRT.offset(dx, dy);
        ptRB.offset(dx, dy);
        ptLB.offset(dx, dy);
    }
}
