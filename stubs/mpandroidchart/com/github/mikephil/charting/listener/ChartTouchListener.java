// Stand-in for MPAndroidChart 2.x ChartTouchListener: the gesture kinds reported to OnChartGestureListener.
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {

    public enum ChartGesture { NONE, DRAG, SINGLE_TAP }
}
