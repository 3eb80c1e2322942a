// Stand-in for daimajia SwipeLayout's ArraySwipeAdapter: an ArrayAdapter whose rows are SwipeLayouts.
package com.daimajia.swipe.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Unlike the library, there is no item manager to track or close open rows.
 */
public abstract class ArraySwipeAdapter<T> extends ArrayAdapter<T> {

    public ArraySwipeAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    /** The id of the SwipeLayout inside the row at position. */
    public abstract int getSwipeLayoutResourceId(int position);
}
