/*
 * Plain data holder for a sub-service with selection and edit flags; none of its fields carry Gson
 * annotations.
 */
package ir.velvirex.galritro_Model;

public class ChildService {
    public boolean selected;
    public int id;
    public String name;
    public String description;
    public String noteToClient;
    public int groupId;
    public int parallelClient;
    public boolean isEdited;
}
