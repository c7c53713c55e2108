/*
 * Plain subclass of AppCompatEditText that only forwards the three standard view constructors, so
 * it can be inflated from layout XML or built in code.
 */
package ir.velvirex.galritro_GUI.EditText;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The note field of the booking and appointment screens.
 */
public class MyEditText extends AppCompatEditText {

    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
