// Stand-in for MPAndroidChart 2.x Legend: the stand-in chart draws no legend, it only keeps the flag.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
