// Stand-in for MPAndroidChart's ViewPortHandler: the chart's content area in pixels. The stand-in
// charts do not zoom, so the horizontal scale is always 1.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF contentRect = new RectF();

    public void setContentRect(float left, float top, float right, float bottom) {
        contentRect.set(left, top, right, bottom);
    }

    public RectF getContentRect() {
        return contentRect;
    }

    public float contentWidth() {
        return contentRect.width();
    }

    public float getScaleX() {
        return 1f;
    }
}
