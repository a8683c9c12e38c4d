/*
 * Gson target for the menu reply: success flag, ErrorMsg and the categories as CatsProgs, each
 * holding its channels.
 */
package net.brinotec.wp_iptv.gsonClasses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class IptvMenu {

    @SerializedName("success")
    public boolean success;
    @SerializedName("ErrorMsg")
    public String ErrorMsg;
    @SerializedName("cats")
    public List<CatsProgs> cats_progs;
}
