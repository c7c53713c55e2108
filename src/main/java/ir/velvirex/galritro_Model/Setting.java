/*
 * Settings entry holding a name, an icon string and a count.
 */
package ir.velvirex.galritro_Model;

public class Setting {
    public String name;
    public String icon;
    public int count;

}
