// Stand-in for MPAndroidChart's XAxis: the axis of entry x values (along the bottom of a vertical chart,
// along the left side of a horizontal one).
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    /**
     * This stub defaults to BOTTOM, while the library's XAxis defaults to TOP.
     */
    private XAxisPosition position = XAxisPosition.BOTTOM;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public enum XAxisPosition {
        BOTTOM
    }
}
