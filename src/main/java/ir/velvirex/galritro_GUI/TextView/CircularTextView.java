/*
 * Draws a filled circle with an outer ring behind the text. draw builds two anti-aliased paints,
 * enlarges the view to a square on its longer side, paints the ring colour at full radius and the
 * fill colour inset by strokeWidth, then lets the text view draw the text on top. The setters only
 * store values, so they should be called before the view draws. Until then both colours are 0,
 * which is transparent.
 */
package ir.velvirex.galritro_GUI.TextView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CircularTextView extends AppCompatTextView {
    private float strokeWidth;
    int strokeColor;
    int solidColor;

    public CircularTextView(Context context) {
        super(context);
    }

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void draw(Canvas canvas) {
        Paint solidBackground = new Paint();
        solidBackground.setColor(solidColor);
        solidBackground.setFlags(Paint.ANTI_ALIAS_FLAG);

        Paint strokeBackground = new Paint();
        strokeBackground.setColor(strokeColor);
        strokeBackground.setFlags(Paint.ANTI_ALIAS_FLAG);

        int height = this.getHeight();
        int width = this.getWidth();

        // For example, a view 40 high and 60 wide gives diameter 60 and radius 30, so the circles
        // are centred at (30, 30).
        int diameter = height>width?height:width;
        int radius = diameter/2;

        // Forces the view to be square so the circle is not clipped on the shorter side. Only
        // when it is not square yet, since each call asks for a new layout and draw.
        if (height != width) {
            this.setHeight(diameter);
            this.setWidth(diameter);
        }

        canvas.drawCircle(radius,radius,radius,strokeBackground);
        // The fill circle covers all but an outer band strokeWidth pixels wide, and that band
        // shows as the ring.
        canvas.drawCircle(radius,radius,radius-strokeWidth,solidBackground);

        super.draw(canvas);
    }

    public void setStrokeWidth(int dp) {
        // Converts dp to pixels: 2 dp at density 3.0 gives 6 px.
        float scale = getContext().getResources().getDisplayMetrics().density;
        strokeWidth = dp * scale;
    }

    public void setStrokeColor(String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        strokeColor = Color.parseColor(color);
    }

    public void setSolidColor(String color) {
        solidColor = Color.parseColor(color);
    }
}
