package ir.velvirex.galritro_GUI.TextView;

import android.content.Context;
import android.graphics.Typeface;

import ir.velvirex.galritro_Operations.Operations;

/**
 * Hands out the app's Persian text font, loaded once at start into Operations.
 */
public class FontHelper {

    private static FontHelper instance;

    private FontHelper() {
    }

    public static FontHelper getInstance(Context context) {
        if (instance == null)
            instance = new FontHelper();
        return instance;
    }

    public Typeface getPersianTextTypeface() {
        return Operations.sans;
    }
}
