/*
 * Wallet transaction record with an int amount, texts and a date string.
 */
package ir.velvirex.galritro_Model;

public class WalletTransaction {
    public int id;
    public int amount;
    public String title;
    public String description;
    public String createDate;
}
