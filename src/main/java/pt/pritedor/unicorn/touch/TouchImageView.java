/*
 * Shows a drawable through an image matrix that starts as a centred fit. A pinch scales the image
 * between 1x and MAX_ZOOM around the fingers' focus, and a drag moves it. After every change,
 * fitImage centres the image on any axis where it is smaller than the view and closes any gap at
 * the edges elsewhere. It then passes the matrix to the view and notifies the listener. zoom is
 * relative to the fitted size, and resetZoom restores both the fit and zoom when the drawable or
 * the view's size changes.
 */
package pt.pritedor.unicorn.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image and lets the user zoom it with two fingers and pan it when zoomed.
 */
public class TouchImageView extends ImageView {

    public interface OnTouchImageViewListener {
        void onMove();
    }

    private static final float MAX_ZOOM = 4f;

    private Matrix matrix;
    /**
     * The scale over the fitted scale, kept within 1 to MAX_ZOOM; 1 means the image is exactly
     * fitted.
     */
    private float zoom = 1f;
    private OnTouchImageViewListener touchImageViewListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector's factor is applied to zoom and clamped, and only the ratio is
                // posted; e.g. zoom 3 and factor 2 give 4, so the matrix scales by 4/3.
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                matrix.postScale(newZoom / zoom, newZoom / zoom, detector.getFocusX(), detector.getFocusY());
                zoom = newZoom;
                fitImage();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                matrix.postTranslate(-distanceX, -distanceY);
                fitImage();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return performClick();
            }
        });
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        touchImageViewListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Scrolls are ignored while a pinch runs, so two fingers do not also pan the image. The
        // method always returns true so the view keeps receiving the gesture.
        if (!scaleDetector.isInProgress())
            gestureDetector.onTouchEvent(event);
        return true;
    }

    public float getCurrentZoom() {
        return zoom;
    }

    public boolean isZoomed() {
        return zoom != 1f;
    }

    /** The point of the image, in fractions of its width and height, shown at the centre of the view. */
    public PointF getScrollPosition() {
        RectF visible = getZoomedRect();
        return new PointF(visible.centerX(), visible.centerY());
    }

    /** The part of the image that is shown, in fractions of its width and height. */
    public RectF getZoomedRect() {
        RectF image = imageBounds();
        RectF visible = new RectF(0, 0, getWidth(), getHeight());
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        inverse.mapRect(visible);
        // When the view shows none of the image, the rectangle becomes empty, with all four values
        // 0.
        if (!visible.intersect(image))
            visible.setEmpty();
        // Dividing by the drawable's size gives fractions; e.g. a view that shows the right half
        // of the image gives left 0.5 and right 1.
        return new RectF(visible.left / image.width(), visible.top / image.height(),
                visible.right / image.width(), visible.bottom / image.height());
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF shown = imageBounds();
        matrix.mapRect(shown);
        // One pixel of slack keeps rounding errors from reporting a scroll; e.g. a fitted image at
        // zoom 1 has left at or above 0, so it gives false.
        return direction < 0 ? shown.left < -1 : shown.right > getWidth() + 1;
    }

    private RectF imageBounds() {
        Drawable d = getDrawable();
        int w = d == null ? 0 : d.getIntrinsicWidth();
        int h = d == null ? 0 : d.getIntrinsicHeight();
        // Without a drawable, or without an intrinsic size, the view's own size is used instead,
        // at least 1x1, so these widths never divide by zero.
        return w > 0 && h > 0 ? new RectF(0, 0, w, h) : new RectF(0, 0, Math.max(1, getWidth()), Math.max(1, getHeight()));
    }

    private void resetZoom() {
        // super(context, attrs) may call setImageDrawable before matrix exists, and this check
        // covers that case.
        if (matrix == null)
            return;
        zoom = 1f;
        // CENTER scales the image, keeping its aspect ratio, until it fits the view, then centres
        // it.
        matrix.setRectToRect(imageBounds(), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        fitImage();
    }

    /** Centres the image where it is smaller than the view and keeps its edges on the view's edges elsewhere. */
    private void fitImage() {
        RectF shown = imageBounds();
        matrix.mapRect(shown);
        matrix.postTranslate(shift(shown.left, shown.right, getWidth()), shift(shown.top, shown.bottom, getHeight()));
        setImageMatrix(matrix);
        if (touchImageViewListener != null)
            touchImageViewListener.onMove();
    }

    private static float shift(float start, float end, int size) {
        if (end - start <= size)
            return (size - (end - start)) / 2 - start;
        // The image is larger than the view: a gap at the start is closed first, then a gap at the
        // end, or else it is left in place; e.g. start 20, end 420 and size 300 give -20.
        if (start > 0)
            return -start;
        return end < size ? size - end : 0;
    }
}
