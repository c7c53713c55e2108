/*
 * A ScrollView whose scrolling can be switched off with setScrollingEnabled. While locked, it
 * neither intercepts touches meant for its children nor takes a new gesture for itself, so child
 * views keep receiving the events. While enabled, every event goes to ScrollView unchanged.
 */
package ir.velvirex.galritro_GUI.ScrollView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LockableScrollView extends ScrollView {

    private boolean mScrollable = true;

    public LockableScrollView(Context context) {
        super(context);
    }

    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollingEnabled(boolean value) {
        mScrollable = value;
    }

    public boolean isScrollable() {
        return mScrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // There is no break: when scrolling is enabled, a down event falls through to default.
            // When locked, returning false for the down event declines the gesture, so this view
            // gets no further events from it.
            case MotionEvent.ACTION_DOWN:
                if (!mScrollable) {
                    return mScrollable;
                }
            default:
                return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mScrollable) {
            return false;
        }
        else {
            return super.onInterceptTouchEvent(ev);
        }
    }
}
