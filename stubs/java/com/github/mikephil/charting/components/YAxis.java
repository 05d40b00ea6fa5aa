// Stand-in for MPAndroidChart's YAxis: a value axis, left or right (top or bottom in a horizontal chart),
// with extra room below and above the data as a percentage of its range.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private final AxisDependency dependency;
    private float spaceBottom = 10f;
    private float spaceTop = 10f;

    public YAxis(AxisDependency dependency) {
        this.dependency = dependency;
    }

    public AxisDependency getAxisDependency() {
        return dependency;
    }

    public void setSpaceBottom(float percent) {
        spaceBottom = percent;
    }

    public float getSpaceBottom() {
        return spaceBottom;
    }

    public float getSpaceTop() {
        return spaceTop;
    }

    public enum AxisDependency {
        LEFT, RIGHT
    }
}
