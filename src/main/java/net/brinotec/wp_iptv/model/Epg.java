/*
 * Holds one guide entry: a title, a display time string, and begin and end timestamps. It answers
 * two questions from app-wide state in Main: whether a reminder exists for this entry on the
 * channel selected in the progs adapter, and whether its start lies inside that channel's
 * timeshift window. Neither check reads the stored epgRtsp or epgRmdr flags.
 */
package net.brinotec.wp_iptv.model;

import java.util.Objects;

import net.brinotec.wp_iptv.Main;
import net.brinotec.wp_iptv.adapter.ProgsListAdapter;

public class Epg {
    public String epgTitle;
    public String epgTime;
    public int epgTSbegin;
    public int epgTSend;
    public Boolean epgRtsp = false;
    public Boolean epgRmdr = false;

    /**
     * Timestamps arrive as strings. Integer.parseInt throws NumberFormatException if either one is
     * not a plain integer.
     */
    public Epg(String epgTime, String epgTitle, String epgTSbegin, String epgTSend)
    {
        this.epgTitle = epgTitle;
        this.epgTime = epgTime;
        this.epgTSbegin = Integer.parseInt(epgTSbegin);
        this.epgTSend = Integer.parseInt(epgTSend);
    }

    public Boolean getRmdr(){
        ProgsListAdapter p = Main.getProgsAdapter();
        int ch_id = p.getId(p.getSelectedItem());
        // A reminder matches only if both the start timestamp and the channel id are equal.
        for (int i = 0; i < Main.remindsData.size(); i++) {
            if (this.epgTSbegin == Main.remindsData.get(i).ts) {
                if (ch_id == Main.remindsData.get(i).ch_id) {
                    return true;
                }
            }
        }
        return false;
    }

    public Boolean getRtsp(){
        Boolean b = false;
        int timeshiftBand = 0;
        int t = Main.nowTs();

        try{
            ProgsListAdapter p = Main.getProgsAdapter();
            int ch_id = p.getId(p.getSelectedItem());
            // If the lookup throws, the trace is printed and timeshiftBand stays 0, so the check
            // below cannot be true.
            timeshiftBand = Objects.requireNonNull(Main.epg.get(ch_id)).timeshiftBand;
        } catch (Exception e){
            e.printStackTrace();
        }
        // Both bounds are strict; for example, with t=1000 and band=300, starts from 701 to 999
        // qualify, while 700 and 1000 do not.
        if (this.epgTSbegin < t && this.epgTSbegin > (t - timeshiftBand)) b = true;
        return b;
    }

    public void setRmdr(Boolean b){
        this.epgRmdr = b;
    }
    public String getTitle(){
        return this.epgTitle;
    }
    public String getTime(){
        return this.epgTime;
    }
}
