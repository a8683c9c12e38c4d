/*
 * Holds one category's id, name and int logo value, with item-style getters and setters for the
 * name and logo; the id can only be read after construction.
 */
package net.brinotec.wp_iptv.model;

public class Cats {
    public int catId;
    public int catLogo;
    public String catName;

    /**
     * The arguments come in the order id, name, logo, which differs from the order the fields are
     * declared in.
     */
    public Cats(int catId, String catName, int catLogo)
    {
        this.catId = catId;
        this.catLogo = catLogo;
        this.catName = catName;
    }

    public int getItemImage()
    {
        return catLogo;
    }
    public void setItemImage(int catLogo)
    {
        this.catLogo = catLogo;
    }
    public String getItemName()
    {
        return catName;
    }
    public void setItemName(String catName)
    {
        this.catName = catName;
    }
    public int getItemId() { return catId; }
}
