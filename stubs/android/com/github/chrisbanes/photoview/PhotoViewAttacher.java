// Stand-in for the library com.github.chrisbanes:PhotoView (PhotoViewAttacher), which no registry
// here serves. Only the members the app calls; zoom is by double tap (no pinch).
package com.github.chrisbanes.photoview;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Makes an ImageView zoomable: a double tap zooms in ZOOM times around the tapped point, a drag
 * then moves the picture (never past its edges) and another double tap zooms back out. While
 * zoomed in, the parent (e.g. a ViewPager) does not take the drag.
 */
public class PhotoViewAttacher implements View.OnTouchListener {
    private static final float ZOOM = 2.5f;

    private final ImageView imageView;
    private final GestureDetector doubleTap;
    private boolean zoomable = true;
    private float lastRawX, lastRawY;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        doubleTap = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isZoomed()) {
                    update();
                } else {
                    // Keeps the tapped point (in the view's own coordinates) where it is.
                    zoomTo(ZOOM, (1 - ZOOM) * (e.getX() - imageView.getWidth() / 2f),
                            (1 - ZOOM) * (e.getY() - imageView.getHeight() / 2f));
                }
                return true;
            }
        });
        imageView.setOnTouchListener(this);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        update();
    }

    /** Back to the unzoomed picture. */
    public void update() {
        zoomTo(1, 0, 0);
    }

    private boolean isZoomed() {
        return imageView.getScaleX() > 1;
    }

    private void zoomTo(float scale, float translationX, float translationY) {
        imageView.setPivotX(imageView.getWidth() / 2f);
        imageView.setPivotY(imageView.getHeight() / 2f);
        imageView.setScaleX(scale);
        imageView.setScaleY(scale);
        float maxX = (scale - 1) * imageView.getWidth() / 2, maxY = (scale - 1) * imageView.getHeight() / 2;
        imageView.setTranslationX(Math.max(-maxX, Math.min(maxX, translationX)));
        imageView.setTranslationY(Math.max(-maxY, Math.min(maxY, translationY)));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!zoomable) {
            return false;
        }
        doubleTap.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.getParent().requestDisallowInterceptTouchEvent(isZoomed());
                break;
            case MotionEvent.ACTION_MOVE:
                if (isZoomed()) {
                    zoomTo(imageView.getScaleX(), imageView.getTranslationX() + event.getRawX() - lastRawX,
                            imageView.getTranslationY() + event.getRawY() - lastRawY);
                }
                break;
        }
        // Raw (screen) coordinates, as the view's own ones move with the picture.
        lastRawX = event.getRawX();
        lastRawY = event.getRawY();
        return true;
    }
}
