package ir.velvirex.galritro_GUI.TextView;

import ir.velvirex.galritro_Operations.Operations;

public class FormatHelper {

    /**
     * Replaces ASCII digits by Persian digits, e.g. "12:30" becomes "۱۲:۳۰".
     */
    public static String toPersianNumber(String text) {
        return Operations.ReplaceNumEnToFa(text);
    }
}
