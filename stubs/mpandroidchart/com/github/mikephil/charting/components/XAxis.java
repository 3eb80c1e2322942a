// Stand-in for MPAndroidChart 2.x XAxis: the stand-in chart draws only its line, at the bottom, and no x labels.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition { BOTTOM }

    public void setPosition(XAxisPosition pos) {
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
    }

    public void setSpaceBetweenLabels(int spaceCharacters) {
    }
}
