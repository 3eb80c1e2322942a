// Stand-in for MPAndroidChart 2.x ILineDataSet: read access to a line's entries and its look.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    Entry getEntryForIndex(int index);

    int getEntryCount();

    int getColor();

    float getLineWidth();
}
