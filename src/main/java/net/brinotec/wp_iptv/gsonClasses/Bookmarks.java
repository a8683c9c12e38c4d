/*
 * Gson target for a bookmarks reply: success flag, ErrorMsg and the bookmark entries as
 * BookmarksData.
 */
package net.brinotec.wp_iptv.gsonClasses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Bookmarks {

    @SerializedName("success")
    public boolean success;
    @SerializedName("ErrorMsg")
    public String ErrorMsg;
    @SerializedName("items")
    public ArrayList<BookmarksData> items;
}
