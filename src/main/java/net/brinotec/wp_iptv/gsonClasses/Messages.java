/*
 * Gson target for the message list reply: success, ErrorMsg and the entries as MessagesData.
 */
package net.brinotec.wp_iptv.gsonClasses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Messages {

    @SerializedName("success")
    public boolean success;
    @SerializedName("ErrorMsg")
    public String ErrorMsg;
    @SerializedName("items")
    public ArrayList<MessagesData> items;
}
