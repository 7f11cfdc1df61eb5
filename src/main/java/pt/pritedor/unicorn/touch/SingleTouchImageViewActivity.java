/*
 * Displays a zoomable image and three text views that report its state. The activity registers a
 * move listener on the image, and each callback reads the scroll position, visible rectangle and
 * zoom level back from the view and prints them, so the labels always reflect the view's latest
 * state.
 */
package pt.pritedor.unicorn.touch;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.widget.TextView;

import java.text.DecimalFormat;

import pt.pritedor.unicorn.R;

public class SingleTouchImageViewActivity extends Activity {
    private DecimalFormat df;
    private TextView scrollPositionTextView;
    private TextView zoomedRectTextView;
    private TextView currentZoomTextView;

    private TouchImageView  image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_touchimageview);
        // The "#.##" pattern keeps at most two decimals and drops trailing zeros, so 0.3333f
        // prints as "0.33" and 2.0f as "2".
        df = new DecimalFormat("#.##");
        scrollPositionTextView = findViewById(R.id.scroll_position);
        zoomedRectTextView = findViewById(R.id.zoomed_rect);
        currentZoomTextView = findViewById(R.id.current_zoom);

        image = findViewById(R.id.img);
        // The callback reads every value straight from the view rather than receiving it as an
        // argument, so the labels show whatever the view holds at the moment the callback runs.
        image.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {

        	@Override
        	public void onMove() {
            	PointF point = image.getScrollPosition(); // get scroll position
            	RectF rect = image.getZoomedRect(); // get zoomed rect
            	float currentZoom = image.getCurrentZoom(); // get current zoom
            	boolean isZoomed = image.isZoomed(); // get zoomed boolean
            	scrollPositionTextView.setText("x: " + df.format(point.x) + " y: " + df.format(point.y));
            	zoomedRectTextView.setText("left: " + df.format(rect.left) + " top: " + df.format(rect.top) + "\nright: " + df.format(rect.right) + " bottom: " + df.format(rect.bottom));
            	// The zoom factor is concatenated raw, not passed through df, so it keeps full
            	// float precision.
            	currentZoomTextView.setText("getCurrentZoom(): " + currentZoom + " isZoomed(): " + isZoomed);
        	}
    	});
    }
}
