/*
 * One program in an OSD reply, with every field, timestamps and durations included, held as a
 * String.
 */
package net.brinotec.wp_iptv.gsonClasses;

import com.google.gson.annotations.SerializedName;

public class OsdProgs {

    @SerializedName("title")
    public String ptitle;
    @SerializedName("duration")
    public String duration;
    @SerializedName("realtime")
    public String realtime;
    @SerializedName("totaltime")
    public String totaltime;
    @SerializedName("start")
    public String start;
    @SerializedName("end")
    public String end;
    @SerializedName("ts_start")
    public String ts_start;
    @SerializedName("ts_end")
    public String ts_end;

    /**
     * Lets callers set duration from an int. String.valueOf turns 90 into "90" and stores it in
     * the same String field Gson fills.
     */
    public void setDuration(int v) {
        this.duration =String.valueOf(v);
    }
}
