// Stand-in for the library com.iarcuschin:simpleratingbar (SimpleRatingBar), which no registry here
// serves. Only the members and XML attributes the app uses.
package com.iarcuschin.simpleratingbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ir.velvirex.R;

/**
 * A row of numberOfStars stars, filled from the left up to the rating (fractions fill part of a
 * star). Unless isIndicator or disabled, a tap or drag sets the rating, rounded up to stepSize.
 */
public class SimpleRatingBar extends View {
    private final int numberOfStars;
    private final float stepSize;
    private final boolean isIndicator;
    private final float starSizeAttr;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private float rating;
    private float starSize, gap;

    public SimpleRatingBar(Context context) {
        this(context, null);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SimpleRatingBar);
        numberOfStars = Math.max(1, a.getInt(R.styleable.SimpleRatingBar_srb_numberOfStars, 5));
        stepSize = a.getFloat(R.styleable.SimpleRatingBar_srb_stepSize, 0.1f);
        isIndicator = a.getBoolean(R.styleable.SimpleRatingBar_srb_isIndicator, false);
        starSizeAttr = a.getDimension(R.styleable.SimpleRatingBar_srb_starSize, 0);
        fillPaint.setColor(a.getColor(R.styleable.SimpleRatingBar_srb_fillColor, 0xFFFFB300));
        borderPaint.setColor(a.getColor(R.styleable.SimpleRatingBar_srb_borderColor, 0xFFFFB300));
        rating = a.getFloat(R.styleable.SimpleRatingBar_srb_rating, 0);
        a.recycle();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        // The border is always one density-independent pixel wide in this stub, while the library
        // takes its width from the srb_starBorderWidth attribute.
        borderPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setRating(float rating) {
        this.rating = Math.max(0, Math.min(numberOfStars, rating));
        invalidate();
    }

    public float getRating() {
        return rating;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float size = starSizeAttr > 0 ? starSizeAttr : 20 * getResources().getDisplayMetrics().density;
        int width = (int) Math.ceil(size * numberOfStars + size / 4 * (numberOfStars - 1)) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(size) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The stars (a quarter star apart) take the given size, shrunk to fit the view if needed.
        float width = w - getPaddingLeft() - getPaddingRight();
        float height = h - getPaddingTop() - getPaddingBottom();
        float fit = Math.min(height, width / (numberOfStars + (numberOfStars - 1) / 4f));
        starSize = starSizeAttr > 0 ? Math.min(starSizeAttr, fit) : fit;
        // The spacing is fixed at a quarter of a star here, while the library sets it with the
        // srb_starsSeparation attribute.
        gap = starSize / 4;
        buildStar(starSize);
    }

    /** Five-pointed star in a starSize square at the origin. */
    private void buildStar(float size) {
        star.reset();
        float c = size / 2, outer = size / 2, inner = outer * 0.4f;
        for (int i = 0; i < 10; i++) {
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float r = i % 2 == 0 ? outer : inner;
            float x = c + (float) (r * Math.cos(angle)), y = c + (float) (r * Math.sin(angle));
            if (i == 0) star.moveTo(x, y);
            else star.lineTo(x, y);
        }
        star.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - starSize) / 2;
        for (int i = 0; i < numberOfStars; i++) {
            float left = getPaddingLeft() + i * (starSize + gap);
            float filled = Math.max(0, Math.min(1, rating - i));
            canvas.save();
            canvas.translate(left, top);
            if (filled > 0) {
                canvas.save();
                canvas.clipRect(0, 0, starSize * filled, starSize);
                canvas.drawPath(star, fillPaint);
                canvas.restore();
            }
            canvas.drawPath(star, borderPaint);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isIndicator || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                // falls through: the first touch sets the rating too
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float x = event.getX() - getPaddingLeft();
                int index = (int) (x / (starSize + gap));
                float inStar = Math.min(1, Math.max(0, (x - index * (starSize + gap)) / starSize));
                float value = index + inStar;
                if (stepSize > 0) {
                    value = (float) Math.ceil(value / stepSize - 0.001f) * stepSize;
                }
                setRating(value);
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                return true;
            default:
                return false;
        }
    }
}
