/*
 * Gson target for a single-message reply: success, ErrorMsg, the current_message object as
 * MessageData and an items list of Integer values.
 */
package net.brinotec.wp_iptv.gsonClasses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Message {

    @SerializedName("success")
    public boolean success;
    @SerializedName("ErrorMsg")
    public String ErrorMsg;
    @SerializedName("current_message")
    public MessageData message;
    @SerializedName("items")
    public ArrayList<Integer> items;
}
