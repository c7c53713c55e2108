/*
 * Plain field-only message record with no methods or serialization logic.
 */
package ir.velvirex.galritro_Model;

public class Message {
    public int id;
    public String text;
    public String name;
    public String createDate;
    public boolean fromCurrentUser;
    public int status;

}
