/*
 * Gson target for a program-info reply: title and descr text alongside success and ErrorMsg.
 */
package net.brinotec.wp_iptv.gsonClasses;

import com.google.gson.annotations.SerializedName;

public class ProgInfo {

    @SerializedName("title")
    public String title;
    @SerializedName("descr")
    public String descr;
    @SerializedName("success")
    public boolean success;
    @SerializedName("ErrorMsg")
    public String ErrorMsg;
}
