/* Stand-in for MPAndroidChart (not served by any registry reachable here): only the members the app calls. */
package com.github.mikephil.charting.data;

public class Entry {
    private final float value;

    public Entry(float value) { this.value = value; }

    public float getValue() { return value; }
}
