/*
 * One reminder, also used in AuthData.reminder. channel_id lands in ch_id, program_name in ptitle,
 * and timestamp and timestamp_end in the ints ts and ts_end.
 */
package net.brinotec.wp_iptv.gsonClasses;

import com.google.gson.annotations.SerializedName;

public class RemindsData {
    @SerializedName("channel_id")
    public int ch_id;
    @SerializedName("program_name")
    public String ptitle;
    @SerializedName("timestamp")
    public int ts;
    @SerializedName("timestamp_end")
    public int ts_end;
    @SerializedName("genre_id")
    public int genre_id;
    @SerializedName("logo")
    public String plogo;
    @SerializedName("listpos")
    public int listpos;
    @SerializedName("datestamp")
    public String datestamp;
}
