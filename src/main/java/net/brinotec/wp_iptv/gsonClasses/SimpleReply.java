/*
 * Gson target for replies that carry only a success flag and ErrorMsg.
 */
package net.brinotec.wp_iptv.gsonClasses;

import com.google.gson.annotations.SerializedName;

public class SimpleReply {

    @SerializedName("success")
    public boolean success;
    @SerializedName("ErrorMsg")
    public String ErrorMsg;
}
