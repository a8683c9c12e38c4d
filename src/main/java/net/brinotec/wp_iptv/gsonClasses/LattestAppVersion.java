/*
 * Latest app version read as an int, plus whether the update is mandatory.
 */
package net.brinotec.wp_iptv.gsonClasses;

import com.google.gson.annotations.SerializedName;

public class LattestAppVersion {
    @SerializedName("version")
    public int curversion;
    @SerializedName("mandatory")
    public boolean mandatory;
}
