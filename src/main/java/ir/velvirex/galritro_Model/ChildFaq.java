/*
 * Gson data holder for one FAQ child entry: an id, a text and a url, all marked @Expose.
 */
package ir.velvirex.galritro_Model;

import com.google.gson.annotations.Expose;

public class ChildFaq {
    @Expose
    public int id;
    @Expose
    public String text;
    @Expose
    public String url;
}
