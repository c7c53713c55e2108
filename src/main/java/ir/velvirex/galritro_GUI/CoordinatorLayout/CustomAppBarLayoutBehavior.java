/*
 * One flag, shouldScroll, is read by two hooks: the drag callback that both constructors install
 * and onStartNestedScroll. Changing it with setScrollBehavior changes what both hooks return from
 * then on.
 */
package ir.velvirex.galritro_GUI.CoordinatorLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * AppBarLayout behavior whose scrolling can be switched off. While off, the bar neither follows
 * the nested scrolling content nor can be dragged.
 */
public class CustomAppBarLayoutBehavior extends AppBarLayout.Behavior {

    private boolean shouldScroll = true;

    public CustomAppBarLayoutBehavior() {
        super();
        init();
    }

    public CustomAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Both constructors call this, so dragging the bar itself is gated by the same flag as nested
     * scrolling.
     */
    private void init() {
        setDragCallback(new DragCallback() {
            @Override
            public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                return shouldScroll;
            }
        });
    }

    public void setScrollBehavior(boolean shouldScroll) {
        this.shouldScroll = shouldScroll;
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout parent, @NonNull AppBarLayout child,
                                       @NonNull View directTargetChild, View target, int nestedScrollAxes, int type) {
        // Returning false declines the nested scroll, so the bar ignores the content's scrolling,
        // and the parent check is skipped while scrolling is off.
        return shouldScroll && super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type);
    }
}
