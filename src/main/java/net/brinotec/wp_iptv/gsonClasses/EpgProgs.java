/*
 * One EPG entry, with start, end and time all held as strings. reminder and rtsp are boxed
 * Boolean, so they stay null when the reply omits them.
 */
package net.brinotec.wp_iptv.gsonClasses;

import com.google.gson.annotations.SerializedName;

public class EpgProgs {

    @SerializedName("start")
    public String etimestamp;
    @SerializedName("end")
    public String etimestamp_end;
    @SerializedName("time")
    public String etime;
    @SerializedName("title")
    public String etitle;
    @SerializedName("reminder")
    public Boolean reminder;
    @SerializedName("rtsp")
    public Boolean rtsp;
}
