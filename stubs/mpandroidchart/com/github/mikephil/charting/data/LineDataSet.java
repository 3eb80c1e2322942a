// Stand-in for MPAndroidChart 2.x LineDataSet: a list of entries drawn as a line in its colour and width.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {

    private final List<Entry> mYVals;
    private int mColor = Color.rgb(140, 234, 255);
    /**
     * The width starts at 1 here, where the library's default is 2.5.
     */
    private float mLineWidth = 1f;

    public LineDataSet(List<Entry> yVals, String label) {
        mYVals = yVals;
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return mYVals.get(index);
    }

    @Override
    public int getEntryCount() {
        return mYVals.size();
    }

    @Override
    public int getColor() {
        return mColor;
    }

    @Override
    public float getLineWidth() {
        return mLineWidth;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setLineWidth(float width) {
        // The width is not clamped here, while the library keeps it between 0.2 and 10.
        mLineWidth = width;
    }

    // Styling that the plain renderer does not draw: straight lines, no circles, values or highlight lines.

    public void setDrawCubic(boolean enabled) {
    }

    public void setCubicIntensity(float intensity) {
    }

    public void setDrawCircles(boolean enabled) {
    }

    public void setDrawValues(boolean enabled) {
    }

    public void setHighLightColor(int color) {
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
    }
}
