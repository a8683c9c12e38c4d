/*
 * Gson target for a search reply: success, ErrorMsg and the hits as SearchData.
 */
package net.brinotec.wp_iptv.gsonClasses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Search {

    @SerializedName("success")
    public boolean success;
    @SerializedName("ErrorMsg")
    public String ErrorMsg;
    @SerializedName("items")
    public ArrayList<SearchData> items;
}
