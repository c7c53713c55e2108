/*
 * A text view that sets the typeface from FontHelper in each of its three constructors. It also
 * passes every non-null text given to setText through FormatHelper.toPersianNumber before handing
 * it to the superclass.
 */
package ir.velvirex.galritro_GUI.TextView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class PersianTextView extends AppCompatTextView {

    public PersianTextView(Context context) {
        super(context);
        // isInEditMode is true in the layout editor preview, where the font lookup is skipped and
        // the default typeface is shown.
        if (!isInEditMode()) {
            this.setTypeface(FontHelper.getInstance(context).getPersianTextTypeface());
        }

    }

    public PersianTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            this.setTypeface(FontHelper.getInstance(context).getPersianTextTypeface());
        }
    }

    public PersianTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            this.setTypeface(FontHelper.getInstance(context).getPersianTextTypeface());
        }
    }
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        if (text != null) {
            // toString drops any spans, so styled text arrives as plain text. Null skips the
            // conversion and goes straight to the superclass.
            super.setText(FormatHelper.toPersianNumber(text.toString()), type);
        }
        else {
            super.setText(text, type);
        }
    }
}
