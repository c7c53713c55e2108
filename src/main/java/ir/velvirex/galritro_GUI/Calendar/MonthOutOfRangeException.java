/*
 * Unchecked exception for a month value outside its allowed range, with or without a message.
 */
package ir.velvirex.galritro_GUI.Calendar;

public class MonthOutOfRangeException extends RuntimeException {

    private static final long serialVersionUID = 1871328381608677472L;

    public MonthOutOfRangeException() {
        super();
    }

    public MonthOutOfRangeException(String localizedMessage) {
        super(localizedMessage);
    }
}
