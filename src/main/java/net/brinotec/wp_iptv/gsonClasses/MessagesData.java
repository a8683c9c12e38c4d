/*
 * One message list entry: subject, time as int ts, id as mid and a viewed flag.
 */
package net.brinotec.wp_iptv.gsonClasses;

import com.google.gson.annotations.SerializedName;

public class MessagesData {
    @SerializedName("subject")
    public String subject;
    @SerializedName("time")
    public int ts;
    @SerializedName("id")
    public int mid;
    @SerializedName("viewed")
    public boolean viewed;
}
