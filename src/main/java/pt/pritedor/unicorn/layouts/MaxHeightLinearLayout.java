/*
 * A LinearLayout that caps its own measured height at a dp value taken from the maxHeightDp XML
 * attribute or from setMaxHeightDp. On each measure pass it converts the cap to pixels and, when
 * the parent's limit is looser or absent, replaces the height spec with an AT_MOST spec at the cap
 * before LinearLayout measures.
 */
package pt.pritedor.unicorn.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.utils.Utils;

public class MaxHeightLinearLayout extends LinearLayout {
    /**
     * Zero means no cap. Only the two-argument constructor reads the attribute, so the other
     * constructors start uncapped.
     */
    private int maxHeightDp;

    public MaxHeightLinearLayout(Context context) {
        super(context);
    }

    public MaxHeightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MaxHeightLinearLayout, 0, 0);

        try {
            maxHeightDp = ta.getInteger(R.styleable.MaxHeightLinearLayout_maxHeightDp, 0);
        } finally {
            ta.recycle();
        }
    }

    public MaxHeightLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMaxHeightDp(int maxHeightDp) {
        this.maxHeightDp = maxHeightDp;
        // requestLayout reruns onMeasure with the new cap, and invalidate redraws the result.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSpec = heightMeasureSpec;
        // Recomputed on every pass. For example, with a cap of 400px, a parent spec of EXACTLY 600
        // becomes AT_MOST 400, while AT_MOST 300 is left as it is.
        int maxHeight = Utils.dpsToPixel(UnicornApplication.getAppContext(), maxHeightDp);
        // no max height (0) keeps the parent's limit, as does a parent's limit below it
        if (maxHeightDp > 0 && (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                || MeasureSpec.getSize(heightMeasureSpec) > maxHeight))
            heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightSpec);
    }
}
