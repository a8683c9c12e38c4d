/*
 * Declares the middleware's HTTP API as Retrofit GET calls. Each path is relative and has no
 * leading slash, so it resolves under the base URL given to MyHelper. With APIURL, getEpg(5, 100,
 * 200) becomes BASEURL + "api/epg?ch_id=5&from=100&to=200". Every method returns a Call that the
 * callers enqueue, and Gson maps the JSON reply to the named class.
 */
package net.brinotec.wp_iptv;

import net.brinotec.wp_iptv.gsonClasses.AuthData;
import net.brinotec.wp_iptv.gsonClasses.Bookmarks;
import net.brinotec.wp_iptv.gsonClasses.EpgData;
import net.brinotec.wp_iptv.gsonClasses.IptvMenu;
import net.brinotec.wp_iptv.gsonClasses.KeepAlive;
import net.brinotec.wp_iptv.gsonClasses.Message;
import net.brinotec.wp_iptv.gsonClasses.Messages;
import net.brinotec.wp_iptv.gsonClasses.OsdData;
import net.brinotec.wp_iptv.gsonClasses.ProgInfo;
import net.brinotec.wp_iptv.gsonClasses.Search;
import net.brinotec.wp_iptv.gsonClasses.SimpleReply;
import net.brinotec.wp_iptv.gsonClasses.Top10;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The middleware's calls. getOSD with ts 0 is the live OSD; its reply also carries the stream
 * url, and for ts above 0 the archive's start_ts and delta_left.
 */
public interface RetrofitInterface {

    @GET("auth")
    Call<AuthData> auth(@Query("hw_device_id") String hwDeviceId, @Query("mw_device_id") String mwDeviceId);

    /**
     * The device id parameters come in the order mw then hw, the reverse of auth.
     */
    @GET("register")
    Call<SimpleReply> sendRegData(@Query("mw_device_id") String mwDevId, @Query("hw_device_id") String hwDeviceId,
                                  @Query("name") String devName, @Query("profile_id") int profileId);

    @GET("menu")
    Call<IptvMenu> getMenu();

    @GET("epg")
    Call<EpgData> getEpg(@Query("ch_id") int chId, @Query("from") int from, @Query("to") int to);

    @GET("osd")
    Call<OsdData> getOSD(@Query("ch_id") int chId, @Query("ts") int ts);

    @GET("description")
    Call<ProgInfo> getProgDescription(@Query("ch_id") int chId, @Query("ts") int ts);

    @GET("bookmark")
    Call<SimpleReply> setBookmark(@Query("ch_id") int chId, @Query("ts") int ts);

    /**
     * The boolean is sent as the text true or false.
     */
    @GET("bookmarks")
    Call<Bookmarks> getBookmarks(@Query("full") boolean full);

    @GET("remind")
    Call<SimpleReply> toggleRemind(@Query("ch_id") int chId, @Query("ts") int ts);

    @GET("top10")
    Call<Top10> getTop10();

    @GET("search")
    Call<Search> searchProgs(@Query("title") String title);

    @GET("messages")
    Call<Messages> getMessages();

    @GET("message")
    Call<Message> getMessage(@Query("id") int mid);

    @GET("keepalive")
    Call<KeepAlive> keepAlive();

    @GET("stop")
    Call<SimpleReply> sendStop(@Query("from") String from);

    /**
     * All channel ids of the category travel as a single ids string, built by the channel adapter.
     */
    @GET("sort")
    Call<SimpleReply> setSort(@Query("cat_id") int catId, @Query("ids") String ids);
}
