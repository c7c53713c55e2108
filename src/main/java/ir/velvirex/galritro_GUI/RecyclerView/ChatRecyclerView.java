/*
 * Keeps the content anchored to the bottom when the list gets shorter: after each layout pass it
 * compares the new height with the previous one and scrolls down by the height lost.
 */
package ir.velvirex.galritro_GUI.RecyclerView;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class ChatRecyclerView extends RecyclerView  {

    private int oldHeight;

    public ChatRecyclerView(Context context) {
        super(context);
    }

    public ChatRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        final int height = b - t;

        final int delta = height - oldHeight;
        oldHeight = height;

        // Only a shrink scrolls: height 1000 to 700 gives delta -300 and scrollBy(0, 300). The
        // first layout sees oldHeight 0, so it never scrolls.
        if (delta < 0) {
            scrollBy(0, -delta);
        }
    }
}
