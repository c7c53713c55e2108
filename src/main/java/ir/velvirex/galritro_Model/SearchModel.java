/*
 * Search list row holding a name, an icon type and section flags.
 */
package ir.velvirex.galritro_Model;

public class SearchModel {
    public String name;
    public int iconType;
    public boolean isSection;
    public boolean finalRow;
}
