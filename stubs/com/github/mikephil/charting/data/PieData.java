/* Stand-in for MPAndroidChart (not served by any registry reachable here): only the members the app calls. */
package com.github.mikephil.charting.data;

public class PieData {
    private final PieDataSet dataSet;

    public PieData(PieDataSet dataSet) { this.dataSet = dataSet; }

    public PieDataSet getDataSet() { return dataSet; }
    public void setValueTextSize(float size) {}
    public void setValueTextColor(int color) {}
}
