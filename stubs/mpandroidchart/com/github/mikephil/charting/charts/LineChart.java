// Stand-in for MPAndroidChart 2.x LineChart: draws its data sets as plain lines and highlights the entry nearest a touch.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;

public class LineChart extends Chart {

    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData mData;
    private boolean mHighlightPerDragEnabled = true;
    private boolean mDoubleTapToZoomEnabled = true;
    private ChartTouchListener.ChartGesture mLastGesture = ChartTouchListener.ChartGesture.NONE;
    private boolean mMoved;
    private float mDownX;
    // content rectangle and y-axis range, worked out by frame()
    private float mLeft, mTop, mRight, mBottom, mYMin, mYMax;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        mData = data;
        mHighlight = null;
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        // Stored but never read: this stub cannot zoom at all, while the library zooms in on a
        // double tap unless this is turned off.
        mDoubleTapToZoomEnabled = enabled;
    }

    // There is no zoom, so every x index is visible.
    public int getLowestVisibleXIndex() {
        return 0;
    }

    public int getHighestVisibleXIndex() {
        return (int) getXChartMax();
    }

    public float getXChartMin() {
        return 0f;
    }

    public float getXChartMax() {
        return mData == null ? 0f : mData.getXValCount() - 1;
    }

    public float getYChartMin() {
        frame();
        return mYMin;
    }

    public float getYChartMax() {
        frame();
        return mYMax;
    }

    /** Works out the y-axis range (data range plus 10% each side) and the content rectangle inside the labels. */
    private void frame() {
        float lo = mData == null ? 0f : mData.getYMin();
        float hi = mData == null ? 0f : mData.getYMax();
        float space = hi > lo ? (hi - lo) * 0.1f : Math.max(1f, Math.abs(hi) * 0.1f);
        mYMin = lo - space;
        mYMax = hi + space;
        float d = getResources().getDisplayMetrics().density;
        mPaint.setTextSize(10f * d);
        float labelWidth = 0f;
        for (int i = 0; i < mAxisLeft.getLabelCount(); i++) {
            labelWidth = Math.max(labelWidth, mPaint.measureText(label(mAxisLeft, i)));
        }
        labelWidth += 5f * d;
        mLeft = mExtraLeftOffset * d + labelWidth;
        mRight = getWidth() - mExtraRightOffset * d - labelWidth;
        mTop = 10f * d;
        mBottom = getHeight() - 10f * d;
    }

    private float axisValue(YAxis axis, int i) {
        int n = axis.getLabelCount();
        return n < 2 ? mYMin : mYMin + i * (mYMax - mYMin) / (n - 1);
    }

    private String label(YAxis axis, int i) {
        float v = axisValue(axis, i);
        return axis.getValueFormatter() == null ? String.valueOf(v) : axis.getValueFormatter().getFormattedValue(v, axis);
    }

    private float px(float xIndex) {
        float max = getXChartMax();
        return max <= 0f ? (mLeft + mRight) / 2f : mLeft + xIndex / max * (mRight - mLeft);
    }

    private float py(float val) {
        return mBottom - (val - mYMin) / (mYMax - mYMin) * (mBottom - mTop);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) {
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mInfoPaint);
            return;
        }
        frame();
        drawYAxis(canvas, mAxisLeft, mLeft - 3f, Paint.Align.RIGHT);
        drawYAxis(canvas, mAxisRight, mRight + 3f, Paint.Align.LEFT);
        XAxis xAxis = getXAxis();
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            mPaint.setColor(xAxis.getAxisLineColor());
            mPaint.setStrokeWidth(xAxis.getAxisLineWidth());
            canvas.drawLine(mLeft, mBottom, mRight, mBottom, mPaint);
        }
        canvas.save();
        canvas.clipRect(mLeft, mTop, mRight, mBottom);
        mPaint.setStyle(Paint.Style.STROKE);
        for (ILineDataSet set : mData.getDataSets()) {
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = px(e.getXIndex()), y = py(e.getVal() * mPhaseY);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
            canvas.drawPath(path, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
        canvas.restore();
        Entry e = entryFor(mHighlight);
        if (e != null && mMarkerView != null) {
            mMarkerView.draw(canvas, px(e.getXIndex()), py(e.getVal() * mPhaseY));
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float x, Paint.Align align) {
        if (!axis.isEnabled()) return;
        for (int i = 0; i < axis.getLabelCount(); i++) {
            float y = py(axisValue(axis, i));
            if (axis.isDrawGridLinesEnabled()) {
                mPaint.setColor(axis.getGridColor());
                mPaint.setStrokeWidth(axis.getGridLineWidth());
                canvas.drawLine(mLeft, y, mRight, y, mPaint);
            }
            if (axis.isDrawLabelsEnabled()) {
                mPaint.setColor(axis.getTextColor());
                mPaint.setTextAlign(align);
                canvas.drawText(label(axis, i), x, y + mPaint.getTextSize() / 3f, mPaint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            mPaint.setColor(axis.getAxisLineColor());
            mPaint.setStrokeWidth(axis.getAxisLineWidth());
            float lineX = align == Paint.Align.RIGHT ? mLeft : mRight;
            canvas.drawLine(lineX, mTop, lineX, mBottom, mPaint);
        }
    }

    /** The entry a highlight points at: the first one with its x index in its data set. */
    private Entry entryFor(Highlight h) {
        if (h == null || mData == null || h.getDataSetIndex() >= mData.getDataSets().size()) return null;
        ILineDataSet set = mData.getDataSets().get(h.getDataSetIndex());
        for (int i = 0; i < set.getEntryCount(); i++) {
            if (set.getEntryForIndex(i).getXIndex() == h.getXIndex()) return set.getEntryForIndex(i);
        }
        return null;
    }

    /** Highlights the entry whose x index lies nearest the touched x, then tells the listener and the marker. */
    private void highlightTouch(float touchX) {
        frame();
        float xIndex = mRight > mLeft ? (touchX - mLeft) / (mRight - mLeft) * getXChartMax() : 0f;
        Entry best = null;
        int bestSet = 0;
        for (int s = 0; s < mData.getDataSets().size(); s++) {
            ILineDataSet set = mData.getDataSets().get(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                // Ties keep the earlier entry, so at one x index the first data set wins; the
                // library picks the data set whose value lies nearest the touch in y.
                if (best == null || Math.abs(e.getXIndex() - xIndex) < Math.abs(best.getXIndex() - xIndex)) {
                    best = e;
                    bestSet = s;
                }
            }
        }
        // Touching the entry that is already highlighted leaves it highlighted here, whereas in
        // the library a tap on it clears the highlight and tells the listener that nothing is
        // selected.
        if (best == null || (mHighlight != null && mHighlight.getXIndex() == best.getXIndex()
                && mHighlight.getDataSetIndex() == bestSet)) return;
        mHighlight = new Highlight(best.getXIndex(), bestSet);
        if (mSelectionListener != null) mSelectionListener.onValueSelected(best, bestSet, mHighlight);
        if (mMarkerView != null) {
            mMarkerView.refreshContent(best, mHighlight);
            mMarkerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mMarkerView.layout(0, 0, mMarkerView.getMeasuredWidth(), mMarkerView.getMeasuredHeight());
        }
        invalidate();
    }

    /** A drag highlights (when enabled) as it goes, a tap (when enabled) on release; release ends the gesture. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null) return super.onTouchEvent(event);
        // Only down, move, up and cancel are handled: unlike the library there is no long press,
        // double tap, fling, pinch or pan, so those gesture callbacks never fire.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastGesture = ChartTouchListener.ChartGesture.NONE;
                mMoved = false;
                mDownX = event.getX();
                if (mGestureListener != null) mGestureListener.onChartGestureStart(event, mLastGesture);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mMoved && Math.abs(event.getX() - mDownX) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) break;
                mMoved = true;
                mLastGesture = ChartTouchListener.ChartGesture.DRAG;
                if (mHighlightPerDragEnabled) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    highlightTouch(event.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mMoved) {
                    mLastGesture = ChartTouchListener.ChartGesture.SINGLE_TAP;
                    if (mHighLightPerTapEnabled) highlightTouch(event.getX());
                    if (mGestureListener != null) mGestureListener.onChartSingleTapped(event);
                }
                // falls through: lifting the finger ends the gesture
            case MotionEvent.ACTION_CANCEL:
                if (mGestureListener != null) mGestureListener.onChartGestureEnd(event, mLastGesture);
                break;
        }
        return true;
    }
}
