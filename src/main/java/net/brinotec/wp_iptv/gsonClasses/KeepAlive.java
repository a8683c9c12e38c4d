/*
 * Gson target for a keep-alive reply. Besides success and ErrorMsg, it carries a channels_update
 * flag, an action string, a user message, an int new_message and the creepingline text.
 */
package net.brinotec.wp_iptv.gsonClasses;

import com.google.gson.annotations.SerializedName;

public class KeepAlive {

    @SerializedName("success")
    public boolean success;
    @SerializedName("ErrorMsg")
    public String ErrorMsg;
    @SerializedName("channels_update")
    public boolean channels_update;
    @SerializedName("action")
    public String action;
    @SerializedName("user_message")
    public String user_message;
    @SerializedName("new_message")
    public int new_message;
    @SerializedName("creepingline")
    public String creepingline;
}
