/*
 * Bundles a list of EpgProgs with the integer date it was cached and a timeshift band width, all
 * as public fields.
 */
package net.brinotec.wp_iptv.model;

import java.util.List;

import net.brinotec.wp_iptv.gsonClasses.EpgProgs;

public class EPGcache {
    public int cacheDate, timeshiftBand;
    public List<EpgProgs> epglist;

    public EPGcache(int cacheDate,
                    int timeshiftBand,
                    List<EpgProgs> epglist)
    {
        this.cacheDate = cacheDate;
        this.timeshiftBand = timeshiftBand;
        this.epglist = epglist;
    }
    /**
     * Only the cache date is printed, followed by "[]", and the list is left out; for example, 42
     * gives "42[]".
     */
    @Override
    public String toString() {
        return cacheDate + "[]";
    }

    public List<EpgProgs> getEpglist(){
        return this.epglist;
    }
}
