/*
 * Gson target for the top-10 reply: success, ErrorMsg and the entries as Top10Data, which
 * Top10Adapter shows in order.
 */
package net.brinotec.wp_iptv.gsonClasses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Top10 {

    @SerializedName("success")
    public boolean success;
    @SerializedName("ErrorMsg")
    public String ErrorMsg;
    @SerializedName("items")
    public ArrayList<Top10Data> items;
}
