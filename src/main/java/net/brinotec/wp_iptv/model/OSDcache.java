/*
 * Pairs an ArrayList of OsdProgs with the integer date it was cached.
 */
package net.brinotec.wp_iptv.model;

import java.util.ArrayList;

import net.brinotec.wp_iptv.gsonClasses.OsdProgs;

public class OSDcache {
    public int cacheDate;
    public ArrayList<OsdProgs> osdprograms;

    public OSDcache(int cacheDate, ArrayList<OsdProgs> osdprograms)
    {
        this.cacheDate = cacheDate;
        this.osdprograms = osdprograms;
    }
    @Override
    public String toString() {
        return cacheDate + "[]";
    }

    /**
     * Unlike toString, this returns the bare date; for example, 42 gives "42", not "42[]".
     */
    public String indexToString(){
        return String.valueOf(cacheDate);
    }
}
