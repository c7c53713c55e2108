/*
 * Unchecked exception for a day value outside its allowed range, with or without a message.
 */
package ir.velvirex.galritro_GUI.Calendar;

public class DayOutOfRangeException extends RuntimeException {

    private static final long serialVersionUID = -9053871584605015203L;

    public DayOutOfRangeException() {
        super();
    }

    public DayOutOfRangeException(String localizedMessage) {
        super(localizedMessage);
    }
}
