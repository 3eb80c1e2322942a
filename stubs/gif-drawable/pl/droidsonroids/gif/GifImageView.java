// Stand-in for android-gif-drawable's GifImageView: an ImageView that shows GIF resources through GifDrawable.
package pl.droidsonroids.gif;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

public class GifImageView extends ImageView {

    /**
     * GIFs set through layout src or background attributes stay plain drawables here; the
     * library's view loads them as GifDrawable too.
     */
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A GIF resource becomes a GifDrawable; anything else is shown as ImageView shows it. */
    @Override
    public void setImageResource(int resId) {
        try {
            setImageDrawable(new GifDrawable(getResources(), resId));
        } catch (IOException | Resources.NotFoundException e) {
            super.setImageResource(resId);
        }
    }
}
