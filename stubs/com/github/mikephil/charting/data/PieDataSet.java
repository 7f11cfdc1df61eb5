/* Stand-in for MPAndroidChart (not served by any registry reachable here): only the members the app calls. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.List;

public class PieDataSet {
    private final List<PieEntry> values;
    private List<Integer> colors;

    public PieDataSet(List<PieEntry> values, String label) { this.values = values; }

    public List<PieEntry> getValues() { return values; }
    public List<Integer> getColors() { return colors; }
    public void setColors(List<Integer> colors) { this.colors = colors; }
    public void setSliceSpace(float space) {}
    public void setSelectionShift(float shift) {}
    public void setValueFormatter(IValueFormatter formatter) {}
}
