/* Stand-in for MPAndroidChart (not served by any registry reachable here): only the members the app calls. */
package com.github.mikephil.charting.components;

public class Legend {
    public void setEnabled(boolean enabled) {}
}
