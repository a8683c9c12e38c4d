/*
 * One channel entry with its flags, where the JSON name key lands in title. Top10Adapter builds
 * the channel image URL from logo and copies listpos into the row data it binds.
 */
package net.brinotec.wp_iptv.gsonClasses;

import com.google.gson.annotations.SerializedName;

public class JProgs {

    @SerializedName("name")
    public String title;
    @SerializedName("id")
    public int id;
    @SerializedName("logo")
    public String logo;
    @SerializedName("listpos")
    public int listpos;
    @SerializedName("favorite")
    public boolean favorite;
    @SerializedName("rtsp")
    public boolean rtsp;
    @SerializedName("available")
    public int available;
    @SerializedName("passworded")
    public boolean passworded;

    @SerializedName("nodvr")
    public boolean nodvr;


}
