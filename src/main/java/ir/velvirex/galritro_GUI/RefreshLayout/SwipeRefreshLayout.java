package ir.velvirex.galritro_GUI.RefreshLayout;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's own name for androidx's SwipeRefreshLayout, used in layouts and screens.
 */
public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
