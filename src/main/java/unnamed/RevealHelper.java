/*
 * Draws a view being circularly revealed from a centre point, using one of three strategies chosen
 * once from the platform version. setRevealInfo stores the circle and replaces its radius with the
 * Float.MAX_VALUE sentinel once it covers the view, then invalidates. draw renders the delegate's
 * content, clipped or painted through a circle when a partial reveal is active, plus an optional
 * scrim and a drawable centred on the reveal point. On the bitmap strategy, buildCache must run
 * before the circle is drawn, and destroyCache releases the bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.google.android.material.circularreveal.CircularRevealWidget;

public class RevealHelper {
    @Nullable
    public Drawable revealDrawable;
    @Nullable
    public CircularRevealWidget.RevealInfo revealInfo;
    public final RevealDelegate delegate;
    /**
     * True only while buildCache renders the view into a bitmap, so draw skips the scrim and
     * drawable instead of baking them into the cache.
     */
    public boolean buildingCache;
    public boolean cacheBuilt;
    public final Paint bitmapPaint;
    public final Paint scrimPaint;
    public final Path revealPath;
    public final View view;
    // 2: draw directly, 1: clip to a circular path, 0: draw a cached bitmap through a circle
    public static int strategy;

    static {
        if (Build.VERSION.SDK_INT >= 21) {
            strategy = 2;
        } else if (Build.VERSION.SDK_INT >= 18) {
            strategy = 1;
        } else {
            strategy = 0;
        }
    }

    public RevealHelper(RevealDelegate revealDelegate) {
        this.delegate = revealDelegate;
        // The delegate must be the View being drawn; anything else fails this cast with
        // ClassCastException.
        this.view = (View)revealDelegate;
        this.view.setWillNotDraw(false);
        this.revealPath = new Path();
        // Flags 7 combine anti-alias, bitmap filtering and dither, smoothing the circle's edges.
        this.bitmapPaint = new Paint(7);
        this.scrimPaint = new Paint(1);
        // A transparent colour keeps the scrim off until a colour with alpha is set.
        this.scrimPaint.setColor(0);
    }

    public void buildCache() {
        if (strategy != 0) return;
        this.buildingCache = true;
        this.cacheBuilt = false;
        this.view.buildDrawingCache();
        Bitmap bitmap = this.view.getDrawingCache();
        // When the platform cache is unavailable but the view has a size, the view is drawn into a
        // fresh ARGB bitmap instead; a zero-sized view leaves the shader unchanged.
        if (bitmap == null && this.view.getWidth() != 0 && this.view.getHeight() != 0) {
            bitmap = Bitmap.createBitmap(this.view.getWidth(), this.view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            this.view.draw(canvas);
        }
        if (bitmap != null) {
            BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            this.bitmapPaint.setShader(bitmapShader);
        }
        this.buildingCache = false;
        this.cacheBuilt = true;
    }

    public void destroyCache() {
        if (strategy != 0) return;
        this.cacheBuilt = false;
        this.view.destroyDrawingCache();
        this.bitmapPaint.setShader(null);
        this.view.invalidate();
    }

    @ColorInt
    public int getScrimColor() {
        return this.scrimPaint.getColor();
    }

    @Nullable
    public CircularRevealWidget.RevealInfo getRevealInfo() {
        if (this.revealInfo == null) {
            return null;
        }
        // Returns a copy so callers cannot alter the stored reveal, with the sentinel replaced by
        // the real maximum radius.
        CircularRevealWidget.RevealInfo copy = new CircularRevealWidget.RevealInfo(this.revealInfo.centerX, this.revealInfo.centerY, this.revealInfo.radius);
        if (copy.radius != Float.MAX_VALUE) return copy;
        copy.radius = getMaxRevealRadius(copy);
        return copy;
    }

    public boolean isOpaqueRevealed() {
        if (this.delegate.isContentOpaque()) return this.isRevealFinished() ? false : true;
        return false;
    }

    public final boolean isRevealFinished() {
        // noPartialReveal covers both no reveal and a reveal widened to the sentinel; the result
        // is true only for a partial reveal, and strategy 0 also needs a built cache.
        boolean noPartialReveal = this.revealInfo == null || this.revealInfo.radius == Float.MAX_VALUE;
        if (strategy != 0) return !noPartialReveal;
        return !noPartialReveal && this.cacheBuilt;
    }

    public final boolean shouldDrawScrim() {
        if (this.buildingCache) return false;
        if (Color.alpha(this.scrimPaint.getColor()) == 0) return false;
        return true;
    }

    public void setRevealInfo(@Nullable CircularRevealWidget.RevealInfo revealInfo) {
        if (revealInfo == null) {
            this.revealInfo = null;
        } else {
            if (this.revealInfo == null) {
                this.revealInfo = new CircularRevealWidget.RevealInfo(revealInfo.centerX, revealInfo.centerY, revealInfo.radius);
            } else {
                float centerX = revealInfo.centerX;
                float centerY = revealInfo.centerY;
                float radius = revealInfo.radius;
                this.revealInfo.centerX = centerX;
                this.revealInfo.centerY = centerY;
                this.revealInfo.radius = radius;
            }
            // The 1e-4 tolerance absorbs float drift: if the maximum is 141.42 and the animated
            // radius ends 0.00005 short, it still counts as full and becomes the sentinel.
            boolean fullyRevealed = revealInfo.radius + 1.0E-4f >= this.getMaxRevealRadius(revealInfo);
            if (fullyRevealed) {
                this.revealInfo.radius = Float.MAX_VALUE;
            }
        }
        // Only the clip strategy uses the path; rewind empties it while keeping its allocation,
        // and a null reveal leaves it empty.
        if (strategy == 1) {
            this.revealPath.rewind();
            if (this.revealInfo != null) {
                this.revealPath.addCircle(this.revealInfo.centerX, this.revealInfo.centerY, this.revealInfo.radius, Path.Direction.CW);
            }
        }
        this.view.invalidate();
    }

    public final float getMaxRevealRadius(CircularRevealWidget.RevealInfo revealInfo) {
        return AppHelper.distance(revealInfo.centerX, revealInfo.centerY, 0.0f, 0.0f, this.view.getWidth(), this.view.getHeight());
    }

    public void draw(Canvas canvas) {
        if (this.isRevealFinished()) {
            switch (strategy) {
                default: {
                    throw new IllegalStateException("Unsupported strategy " + strategy);
                }
                case 0: {
                    // The bitmap shader paints the cached view only inside the circle, so no clip
                    // is needed.
                    canvas.drawCircle(this.revealInfo.centerX, this.revealInfo.centerY, this.revealInfo.radius, this.bitmapPaint);
                    if (!this.shouldDrawScrim()) break;
                    canvas.drawCircle(this.revealInfo.centerX, this.revealInfo.centerY, this.revealInfo.radius, this.scrimPaint);
                    break;
                }
                case 1: {
                    // Restoring to this save count keeps the circle clip from reaching later
                    // drawing; the scrim rectangle inside the block is clipped to the circle too.
                    int saveCount = canvas.save();
                    canvas.clipPath(this.revealPath);
                    this.delegate.drawContent(canvas);
                    if (this.shouldDrawScrim()) {
                        canvas.drawRect(0.0f, 0.0f, this.view.getWidth(), this.view.getHeight(), this.scrimPaint);
                    }
                    canvas.restoreToCount(saveCount);
                    break;
                }
                case 2: {
                    this.delegate.drawContent(canvas);
                    if (!this.shouldDrawScrim()) break;
                    canvas.drawRect(0.0f, 0.0f, this.view.getWidth(), this.view.getHeight(), this.scrimPaint);
                }
            }
        } else {
            this.delegate.drawContent(canvas);
            if (this.shouldDrawScrim()) {
                canvas.drawRect(0.0f, 0.0f, this.view.getWidth(), this.view.getHeight(), this.scrimPaint);
            }
        }
        // The drawable needs a reveal centre and is skipped while the cache is being built.
        boolean showDrawable = !(this.buildingCache || this.revealDrawable == null || this.revealInfo == null);
        if (!showDrawable) return;
        // center the drawable on the reveal center
        Rect rect = this.revealDrawable.getBounds();
        // Centres the drawable's bounds on the reveal point: a 40×20 drawable at centre (100, 50)
        // shifts the canvas by (80, 40).
        float dx = this.revealInfo.centerX - (float)rect.width() / 2.0f;
        float dy = this.revealInfo.centerY - (float)rect.height() / 2.0f;
        canvas.translate(dx, dy);
        this.revealDrawable.draw(canvas);
        canvas.translate(-dx, -dy);
    }

    /**
     * Implemented by the revealed view: drawContent paints its normal content and isContentOpaque
     * feeds isOpaqueRevealed.
     */
    public static interface RevealDelegate {
        public void drawContent(Canvas canvas);

        public boolean isContentOpaque();
    }
}
