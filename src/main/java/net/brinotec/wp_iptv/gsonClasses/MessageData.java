/*
 * One message, where the JSON message key maps to body and time maps to the int ts.
 */
package net.brinotec.wp_iptv.gsonClasses;

import com.google.gson.annotations.SerializedName;

public class MessageData {

    @SerializedName("subject")
    public String subject;
    @SerializedName("message")
    public String body;
    @SerializedName("time")
    public int ts;
}
