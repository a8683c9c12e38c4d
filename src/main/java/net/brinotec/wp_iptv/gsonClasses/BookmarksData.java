/*
 * One bookmark as Gson fills it. Mapping goes by the SerializedName keys, so title lands in
 * ptitle, channel_id in ch_id and logo in plogo.
 */
package net.brinotec.wp_iptv.gsonClasses;

import com.google.gson.annotations.SerializedName;

public class BookmarksData {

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
}
