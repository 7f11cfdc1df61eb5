/* Stand-in for MPAndroidChart (not served by any registry reachable here): only the members the app calls. */
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption { EaseInOutQuad }
}
