/*
 * Holds the display data for one channel as strings, an id, an availability number and boxed
 * Boolean flags behind item-style accessors. Most setters change only this object, but setItemPass
 * also copies the password flag into the matching JProgs object.
 */
package net.brinotec.wp_iptv.model;

import java.util.Objects;

import net.brinotec.wp_iptv.Main;
import net.brinotec.wp_iptv.gsonClasses.JProgs;

public class Progs {
    public Boolean progFav;
    public Boolean progPass;
    public Boolean progRtsp;
    public Boolean progNodvr;
    public String progImageURL;
    public String progName;
    public int progId;
    public int available;

    public Progs(int progId,
                 String progName,
                 String progImageURL,
                 Boolean progFav,
                 Boolean progPass,
                 Boolean progRtsp,
                 Boolean progNodvr,
                 int available)
    {
        this.progId = progId;
        this.progFav = progFav;
        this.progPass = progPass;
        this.progRtsp = progRtsp;
        this.progNodvr = progNodvr;
        this.progImageURL = progImageURL;
        this.progName = progName;
        this.available = available;
    }
    /**
     * The flags are stored exactly as passed to the constructor, so a getter returns null if null
     * was given. setItemFav takes a primitive boolean, so after it is called the favourite flag is
     * never null.
     */
    public Boolean getItemFav()
    {
        return progFav;
    }
    public void setItemFav(boolean b)
    {
        progFav = b;
    }
    /**
     * Sets the local flag first, then finds the JProgs through Main.getProgObj with 1 and this id
     * and sets its passworded field to the same value.
     */
    public void setItemPass(boolean b)
    {
        this.progPass = b;
        // requireNonNull throws NullPointerException when no JProgs comes back. By then progPass
        // has already been changed, so the two values differ.
        JProgs jp = Objects.requireNonNull(Main.getProgObj(1, progId));
        jp.passworded = b;
    }
    public Boolean getItemPass()
    {
        return progPass;
    }
    public Boolean getItemRtsp()
    {
        return progRtsp;
    }
    public Boolean getItemNodvr()
    {
        return progNodvr;
    }
    public int getItemAvail()
    {
        return available;
    }
    public String getItemImage()
    {
        return progImageURL;
    }
    public void setItemImage(String progImageURL)
    {
        this.progImageURL = progImageURL;
    }
    public String getItemName()
    {
        return progName;
    }
    public int getItemId() { return progId; }
    public void setItemName(String progName)
    {
        this.progName = progName;
    }


}
