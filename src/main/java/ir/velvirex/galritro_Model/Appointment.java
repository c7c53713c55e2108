/*
 * Holds one booking; only id and status carry @Expose, so a Gson set to require that annotation
 * reads and writes just those two fields.
 */
package ir.velvirex.galritro_Model;

import com.google.gson.annotations.Expose;

public class Appointment {
    @Expose
    public int id;

    @Expose
    public int status;

    public String serviceName;
    public String description;
    public int dayOfYear;
    public String startTime;
    public String endTime;
    public String rowId;
    public String bizName;
    public String staffName;
}
