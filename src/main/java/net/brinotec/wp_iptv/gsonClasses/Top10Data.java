/*
 * One top-10 entry, with start_time and end_time read as the ints ts_start and ts_end.
 * Top10Adapter overwrites genre_id and listpos while drawing the row, so after that they may no
 * longer hold the server's values.
 */
package net.brinotec.wp_iptv.gsonClasses;

import com.google.gson.annotations.SerializedName;

public class Top10Data {

    @SerializedName("start_time")
    public int ts_start;
    @SerializedName("end_time")
    public int ts_end;
    @SerializedName("channel_id")
    public int channel_id;
    @SerializedName("program_name")
    public String program_name;
    @SerializedName("name")
    public String name;
    @SerializedName("logo")
    public String logo;
    @SerializedName("listpos")
    public int listpos;
    @SerializedName("genre_id")
    public int genre_id;
}
