/* Stand-in for MPAndroidChart (not served by any registry reachable here): only the members the app calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;

/** A plain View that keeps the data it is given; it draws no chart. */
public class PieChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private PieData data;

    public PieChart(Context context) { super(context); }
    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public void setData(PieData data) { this.data = data; }
    public PieData getData() { return data; }

    /**
     * These setters ignore their arguments in this stub, unlike MPAndroidChart, where they change
     * the chart's look and touch handling; animateY and highlightValues do nothing either, and no
     * chart is drawn.
     */
    public void setExtraOffsets(float left, float top, float right, float bottom) {}
    public void setDragDecelerationFrictionCoef(float coef) {}
    public void setDrawHoleEnabled(boolean enabled) {}
    public void setHoleColor(int color) {}
    public void setTransparentCircleColor(int color) {}
    public void setTransparentCircleAlpha(int alpha) {}
    public void setHoleRadius(float percent) {}
    public void setTransparentCircleRadius(float percent) {}
    public void setRotationAngle(float angle) {}
    public void setRotationEnabled(boolean enabled) {}
    public void setHighlightPerTapEnabled(boolean enabled) {}
    public void setUsePercentValues(boolean enabled) {}
    public void highlightValues(Object[] highs) {}
    public void animateY(int durationMillis, Easing.EasingOption option) {}
    public void setEntryLabelColor(int color) {}
    public void setEntryLabelTextSize(float size) {}
}
