/*
 * Gson data holder for a notification payload; all six fields carry @Expose.
 */
package ir.velvirex.galritro_Model;

import com.google.gson.annotations.Expose;

public class DataNotification {
    @Expose
    public int target;
    @Expose
    public int type;
    @Expose
    public boolean requireAck;
    @Expose
    public String title;
    @Expose
    public String content;
    @Expose
    public String value;
}
