/*
 * Unchecked exception for a year value outside its allowed range, with or without a message.
 */
package ir.velvirex.galritro_GUI.Calendar;

public class YearOutOfRangeException extends RuntimeException {

    private static final long serialVersionUID = -9154217686200590192L;

    public YearOutOfRangeException() {
        super();
    }

    public YearOutOfRangeException(String localizedMessage) {
        super(localizedMessage);
    }
}
