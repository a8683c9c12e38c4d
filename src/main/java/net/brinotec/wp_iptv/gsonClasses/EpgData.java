/*
 * Gson target for an EPG reply: success flag, ErrorMsg, programs as EpgProgs, the channel id as a
 * string and the timeshift key read as an int into timeshift_band.
 */
package net.brinotec.wp_iptv.gsonClasses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EpgData {
    @SerializedName("success")
    public boolean success;
    @SerializedName("ErrorMsg")
    public String ErrorMsg;
    @SerializedName("epg")
    public ArrayList<EpgProgs> epgprograms;
    @SerializedName("channel_id")
    public String channel_id;
    @SerializedName("timeshift")
    public int timeshift_band;
}
