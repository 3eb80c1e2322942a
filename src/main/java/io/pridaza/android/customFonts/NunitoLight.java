/*
 * TextView subclass that swaps in a typeface from the app assets when it is inflated from XML.
 */
package io.pridaza.android.customFonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the asset font fonts/Nunito-Light.ttf.
 */
public class NunitoLight extends TextView {

    public NunitoLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A new Typeface is loaded from assets for every instance.
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Nunito-Light.ttf"));
    }
}
