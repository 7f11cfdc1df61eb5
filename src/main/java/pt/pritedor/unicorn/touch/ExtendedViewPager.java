/*
 * Lets a zoomed TouchImageView pan on horizontal drags before the pager turns the page; any other
 * child keeps ViewPager's own test.
 */
package pt.pritedor.unicorn.touch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that lets a zoomed TouchImageView pan before it turns the page.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // dx is negated, as ViewPager itself does for its children. While the image can still
        // scroll that way, it takes the drag.
        if (v instanceof TouchImageView)
            return ((TouchImageView) v).canScrollHorizontally(-dx);
        return super.canScroll(v, checkV, dx, x, y);
    }
}
