// Stand-in for the library com.eightbitlab:blurview (BlurView), which no registry here serves.
// Only the members the app calls: setupWith(root).setBlurAlgorithm(..).setBlurRadius(..)
// .setHasFixedTransformationMatrix(..).
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose background is a blurred copy of what the root view draws behind it. Before
 * each frame it draws the root, scaled down by SCALE, into a small bitmap (skipping itself), blurs
 * that with the algorithm and draws it stretched over its own bounds, under its background and
 * children.
 * setupWith returns the view itself, so the setters chain.
 */
public class BlurView extends FrameLayout {
    private static final float SCALE = 8f;

    private ViewGroup root;
    private BlurAlgorithm algorithm;
    private float blurRadius = 16f;
    private boolean fixedTransformationMatrix;
    private boolean rendering;
    private Bitmap bitmap, shown;
    private final int[] rootLocation = new int[2], location = new int[2];
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (isShown()) {
                updateBlur();
            }
            return true;
        }
    };

    public BlurView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /** Blurs what root draws behind this view. */
    public BlurView setupWith(ViewGroup root) {
        if (this.root != null) {
            this.root.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        }
        this.root = root;
        if (isAttachedToWindow()) {
            root.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
        return this;
    }

    public BlurView setBlurAlgorithm(BlurAlgorithm algorithm) {
        this.algorithm = algorithm;
        return this;
    }

    /** Radius in pixels of the scaled-down snapshot. */
    public BlurView setBlurRadius(float radius) {
        blurRadius = radius;
        return this;
    }

    /** true: the view never moves against the root, so its offset is measured once. */
    public BlurView setHasFixedTransformationMatrix(boolean hasFixedTransformationMatrix) {
        fixedTransformationMatrix = hasFixedTransformationMatrix;
        return this;
    }

    private void updateBlur() {
        if (root == null || algorithm == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int w = Math.max(1, (int) Math.ceil(getWidth() / SCALE)), h = Math.max(1, (int) Math.ceil(getHeight() / SCALE));
        if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            location[0] = Integer.MIN_VALUE;
        }
        if (!fixedTransformationMatrix || location[0] == Integer.MIN_VALUE) {
            root.getLocationOnScreen(rootLocation);
            getLocationOnScreen(location);
        }
        bitmap.eraseColor(0);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1 / SCALE, 1 / SCALE);
        canvas.translate(rootLocation[0] - location[0], rootLocation[1] - location[1]);
        rendering = true;
        try {
            root.draw(canvas);
        } finally {
            rendering = false;
        }
        Bitmap blurred = algorithm.blur(bitmap, blurRadius);
        // Redrawn only when the blurred picture changed, so a still background costs no frames.
        if (shown == null || !shown.sameAs(blurred)) {
            shown = blurred.copy(Bitmap.Config.ARGB_8888, false);
            invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // While the root is drawn into the snapshot, this view leaves itself out. Otherwise the
        // blur goes first, under the view's own background (e.g. a tint) and children.
        if (rendering) {
            return;
        }
        if (shown != null) {
            canvas.save();
            canvas.scale(getWidth() / (float) shown.getWidth(), getHeight() / (float) shown.getHeight());
            canvas.drawBitmap(shown, 0, 0, paint);
            canvas.restore();
        }
        super.draw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (root != null) {
            root.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (root != null) {
            root.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        }
        super.onDetachedFromWindow();
    }
}
