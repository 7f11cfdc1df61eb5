/*
 * Hosts a pager whose pages are zoomable images built on demand from a fixed array of drawable
 * ids. The adapter creates a new view for each position the pager asks for and removes it when the
 * pager releases that position, so no page views are kept between uses.
 */
package pt.pritedor.unicorn.touch;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import pt.pritedor.unicorn.R;

public class ViewPagerExampleActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_viewpager_example);
        ExtendedViewPager pager = (ExtendedViewPager) findViewById(R.id.view_pager);
        pager.setAdapter(new TouchImageAdapter());

    }

    /**
     * Static nested class, so it holds no reference to the enclosing activity; it needs only the
     * container's context.
     */
    static class TouchImageAdapter extends PagerAdapter {

        private static int[] images = {
                R.drawable.atento, R.drawable.atento, R.drawable.atento, R.drawable.atento,
                R.drawable.atento, 
        };

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // A new view is built every time the pager requests this position, and none is cached
            // for reuse.
            TouchImageView img = new TouchImageView(container.getContext());
            img.setImageResource(images[position]);
            // The view must be added to the container here, because the pager only tracks the
            // returned object and does not attach it itself.
            container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return img;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object received here is the view returned by instantiateItem, so casting it to
            // View and removing it undoes the earlier addView.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // its key object.
            return view == object;
        }

    }
}
