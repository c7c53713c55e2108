/*
 * Gson-mapped notification record; each field is marked @Expose for serialization.
 */
package ir.velvirex.galritro_Model;

import com.google.gson.annotations.Expose;

public class Notification {
    @Expose
    public int id;
    @Expose
    public String date;
    @Expose
    public DataNotification data;
    @Expose
    public boolean isVisited;
}
