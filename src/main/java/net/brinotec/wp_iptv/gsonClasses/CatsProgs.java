/*
 * One menu category: its id, its name and the channels in it as JProgs, which getProgs returns.
 */
package net.brinotec.wp_iptv.gsonClasses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CatsProgs {

    @SerializedName("id")
    public int id;
    @SerializedName("name")
    public String name;
    @SerializedName("progs")
    public ArrayList<JProgs> progs;

    public ArrayList<JProgs>  getProgs() {
        return progs;
    }

}
