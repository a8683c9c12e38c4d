/*
 * One search hit. It has the same title, ts, genre_id, channel_id, logo and listpos keys and field
 * names as BookmarksData. It adds datestamp, timestamp_end read into ts_end, available and
 * reminder flags, and an action string.
 */
package net.brinotec.wp_iptv.gsonClasses;

import com.google.gson.annotations.SerializedName;

public class SearchData {

    @SerializedName("title")
    public String ptitle;
    @SerializedName("ts")
    public int ts;
    @SerializedName("genre_id")
    public int genre_id;
    @SerializedName("channel_id")
    public int ch_id;
    @SerializedName("logo")
    public String plogo;
    @SerializedName("listpos")
    public int listpos;
    @SerializedName("datestamp")
    public String datestamp;
    @SerializedName("timestamp_end")
    public int ts_end;
    @SerializedName("available")
    public boolean available;
    @SerializedName("reminder")
    public boolean reminder;
    @SerializedName("action")
    public String action;
}
