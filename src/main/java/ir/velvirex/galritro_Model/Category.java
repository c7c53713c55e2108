package ir.velvirex.galritro_Model;

import org.json.JSONObject;

/**
 * A service type (search tabs) or a blog category (blog tabs). Id -1 is the "all" tab.
 */
public class Category {

    private int id;
    private String name;

    public Category(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads "id" and "name". A missing or non-numeric id throws.
     */
    public Category(JSONObject jsonObject) throws Exception {
        this.id = jsonObject.getInt("id");
        if (!jsonObject.isNull("name"))
            this.name = jsonObject.getString("name");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
