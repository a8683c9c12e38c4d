/*
 * Gson target for an OSD reply: success, ErrorMsg and programs as OsdProgs, with start_ts,
 * delta_left and url all kept as strings.
 */
package net.brinotec.wp_iptv.gsonClasses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OsdData {
    @SerializedName("success")
    public boolean success;
    @SerializedName("ErrorMsg")
    public String ErrorMsg;
    @SerializedName("programs")
    public ArrayList<OsdProgs> osdprograms;
    @SerializedName("start_ts")
    public String start_ts;
    @SerializedName("delta_left")
    public String delta_left;
    @SerializedName("url")
    public String url;
}
