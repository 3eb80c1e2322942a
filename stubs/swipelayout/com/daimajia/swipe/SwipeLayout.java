// Stand-in for daimajia SwipeLayout: the last child is the surface; a horizontal drag pulls it aside to show the bottom view.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    /**
     * Only the Left edge exists here, while the library also offers Right, Top and Bottom edges.
     */
    public enum DragEdge { Left }

    public enum ShowMode { PullOut }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> mSwipeListeners = new ArrayList<>();
    private View mBottomView;
    private ShowMode mShowMode = ShowMode.PullOut;
    private boolean mSwipeEnabled = true;
    /** How far the surface is pulled right: 0 closed, the bottom view's width open. */
    private int mOffset;
    private int mDragStartOffset;
    private float mDownX, mDownY;
    private boolean mDragging;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    /** Only the Left edge drags here, so turning the Right edge off changes nothing. */
    public void setRightSwipeEnabled(boolean rightSwipeEnabled) {
    }

    /**
     * The mode is stored but never read, so the surface always pulls out, unlike the library,
     * where LayDown changes how the bottom view moves.
     */
    public void setShowMode(ShowMode mode) {
        mShowMode = mode;
    }

    /** Makes child the bottom view shown at dragEdge, adding it under the surface when it is not a child yet. */
    public void addDrag(DragEdge dragEdge, View child) {
        if (child.getParent() == null) addView(child, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
        mBottomView = child;
        place();
    }

    public void addSwipeListener(SwipeListener l) {
        mSwipeListeners.add(l);
    }

    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    public View getCurrentBottomView() {
        return mBottomView;
    }

    /**
     * Jumps straight to the open offset, unlike the library, which animates the surface there.
     */
    public void open() {
        moveTo(mBottomView == null ? 0 : mBottomView.getWidth());
    }

    /** Closes at once (smooth or not: the stand-in does not animate). */
    public void close(boolean smooth) {
        moveTo(0);
    }

    private boolean canDrag() {
        return mSwipeEnabled && mBottomView != null && mBottomView.getParent() == this
                && mBottomView != getSurfaceView();
    }

    /** The surface sits mOffset to the right; the bottom view is pulled out along with it, just left of it. */
    private void place() {
        View surface = getSurfaceView();
        if (surface != null && surface != mBottomView) surface.setTranslationX(mOffset);
        if (mBottomView != null) mBottomView.setTranslationX(getPaddingLeft() - mBottomView.getLeft() + mOffset - mBottomView.getWidth());
    }

    private void moveTo(int offset) {
        int width = mBottomView == null ? 0 : mBottomView.getWidth();
        offset = Math.max(0, Math.min(width, offset));
        if (offset == mOffset) return;
        boolean wasClosed = mOffset == 0, wasOpen = mOffset == width;
        mOffset = offset;
        place();
        for (SwipeListener l : new ArrayList<>(mSwipeListeners)) {
            if (wasClosed) l.onStartOpen(this);
            if (wasOpen) l.onStartClose(this);
            l.onUpdate(this, offset, 0);
            if (offset == width) l.onOpen(this);
            if (offset == 0) l.onClose(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        place();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canDrag()) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mDragStartOffset = mOffset;
            mDragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = ev.getX() - mDownX, dy = ev.getY() - mDownY;
            mDragging = Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop() && Math.abs(dx) > Math.abs(dy);
            if (mDragging) {
                getParent().requestDisallowInterceptTouchEvent(true);
                moveTo(mDragStartOffset + (int) dx);
            }
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canDrag()) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onInterceptTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(mDragStartOffset + (int) (ev.getX() - mDownX));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Always reports zero velocity, unlike the library, which passes the release speed
                // and settles by it; here only the half-width mark decides.
                for (SwipeListener l : new ArrayList<>(mSwipeListeners)) l.onHandRelease(this, 0f, 0f);
                if (mOffset > mBottomView.getWidth() / 2) open(); else close(true);
                mDragging = false;
                return true;
        }
        return true;
    }
}
