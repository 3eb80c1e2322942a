// Stand-in for android-gif-drawable's GifDrawable: draws the GIF's first frame and reports the loop finished once its running time has passed.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.MediaController;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GifDrawable extends Drawable implements Animatable, MediaController.MediaPlayerControl {

    private final Bitmap mFirstFrame;
    /** Running time of one loop in ms: the sum of the frame delays. */
    private final int mDuration;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<AnimationListener> mListeners = new CopyOnWriteArrayList<>();
    private boolean mRunning;
    private long mStartTime;
    /** Position in ms while not running. */
    private int mPosition;
    private final Runnable mLoopEnd = new Runnable() {
        @Override
        public void run() {
            mRunning = false;
            mPosition = 0;
            // Always reports loop 0 and stops after one loop, unlike the library, which counts
            // loops and keeps playing as the GIF's loop count allows.
            for (AnimationListener l : mListeners) l.onAnimationCompleted(0);
        }
    };

    /** Reads the GIF resource; it starts running at once. */
    public GifDrawable(Resources res, int id) throws Resources.NotFoundException, IOException {
        byte[] bytes;
        try (InputStream in = res.openRawResource(id)) {
            bytes = in.readAllBytes();
        }
        mFirstFrame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (mFirstFrame == null) throw new IOException("not an image: resource " + id);
        mDuration = loopDuration(bytes);
        start();
    }

    /** Walks the GIF's blocks and adds up each frame's delay (delays under 20 ms count as 100 ms). */
    private static int loopDuration(byte[] b) {
        if (b.length < 13) return 0;
        int i = 13, sum = 0, delay = 0;
        if ((b[10] & 0x80) != 0) i += 3 << ((b[10] & 7) + 1); // global colour table
        while (i < b.length) {
            if ((b[i] & 0xff) == 0x21) { // extension; a graphic control one holds the next frame's delay
                if (i + 5 < b.length && (b[i + 1] & 0xff) == 0xF9) delay = ((b[i + 4] & 0xff) | (b[i + 5] & 0xff) << 8) * 10;
                i = skipSubBlocks(b, i + 2);
            } else if ((b[i] & 0xff) == 0x2C && i + 9 < b.length) { // image descriptor: one frame
                sum += delay < 20 ? 100 : delay;
                delay = 0;
                int flags = b[i + 9] & 0xff;
                i += 10;
                if ((flags & 0x80) != 0) i += 3 << ((flags & 7) + 1); // local colour table
                i = skipSubBlocks(b, i + 1); // after the LZW code size
            } else {
                break; // trailer
            }
        }
        return sum;
    }

    private static int skipSubBlocks(byte[] b, int i) {
        while (i < b.length && b[i] != 0) i += (b[i] & 0xff) + 1;
        return i + 1;
    }

    public void addAnimationListener(AnimationListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(mFirstFrame, null, getBounds(), mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return mFirstFrame.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mFirstFrame.getHeight();
    }

    @Override
    public void start() {
        if (mRunning) return;
        mRunning = true;
        mStartTime = SystemClock.uptimeMillis() - mPosition;
        mHandler.postDelayed(mLoopEnd, mDuration - mPosition);
    }

    @Override
    public void stop() {
        mPosition = getCurrentPosition();
        mRunning = false;
        mHandler.removeCallbacks(mLoopEnd);
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void pause() {
        stop();
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    @Override
    public int getCurrentPosition() {
        return mRunning ? (int) Math.min(mDuration, SystemClock.uptimeMillis() - mStartTime) : mPosition;
    }

    @Override
    public void seekTo(int position) {
        boolean running = mRunning;
        stop();
        mPosition = Math.max(0, Math.min(mDuration, position));
        if (running) start();
    }

    @Override
    public boolean isPlaying() {
        return mRunning;
    }

    @Override
    public int getBufferPercentage() {
        return 100;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
