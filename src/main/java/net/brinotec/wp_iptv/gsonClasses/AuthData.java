/*
 * Gson target for the authentication reply: a success flag with ErrorMsg, the profile as a raw
 * JsonObject, a string-to-string profile_list, the registered flag, reminders as RemindsData, a
 * promo string and a device id.
 */
package net.brinotec.wp_iptv.gsonClasses;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Map;

public class AuthData {

    @SerializedName("success")
    public boolean success;
    @SerializedName("ErrorMsg")
    public String ErrorMsg;
    @SerializedName("profile")
    public JsonObject profile;
    @SerializedName("profile_list")
    public Map<String,String> profile_list;
    @SerializedName("registered")
    public boolean registered;
    @SerializedName("reminder")
    public ArrayList<RemindsData> reminder;
    @SerializedName("promo")
    public String promo;
    @SerializedName("mw_device_id")
    public String mw_device_id;
}
