/*
 * A ViewPager whose swiping can be turned off with setPagingEnabled. While paging is disabled,
 * both touch handlers return false without consulting ViewPager. Both also catch an
 * IllegalArgumentException from ViewPager's own handling, print it and report the event as
 * unhandled.
 */
package ir.velvirex.galritro_GUI.ViewPager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    private boolean isPagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean isPagingEnabled) {
        this.isPagingEnabled = isPagingEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // The && short-circuits, so with paging off super.onTouchEvent is never called and the
            // pager does not move. Pages can still be changed from code.
            return this.isPagingEnabled && super.onTouchEvent(ev);
        }
        catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return this.isPagingEnabled && super.onInterceptTouchEvent(ev);
        }
        catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }

        return false;
    }
}
