/*
 * A ViewPager that can block swipes in one horizontal direction. Each touch event goes through
 * IsSwipeAllowed, which stores the x of the down event in initialXValue and then refuses move
 * events heading the blocked way. Refused events are reported as unhandled and never reach
 * ViewPager. The mode is set with setAllowedSwipeDirection and starts as all.
 */
package ir.velvirex.galritro_GUI.ViewPager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import ir.velvirex.galritro_Model.SwipDirection;

public class RightViewPager extends ViewPager {
    private float initialXValue;
    private SwipDirection direction = SwipDirection.all;

    public RightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (IsSwipeAllowed(event)) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (IsSwipeAllowed(event)) {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    /**
     * Modes all and none decide without looking at the event. Otherwise a down event stores its x
     * and is allowed, and a move is compared with that x. Every other action, such as up or
     * cancel, is allowed.
     */
    private boolean IsSwipeAllowed(MotionEvent event) {
        if (direction == SwipDirection.all) {
            return true;
        }

        if (direction == SwipDirection.none) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            initialXValue = event.getX();
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            try {
                float diffX = event.getX() - initialXValue;
                // With mode right, a finger moving right is refused: down at x 100 then a move to
                // x 140 gives diffX 40 and returns false. Mode left refuses a negative diffX, and
                // a diffX of 0 passes in both modes.
                if (diffX > 0 && direction == SwipDirection.right) {
                    // swipe from left to right detected
                    return false;
                }
                else if (diffX < 0 && direction == SwipDirection.left) {
                    // swipe from right to left detected
                    return false;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    public void setAllowedSwipeDirection(SwipDirection direction) {
        this.direction = direction;
    }
}
