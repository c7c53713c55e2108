/*
 * FAQ group data with id, text and child entries; only url lacks @Expose.
 */
package ir.velvirex.galritro_Model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class GroupFaq {
    @Expose
    public int id;
    @Expose
    public String text;
    @Expose
    public ArrayList<ChildFaq> childs = new ArrayList<>();
    public String url;
}
