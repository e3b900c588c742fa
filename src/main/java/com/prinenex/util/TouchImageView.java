/*
 * Keeps a zoom, scale and translation state. fitImage resets it whenever the image, size, scale
 * type or zoom changes, and touch gestures then change it through scaleBy and translateBy. Every
 * change ends in applyMatrix, which clamps the translation with bound and pushes a
 * scale-then-translate matrix to ImageView. Until fitImage has run with a laid-out size and an
 * image, touches go to ImageView and canScrollHorizontally reports false, which is how
 * ExtendedViewPager decides whether to turn the page.
 */
package com.prinenex.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that can be pinch-zoomed and panned. The image is drawn through a matrix: a
 * scale in display pixels per image pixel and a translation that keeps the image centred on an
 * axis where it is smaller than the view and otherwise keeps its edges from leaving the view's
 * edges.
 * <p>
 * The start scale is the zoom given to {@link #setZoom(float)} times the base scale of the scale
 * type that was set: 1 for CENTER (natural size), the fitting scale for the FIT_ types, the
 * covering scale for CENTER_CROP, and the fitting scale but at most 1 for CENTER_INSIDE. The zoom
 * can be set before the view is laid out or has an image; it is applied once both are known.
 * Pinching stays between the smaller and four times the larger of the start and fitting scales.
 */
public class TouchImageView extends AppCompatImageView {
    public static final float MAX_ZOOM_FACTOR = 4f;

    /**
     * The multiplier given to setZoom, kept so that every refit applies it again; it stays
     * positive.
     */
    public float zoom = 1f;
    /**
     * Display pixels per image pixel; translateX and translateY are the image's top-left corner in
     * view pixels, clamped by bound in applyMatrix.
     */
    public float scale = 1f;
    /**
     * Pinch limits set by fitImage, to which scaleBy clamps every new scale.
     */
    public float minScale = 1f;
    public float maxScale = MAX_ZOOM_FACTOR;
    public float translateX = 0f;
    public float translateY = 0f;
    public ScaleType fitType = ScaleType.FIT_CENTER;

    private final Matrix drawMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final int touchSlop;
    /**
     * False while the superclass constructor runs, before field initializers such as zoom and
     * fitType have run; setScaleType and setImageDrawable calls from there skip this class's
     * logic.
     */
    private boolean ready;
    /**
     * True once fitImage has computed a state for the current size and image, and cleared by every
     * input that changes either.
     */
    private boolean fitted;
    private float lastFocusX;
    private float lastFocusY;
    /**
     * The focus at ACTION_DOWN, and whether the gesture has passed the touch slop or become a
     * pinch; a gesture that never moved ends as a click.
     */
    private float downX;
    private float downY;
    private boolean moved;

    public TouchImageView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // ImageView applies setImageMatrix only in MATRIX mode; the requested type lives on in
        // fitType.
        super.setScaleType(ScaleType.MATRIX);
        ready = true;
    }

    /**
     * Shows the image at zoom times the base scale, centred. May be called before layout.
     */
    public void setZoom(float zoom) {
        // Zero or negative input falls back to 1, so the scale cannot become 0 and scaleBy's ratio
        // keeps a nonzero divisor.
        this.zoom = zoom > 0 ? zoom : 1f;
        fitted = false;
        fitImage();
    }

    /**
     * Remembers the scale type as the base of the zoom; the view itself always draws by matrix.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        // MATRIX is passed through without being stored, so fitType keeps the last real fit type.
        if (!ready || scaleType == ScaleType.MATRIX) {
            super.setScaleType(scaleType);
            return;
        }
        fitType = scaleType;
        super.setScaleType(ScaleType.MATRIX);
        fitted = false;
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (ready) {
            // fitted is cleared first, so a null or size-less drawable leaves touches to ImageView
            // until a fit succeeds.
            fitted = false;
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitted = false;
        fitImage();
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // direction is negative for leftward and positive for rightward; 0 asks nothing.
        if (!fitted || direction == 0) {
            return false;
        }
        float imageWidth = imageWidth() * scale;
        // A one-pixel tolerance absorbs float rounding. Example: view 1000, image 500 at scale 4
        // is 2000 wide. At translateX -500 both directions can scroll; at -1000, direction 1 gets
        // false (1000 is not above 1001), so the pager turns the page.
        if (imageWidth <= getWidth() + 1f) {
            return false;
        }
        if (direction < 0) {
            return translateX < -1f;
        }
        return translateX + imageWidth > getWidth() + 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!fitted) {
            // Before a fit there is no state to pan, so ImageView's default handling applies.
            return super.onTouchEvent(event);
        }
        // The detector sees every event first; its onScale changes scale and translation before
        // the pan below adds the focus movement.
        scaleDetector.onTouchEvent(event);

        // The focus is the mean of the pointers still down; its movement pans the image.
        int action = event.getActionMasked();
        // On ACTION_POINTER_UP the lifting pointer is still in the event. Leaving it out moves the
        // focus to the remaining fingers now rather than on the next move, so the next pan delta
        // stays small.
        int skipIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0f;
        float sumY = 0f;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                sumX += event.getX(i);
                sumY += event.getY(i);
                count++;
            }
        }
        // With no pointer counted, the last focus is reused, giving a zero pan delta.
        float focusX = count > 0 ? sumX / count : lastFocusX;
        float focusY = count > 0 ? sumY / count : lastFocusY;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = focusX;
                downY = focusY;
                moved = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch belongs to the image, not to a scrolling parent.
                moved = true;
                disallowParentIntercept();
                break;
            case MotionEvent.ACTION_MOVE:
                // Both axes are tested against touchSlop, so jitter below that distance pans
                // nothing and the tap still ends in performClick.
                if (!moved && (Math.abs(focusX - downX) > touchSlop || Math.abs(focusY - downY) > touchSlop)) {
                    moved = true;
                }
                if (moved) {
                    // The delta from the previous event's focus makes the image follow the
                    // fingers; bound may cancel part of it at an edge.
                    translateBy(focusX - lastFocusX, focusY - lastFocusY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    performClick();
                }
                break;
            default:
                break;
        }
        // Stored on every action, including ACTION_DOWN, so the first move measures from the
        // touch-down point.
        lastFocusX = focusX;
        lastFocusY = focusY;
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Sets the start scale and centres the image, once the view has a size and an image.
     */
    private void fitImage() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        int width = imageWidth();
        int height = imageHeight();
        if (viewWidth <= 0 || viewHeight <= 0 || width <= 0 || height <= 0) {
            return;
        }
        // Example: view 1080x1920, image 540x540: fitScale is min(2, 3.56) = 2. CENTER_CROP would
        // take 3.56, CENTER_INSIDE min(1, 2) = 1, and CENTER 1.
        float fitScale = Math.min((float) viewWidth / width, (float) viewHeight / height);
        float baseScale;
        switch (fitType) {
            case CENTER:
                baseScale = 1f;
                break;
            case CENTER_CROP:
                baseScale = Math.max((float) viewWidth / width, (float) viewHeight / height);
                break;
            case CENTER_INSIDE:
                baseScale = Math.min(1f, fitScale);
                break;
            default:
                baseScale = fitScale;
                break;
        }
        // Example with FIT_CENTER and zoom 3: scale 6, minScale 2, maxScale 24. With zoom 1: scale
        // 2, minScale 2, maxScale 8, and translateY (1920 - 1080) / 2 = 420.
        scale = baseScale * zoom;
        minScale = Math.min(fitScale, scale);
        maxScale = Math.max(fitScale, scale) * MAX_ZOOM_FACTOR;
        translateX = (viewWidth - width * scale) / 2f;
        translateY = (viewHeight - height * scale) / 2f;
        fitted = true;
        applyMatrix();
    }

    /**
     * Multiplies the scale by factor around the given point, within the pinch limits.
     */
    private void scaleBy(float factor, float focusX, float focusY) {
        // Example: scale 2, factor 1.5, focus 500, translateX 0 gives scale 3 and translateX 500 -
        // 500 * 1.5 = -250, keeping the image point under the focus in place. The ratio is taken
        // after clamping, so the translation matches the scale actually applied.
        float newScale = Math.max(minScale, Math.min(maxScale, scale * factor));
        float applied = newScale / scale;
        translateX = focusX - (focusX - translateX) * applied;
        translateY = focusY - (focusY - translateY) * applied;
        scale = newScale;
        applyMatrix();
    }

    private void translateBy(float dx, float dy) {
        translateX += dx;
        translateY += dy;
        applyMatrix();
    }

    /**
     * Keeps the image in bounds and draws it with the current scale and translation.
     */
    private void applyMatrix() {
        // Clamped after every change, so pans and pinches never leave a gap at an edge of an image
        // larger than the view.
        translateX = bound(translateX, getWidth(), imageWidth() * scale);
        translateY = bound(translateY, getHeight(), imageHeight() * scale);
        drawMatrix.reset();
        // Scaling first and then translating keeps the translation in view pixels, not multiplied
        // by the scale.
        drawMatrix.postScale(scale, scale);
        drawMatrix.postTranslate(translateX, translateY);
        setImageMatrix(drawMatrix);
    }

    /**
     * Centres content smaller than the view; otherwise keeps it covering the view.
     */
    private static float bound(float translation, float viewSize, float contentSize) {
        // Example with view 1000: content 600 gives 200; content 2000 with translation 100 gives
        // 0, and with -1500 gives -1000.
        if (contentSize <= viewSize) {
            return (viewSize - contentSize) / 2f;
        }
        return Math.max(viewSize - contentSize, Math.min(0f, translation));
    }

    private void disallowParentIntercept() {
        ViewParent parent = getParent();
        if (parent != null) {
            // Stops parents such as ExtendedViewPager from taking the pinch; the request lasts
            // until the gesture ends.
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private int imageWidth() {
        Drawable drawable = getDrawable();
        // Intrinsic size in pixels; a drawable without one reports -1, and fitImage then never
        // fits.
        return drawable == null ? 0 : drawable.getIntrinsicWidth();
    }

    private int imageHeight() {
        Drawable drawable = getDrawable();
        return drawable == null ? 0 : drawable.getIntrinsicHeight();
    }
}
