/*
 * User profile input: a birthday, initialized to a new PersianCalendar, and a gender flag.
 */
package ir.velvirex.galritro_Model;

import ir.velvirex.galritro_GUI.Picker.util.PersianCalendar;

public class UserInfModel {
    public PersianCalendar birthday = new PersianCalendar();
    public boolean isMale;
}
