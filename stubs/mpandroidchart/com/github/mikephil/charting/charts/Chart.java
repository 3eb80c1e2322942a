// Stand-in for MPAndroidChart 2.x Chart: the texts, listeners, marker, highlight and y animation of a chart view.
package com.github.mikephil.charting.charts;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class Chart extends ViewGroup {

    public static final int PAINT_INFO = 7;

    protected final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected String mNoDataText = "No chart data available.";
    protected String mDescription = "Description";
    protected OnChartGestureListener mGestureListener;
    protected OnChartValueSelectedListener mSelectionListener;
    protected MarkerView mMarkerView;
    protected float mExtraLeftOffset;
    protected float mExtraRightOffset;
    protected boolean mHighLightPerTapEnabled = true;
    /** The highlighted value, null when none. */
    protected Highlight mHighlight;
    /** Share of each y value drawn, animated from 0 to 1 by animateY. */
    protected float mPhaseY = 1f;
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mInfoPaint.setColor(Color.rgb(247, 189, 51));
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setTextSize(12f * getResources().getDisplayMetrics().density);
    }

    public Paint getPaint(int which) {
        // Any other constant gives null here, while the library also returns its other paints,
        // such as the description paint.
        return which == PAINT_INFO ? mInfoPaint : null;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setDescription(String desc) {
        // The description is kept but never drawn here, while the library draws it at the chart's
        // lower right.
        mDescription = desc;
    }

    public void setOnChartGestureListener(OnChartGestureListener l) {
        mGestureListener = l;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        mSelectionListener = l;
    }

    public void setMarkerView(MarkerView v) {
        mMarkerView = v;
    }

    public void setExtraLeftOffset(float offset) {
        mExtraLeftOffset = offset;
    }

    public void setExtraRightOffset(float offset) {
        mExtraRightOffset = offset;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighLightPerTapEnabled = enabled;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    /** Highlights the first given value, or nothing for null; no listener is told. */
    public void highlightValues(Highlight[] highs) {
        // The library keeps every highlight in the array, but this stub keeps only the first.
        mHighlight = highs == null || highs.length == 0 ? null : highs[0];
        invalidate();
    }

    /** Grows the drawn y values from 0 to their full size over durationMillis, eased in cubically. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        // The easing argument is ignored: the curve is always t cubed, as with the library's
        // EaseInCubic.
        animator.setInterpolator(new TimeInterpolator() {
            @Override
            public float getInterpolation(float t) {
                return t * t * t;
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                mPhaseY = (float) a.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
