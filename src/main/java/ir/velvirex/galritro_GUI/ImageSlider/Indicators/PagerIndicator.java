/*
 * Custom-drawn dots with no child views. setCount sets how many dots are measured and drawn, and
 * the listener added in setViewPager updates the selected index and redraws. Radius and gap are
 * fixed in dp at construction, and measuring and drawing share the same radius-plus-gap
 * arithmetic.
 */
package ir.velvirex.galritro_GUI.ImageSlider.Indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Row of dots under SliderLayout's pager: one dot a slide, the current slide's dot filled.
 */
public class PagerIndicator extends View {

    public enum IndicatorVisibility {
        Visible, Invisible
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius, gap;
    /**
     * selected starts at 0 and changes only through onPageSelected; setCount does not reset it.
     */
    private int count, selected;

    public PagerIndicator(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 3 * density;
        gap = 6 * density;
    }

    /** Follows the pager's slide count and selection. */
    public void setViewPager(ViewPager pager) {
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selected = position;
                invalidate();
            }
        });
    }

    public void setCount(int count) {
        this.count = count;
        // Width depends on count, so a new count needs a fresh measure as well as a redraw.
        requestLayout();
        invalidate();
    }

    public void setIndicatorVisibility(IndicatorVisibility visibility) {
        setVisibility(visibility == IndicatorVisibility.Visible ? VISIBLE : INVISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 2 the radius is 6 and the gap 12, so three dots need 3*12 + 2*12 = 60 px plus
        // padding; max keeps the gap at zero when there are no dots.
        int width = (int) (count * 2 * radius + Math.max(0, count - 1) * gap) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getPaddingTop() + radius;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selected ? Color.WHITE : 0x80FFFFFF);
            canvas.drawCircle(getPaddingLeft() + radius + i * (2 * radius + gap), cy, radius, paint);
        }
    }
}
