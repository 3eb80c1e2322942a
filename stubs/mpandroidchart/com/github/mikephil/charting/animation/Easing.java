// Stand-in for MPAndroidChart 2.x Easing: the easing option the app names (Chart.animateY applies it).
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption { EaseInCubic }
}
