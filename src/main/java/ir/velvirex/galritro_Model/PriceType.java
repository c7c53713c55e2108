/*
 * Plain holder pairing a numeric price type with its display name.
 */
package ir.velvirex.galritro_Model;

public class PriceType {
    public int type;
    public String name;
}
