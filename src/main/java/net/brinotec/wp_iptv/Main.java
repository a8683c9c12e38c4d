/*
 * Runs the main browsing screen and holds, in public static fields, the state that other screens
 * share. A single RecyclerView swaps between three adapters: categories from the middleware menu,
 * the channels of one category (progsList), and the EPG of one channel (epgList). Selecting a
 * channel or an archived programme goes through play. play asks the middleware for the OSD of the
 * channel at a timestamp and starts ExoPlayerActivity with the returned URL. Local broadcasts
 * replay the channel live, from a timestamp, or switch back to the previous channel. A keepalive
 * request repeats every 60 seconds until the activity is destroyed. Reminders are toggled on the
 * middleware and mirrored in remindsData.
 */
package net.brinotec.wp_iptv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import net.brinotec.wp_iptv.adapter.CatsListAdapter;
import net.brinotec.wp_iptv.adapter.EpgListAdapter;
import net.brinotec.wp_iptv.adapter.ProgsListAdapter;
import net.brinotec.wp_iptv.gsonClasses.CatsProgs;
import net.brinotec.wp_iptv.gsonClasses.EpgData;
import net.brinotec.wp_iptv.gsonClasses.EpgProgs;
import net.brinotec.wp_iptv.gsonClasses.IptvMenu;
import net.brinotec.wp_iptv.gsonClasses.JProgs;
import net.brinotec.wp_iptv.gsonClasses.KeepAlive;
import net.brinotec.wp_iptv.gsonClasses.OsdData;
import net.brinotec.wp_iptv.gsonClasses.OsdProgs;
import net.brinotec.wp_iptv.gsonClasses.RemindsData;
import net.brinotec.wp_iptv.gsonClasses.SimpleReply;
import net.brinotec.wp_iptv.model.Cats;
import net.brinotec.wp_iptv.model.EPGcache;
import net.brinotec.wp_iptv.model.Epg;
import net.brinotec.wp_iptv.model.OSDcache;
import net.brinotec.wp_iptv.model.Progs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Main extends AppCompatActivity implements
        CatsListAdapter.OnItemClicked, CatsListAdapter.OnKeyPressed,
        ProgsListAdapter.OnItemClicked, ProgsListAdapter.OnKeyPressed,
        EpgListAdapter.OnItemClicked, EpgListAdapter.OnKeyPressed {

    // адрес middleware: настройка baseurl в WPIPTVCONF, по умолчанию эта машина
    public static String BASEURL = "http://localhost:8080/";
    /**
     * The initialiser runs once, at class load, with the default BASEURL. Changing BASEURL later
     * does not update APIURL; Launcher sets both.
     */
    public static String APIURL = BASEURL + "api/";

    public static final int LISTSIZE = 10;             // строк на экране
    public static final double FONTSCALEDIVIDE = 1.6;  // высота строки / размер шрифта

    public static boolean longPress, dblClick, visible;
    public static boolean videosmoothing, bigbuffer, autoreconnEnabled, shortEpgEnabled;
    public static boolean sortModeOn, sorted, reload_short_epg, reloadReminds;
    public static int aspectRatio, repeatCounter, repeatTS, curChid;
    /**
     * play compares catpos_played and progpos_played with the new selection to decide whether to
     * remember a previous channel for playLS.
     */
    public static int cat_selected, prog_selected, catpos_played, progpos_played;
    public static int epg_selected, epg_time;
    public static String hwDeviceId;
    /**
     * LinkedHashMap keeps the profiles in the order the server sent them.
     */
    public static Map<String, String> profile_list = new LinkedHashMap<>();
    public static Map<String, String> user_profile = new HashMap<>();
    public static ArrayList<RemindsData> remindsData = new ArrayList<>();
    public static ArrayList<Progs> progsList = new ArrayList<>();
    public static ArrayList<Epg> epgList = new ArrayList<>();
    /**
     * Both caches are keyed by channel id. Each successful load replaces the whole entry for that
     * channel together with its fetch time.
     */
    public static Map<Integer, EPGcache> epg = new HashMap<>();
    public static Map<Integer, OSDcache> osd = new HashMap<>();
    public static EpgProgram epgProgram = new EpgProgram();

    /**
     * Reads row i of epgList; 0 or "" for a row that is not there.
     */
    public static class EpgProgram {
        /**
         * Each getter bounds-checks the index, so -1 or a row past the end gives 0 or "" instead
         * of throwing.
         */
        public int getTimestamp(int i) {
            return i >= 0 && i < epgList.size() ? epgList.get(i).epgTSbegin : 0;
        }
        public int getTimestampEnd(int i) {
            return i >= 0 && i < epgList.size() ? epgList.get(i).epgTSend : 0;
        }
        public String getTitle(int i) {
            return i >= 0 && i < epgList.size() ? epgList.get(i).getTitle() : "";
        }
    }

    private static Main instance;
    private static CatsListAdapter catsAdapter;
    private static ProgsListAdapter progsAdapter;
    private static EpgListAdapter epgAdapter;
    /**
     * The list is empty until loadMenu succeeds, so until then getCatPosByCatId returns -1 and
     * getProgObj returns null.
     */
    private static List<CatsProgs> menu = new ArrayList<>();
    /**
     * Holds the digits typed so far across speedDial calls; it is reset when the timer fires.
     */
    private static String dialed = "";
    private static final Handler dialHandler = new Handler(Looper.getMainLooper());

    private final ArrayList<Cats> catsList = new ArrayList<>();
    private RecyclerView listView;
    /**
     * Stays at -1 until fillProgs first runs. After that it is the menu position whose channels
     * are in progsList.
     */
    private int progsCat = -1;                 // категория, показанная в progsList
    /**
     * -1 means no previous channel has been recorded, and playLS then does nothing.
     */
    private int lsCat = -1, lsProg = -1;       // канал, игравший до текущего (playLS)
    private final Handler keepAliveHandler = new Handler(Looper.getMainLooper());
    /**
     * The same Runnable is reposted each minute, so removing the handler's callbacks in onDestroy
     * stops the loop.
     */
    private final Runnable keepAlive = this::keepAlive;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // String.valueOf turns a null action into "null", which matches no case instead of
            // throwing in the switch.
            switch (String.valueOf(intent.getAction())) {
                case "playRT":
                    play(0);
                    break;
                case "playTS":
                    // The ts extra arrives as a decimal string and is parsed before being passed
                    // to play.
                    play(Integer.parseInt(intent.getStringExtra("ts")));
                    break;
                case "playLS":
                    if (lsCat < 0) return;
                    // The remembered channel becomes the selection, and play then starts it live.
                    cat_selected = lsCat;
                    prog_selected = lsProg;
                    play(0);
                    break;
            }
        }
    };

    public static Main getInstance() {
        return instance;
    }

    public static ProgsListAdapter getProgsAdapter() {
        return progsAdapter;
    }

    public static CatsListAdapter getCatsAdapter() {
        return catsAdapter;
    }

    public static EpgListAdapter getEpgAdapter() {
        return epgAdapter;
    }

    public static int nowTs() {
        // Unix time in whole seconds, truncated to int as every timestamp in this class is.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Local midnight of the day of ts (Unix seconds).
     */
    public static int getDayBeginUT(int ts) {
        Calendar c = Calendar.getInstance();
        // Multiplying by 1000L keeps the product in long; ts * 1000 in int arithmetic would
        // overflow for current dates.
        c.setTimeInMillis(ts * 1000L);
        // The fields are cleared in the default time zone, so the result is local midnight and not
        // UTC midnight.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return (int) (c.getTimeInMillis() / 1000);
    }

    public static void showToast(String msg) {
        Toast.makeText(WpIptvApp.getContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * The channel chId of category catId in the menu, or null.
     */
    public static JProgs getProgObj(int catId, int chId) {
        int pos = getCatPosByCatId(catId);
        // A missing category and a category without a channel array both give null.
        if (pos < 0 || menu.get(pos).progs == null) return null;
        for (JProgs p : menu.get(pos).progs) {
            if (p.id == chId) return p;
        }
        return null;
    }

    public static int getCatIdFromPos(int pos) {
        // pos must be a valid menu index; there is no range check.
        return menu.get(pos).id;
    }

    public static int getCatPosByCatId(int catId) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.get(i).id == catId) return i;
        }
        return -1;
    }

    public static void sortReminds() {
        remindsData.sort(Comparator.comparingInt(r -> r.ts));
    }

    public static void resetRepeat() {
        repeatCounter = 0;
        repeatTS = nowTs();
    }

    /**
     * Loads the EPG of chId for from..to into epg, then calls then.
     */
    public static void loadEpg(int chId, int from, int to, Callable<Void> then) {
        // The request runs asynchronously. On failure, or on an unsuccessful or empty reply,
        // nothing is cached and then never runs.
        MyHelper.mRetrofitInterface(APIURL).getEpg(chId, from, to).enqueue(new Callback<EpgData>() {
            @Override
            public void onResponse(Call<EpgData> call, Response<EpgData> response) {
                EpgData data = response.body();
                if (data == null || !data.success || data.epgprograms == null) return;
                epg.put(chId, new EPGcache(nowTs(), data.timeshift_band, data.epgprograms));
                // then runs only after the cache entry is stored, so it can read epg.get(chId).
                try {
                    then.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<EpgData> call, Throwable t) {}
        });
    }

    public static void sendStop(String from) {
        MyHelper.mRetrofitInterface(APIURL).sendStop(from).enqueue(new Callback<SimpleReply>() {
            @Override
            public void onResponse(Call<SimpleReply> call, Response<SimpleReply> response) {}

            @Override
            public void onFailure(Call<SimpleReply> call, Throwable t) {}
        });
    }

    /**
     * Digits gather; two seconds after the last one channel N of progsList plays live.
     */
    public static void speedDial(String digit) {
        dialed += digit;
        // Each new digit cancels the pending timer, so the number is taken two seconds after the
        // last digit. For example, typing 1 then 2 quickly gives "12", which clicks row 11 if
        // progsList has at least 12 rows.
        dialHandler.removeCallbacksAndMessages(null);
        dialHandler.postDelayed(() -> {
            int n = Integer.parseInt(dialed);
            dialed = "";
            if (n >= 1 && n <= progsList.size() && progsAdapter != null) progsAdapter.click(n - 1);
        }, 2000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;

        SharedPreferences prefs = getSharedPreferences("WPIPTVCONF", MODE_PRIVATE);
        videosmoothing = prefs.getBoolean("videosmoothing", true);
        bigbuffer = prefs.getBoolean("bigbuffer", false);
        autoreconnEnabled = prefs.getBoolean("autoreconnect", true);
        shortEpgEnabled = prefs.getBoolean("shortepg", true);
        // The aspect setting is stored as a string and parsed here.
        aspectRatio = Integer.parseInt(prefs.getString("aspect", "2"));

        listView = findViewById(R.id.idRecyclerViewVerticalList);
        listView.setLayoutManager(new LinearLayoutManager(this));
        // The three adapters are built once and swapped on the same listView as the user moves
        // between levels.
        catsAdapter = new CatsListAdapter(catsList, this);
        catsAdapter.setOnClick(this);
        catsAdapter.setOnKeyPress(this);
        progsAdapter = new ProgsListAdapter(progsList, this);
        progsAdapter.setOnClick(this);
        progsAdapter.setOnKeyPress(this);
        epgAdapter = new EpgListAdapter(epgList, this);
        epgAdapter.setOnClick(this);
        epgAdapter.setOnKeyPress(this);

        findViewById(R.id.top10Btn).setOnClickListener(v -> openSupp("top10"));
        findViewById(R.id.bookmarksBtn).setOnClickListener(v -> openSupp("bookmarks"));
        findViewById(R.id.srcBtn).setOnClickListener(v -> openSupp("search"));
        findViewById(R.id.messagesBtn).setOnClickListener(v -> openSupp("messages"));
        findViewById(R.id.reminderBtn).setOnClickListener(v -> openSupp("reminds"));
        findViewById(R.id.sortBtn).setOnClickListener(v -> toggleSortMode());

        IntentFilter filter = new IntentFilter("playRT");
        filter.addAction("playTS");
        filter.addAction("playLS");
        // Registered with the local broadcast manager, which matches the unregister call in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        loadMenu();
        // The first keepalive goes out one minute after start, not immediately.
        keepAliveHandler.postDelayed(keepAlive, 60000);
    }

    private void openSupp(String mode) {
        startActivity(new Intent(this, SuppActivity.class).putExtra("SELECT", mode));
    }

    private void loadMenu() {
        MyHelper.mRetrofitInterface(APIURL).getMenu().enqueue(new Callback<IptvMenu>() {
            @Override
            public void onResponse(Call<IptvMenu> call, Response<IptvMenu> response) {
                IptvMenu m = response.body();
                // On a bad reply the old menu and list are kept and only a toast is shown.
                if (m == null || !m.success || m.cats_progs == null) {
                    showToast(m != null && m.ErrorMsg != null ? m.ErrorMsg : getString(R.string.load_cats_err));
                    return;
                }
                menu = m.cats_progs;
                catsList.clear();
                // catsList is built in menu order, so a category's row index equals its menu
                // position. onCatItemClick relies on this when it passes the row to fillProgs.
                for (CatsProgs c : menu) catsList.add(new Cats(c.id, c.name, R.drawable.folder));
                listView.setAdapter(catsAdapter);
                listView.requestFocus();
            }

            @Override
            public void onFailure(Call<IptvMenu> call, Throwable t) {
                showToast(getString(R.string.offline_warn));
            }
        });
    }

    /**
     * Fills progsList with the channels of the category at position pos.
     */
    private void fillProgs(int pos) {
        progsList.clear();
        for (JProgs p : menu.get(pos).progs) {
            // The logo URL is the base URL plus "images/channels/" plus the logo name. For
            // example, "a.png" becomes BASEURL + "images/channels/a.png".
            progsList.add(new Progs(p.id, p.title, BASEURL + "images/channels/" + p.logo,
                    p.favorite, p.passworded, p.rtsp, p.nodvr, p.available));
        }
        // progsCat records which category progsList holds, so play can skip refilling and Back can
        // reselect that category.
        progsCat = pos;
        // The adapter holds the same progsList object, so only a notify is needed after the list
        // is refilled.
        progsAdapter.notifyDataSetChanged();
    }

    private void showProgs(int selected) {
        listView.setAdapter(progsAdapter);
        progsAdapter.setSelectedItem(selected);
        listView.requestFocus();
    }

    @Override
    public void onCatItemClick(int position) {
        cat_selected = position;
        // Opening a category always starts with its first channel selected.
        fillProgs(position);
        showProgs(0);
    }

    @Override
    public void onCatKeyPress(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                onCatItemClick(catsAdapter.getSelectedItem());
                break;
            case KeyEvent.KEYCODE_BACK:
                Launcher.exitApp();
                break;
        }
    }

    @Override
    public void onProgItemClick(int position) {
        if (sortModeOn) {
            // In sort mode a click marks or unmarks the channel for moving instead of playing it.
            progsAdapter.toggleItemInMovingList(position);
            return;
        }
        // progsCat is used because progsList, and therefore position, belongs to the category
        // shown, which is the one to play.
        cat_selected = progsCat;
        prog_selected = position;
        play(0);
    }

    @Override
    public void onProgKeyPress(int keyCode) {
        int selected = progsAdapter.getSelectedItem();
        switch (keyCode) {
            case 8888:
                showShortEpg();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // In sort mode only CENTER acts, marking the row; RIGHT is ignored.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && sortModeOn) break;
                onProgItemClick(selected);
                break;
            case 9999:
                // With channels marked in sort mode, code 9999 moves them to the selected row;
                // outside sort mode it opens the EPG.
                if (sortModeOn) progsAdapter.moveItemsTo(selected);
                else openEpg();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_BACK:
                // Leaving the list while sorting ends sort mode first, which saves the new order
                // if anything moved.
                if (sortModeOn) toggleSortMode();
                ((TextView) findViewById(R.id.shortEPG)).setText("");
                listView.setAdapter(catsAdapter);
                catsAdapter.setSelectedItem(progsCat);
                listView.requestFocus();
                break;
        }
    }

    /**
     * Current and next programme of the selected channel in shortEPG; the reply is the OSD cache
     * that the player starts from.
     */
    private void showShortEpg() {
        // The short EPG is only shown while the channel list is on screen and has rows.
        if (listView.getAdapter() != progsAdapter || progsList.isEmpty()) return;
        int chId = progsAdapter.getId(progsAdapter.getSelectedItem());
        MyHelper.mRetrofitInterface(APIURL).getOSD(chId, 0).enqueue(new Callback<OsdData>() {
            @Override
            public void onResponse(Call<OsdData> call, Response<OsdData> response) {
                OsdData data = response.body();
                if (data == null || !data.success || data.osdprograms == null) return;
                // The OSD cache is updated even if the selection has moved on, so the reply is not
                // wasted.
                osd.put(chId, new OSDcache(nowTs(), data.osdprograms));
                // A reply for a channel that is no longer selected is not drawn. This stops a slow
                // answer from overwriting the text of the channel now highlighted.
                if (progsAdapter.getId(progsAdapter.getSelectedItem()) != chId) return;
                StringBuilder text = new StringBuilder();
                // Each programme becomes one "start title" line; trim drops the last newline.
                for (OsdProgs p : data.osdprograms) text.append(p.start).append(" ").append(p.ptitle).append("\n");
                ((TextView) findViewById(R.id.shortEPG)).setText(text.toString().trim());
            }

            @Override
            public void onFailure(Call<OsdData> call, Throwable t) {}
        });
    }

    /**
     * The EPG list of the selected channel, with the programme now on selected.
     */
    private void openEpg() {
        int chId = progsAdapter.getId(progsAdapter.getSelectedItem());
        int now = nowTs();
        // The range runs from local midnight seven days back to seven days after now. For example,
        // at 15:00 on a Wednesday it runs from 00:00 on the previous Wednesday to 15:00 on the
        // next Wednesday.
        loadEpg(chId, getDayBeginUT(now) - 86400 * 7, now + 86400 * 7, () -> {
            epgList.clear();
            epg_selected = 0;
            for (EpgProgs p : epg.get(chId).epglist) {
                // The selection moves to each programme that has already started, so it ends on
                // the last one. With starts at 10:00, 11:00 and 12:00 and the time at 11:30, it
                // ends on row 1.
                if (Integer.parseInt(p.etimestamp) <= now) epg_selected = epgList.size();
                epgList.add(new Epg(p.etime, p.etitle, p.etimestamp, p.etimestamp_end));
            }
            listView.setAdapter(epgAdapter);
            epgAdapter.setSelectedItem(epg_selected);
            listView.requestFocus();
            return null;
        });
    }

    @Override
    public void onEpgItemClick(int position) {
        epg_selected = position;
        // The adapter decides whether an archive exists for the row; if not, only a toast is
        // shown.
        if (epgAdapter.timeshiftEnabled(position)) {
            cat_selected = progsCat;
            prog_selected = progsAdapter.getSelectedItem();
            // The archive plays from the programme's start timestamp, taken from the same epgList
            // row.
            play(epgProgram.getTimestamp(position));
        } else {
            showToast(getString(R.string.no_record));
        }
    }

    @Override
    public void onEpgKeyPress(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                onEpgItemClick(epgAdapter.getSelectedItem());
                break;
            case 9999:
                toggleRemind(epgAdapter.getSelectedItem());
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_BACK:
                ((TextView) findViewById(R.id.epgDateView)).setText("");
                // Back returns to the channel list with the channel whose EPG was shown still
                // selected.
                showProgs(progsAdapter.getSelectedItem());
                break;
        }
    }

    /**
     * Toggles the reminder of EPG row i on the middleware and keeps remindsData in step.
     */
    private void toggleRemind(int i) {
        // The channel is the one selected in the channel list, since the EPG shown belongs to it.
        int chId = progsAdapter.getId(progsAdapter.getSelectedItem());
        int ts = epgProgram.getTimestamp(i);
        MyHelper.mRetrofitInterface(APIURL).toggleRemind(chId, ts).enqueue(new Callback<SimpleReply>() {
            @Override
            public void onResponse(Call<SimpleReply> call, Response<SimpleReply> response) {
                SimpleReply reply = response.body();
                if (reply == null) return;
                if (!reply.success) {
                    showToast(reply.ErrorMsg != null ? reply.ErrorMsg : "REMINDTOGGLE ERROR!");
                    return;
                }
                // The server toggles the reminder, and the local list does the same. If a matching
                // reminder existed, removeIf drops it; otherwise a new entry is built from the EPG
                // row and added in ts order.
                if (!remindsData.removeIf(r -> r.ch_id == chId && r.ts == ts)) {
                    // The logo is looked up with getProgObj(1, chId) and stays null when that
                    // lookup finds nothing.
                    JProgs prog = getProgObj(1, chId);
                    RemindsData r = new RemindsData();
                    r.ch_id = chId;
                    r.ts = ts;
                    r.ts_end = epgProgram.getTimestampEnd(i);
                    r.ptitle = epgProgram.getTitle(i);
                    r.plogo = prog == null ? null : prog.logo;
                    // The display date uses the device's default locale and time zone, for example
                    // "21:05 3.4.24".
                    r.datestamp = new SimpleDateFormat("HH:mm dd.M.yy", Locale.getDefault()).format(new Date(ts * 1000L));
                    remindsData.add(r);
                    sortReminds();
                }
                // Only the toggled row is redrawn, so its reminder state refreshes.
                epgAdapter.notifyItemChanged(i);
            }

            @Override
            public void onFailure(Call<SimpleReply> call, Throwable t) {}
        });
    }

    private void toggleSortMode() {
        // The first call only switches sort mode on and shows two hints; nothing is sent.
        if (!sortModeOn) {
            sortModeOn = true;
            showToast(getString(R.string.sort_is_on));
            showToast(getString(R.string.sortmode_hint));
            return;
        }
        sortModeOn = false;
        // The order is sent only when the sorted flag says something moved. The flag is cleared
        // before the request, so a failed save is not retried.
        if (sorted) {
            sorted = false;
            MyHelper.mRetrofitInterface(APIURL).setSort(getCatIdFromPos(progsCat), progsAdapter.getSortIds())
                .enqueue(new Callback<SimpleReply>() {
                @Override
                public void onResponse(Call<SimpleReply> call, Response<SimpleReply> response) {
                    SimpleReply reply = response.body();
                    if (reply != null && reply.success) showToast(getString(R.string.saved));
                    else if (reply != null) showToast(String.valueOf(reply.ErrorMsg));
                }

                @Override
                public void onFailure(Call<SimpleReply> call, Throwable t) {
                    showToast(getString(R.string.offline_warn));
                }
            });
        }
        // Marked channels are cleared whether or not a save was sent.
        progsAdapter.clearMovingList();
    }

    /**
     * Plays channel prog_selected of category cat_selected: live for ts 0, else from the archive
     * at ts.
     */
    private void play(int ts) {
        // The category must be a valid menu position, since fillProgs indexes menu with it.
        if (cat_selected < 0 || cat_selected >= menu.size()) return;
        // the EPG list stays on screen when its own channel plays
        boolean epgShown = listView.getAdapter() == epgAdapter && progsCat == cat_selected
                && progsAdapter.getSelectedItem() == prog_selected;
        // The list is refilled when the category to play is not the one shown. For example, playLS
        // may return to a channel in another category.
        if (progsCat != cat_selected) fillProgs(cat_selected);
        if (prog_selected < 0 || prog_selected >= progsList.size()) return;
        // The EPG list is left on screen when the channel playing is the one whose EPG is shown
        // (see epgShown).
        if (listView.getAdapter() != progsAdapter && !epgShown) listView.setAdapter(progsAdapter);
        progsAdapter.setSelectedItem(prog_selected);
        Progs prog = progsList.get(prog_selected);
        // A channel with available 0 is never requested; only a toast is shown.
        if (prog.available == 0) {
            showToast(getString(R.string.not_avail));
            return;
        }
        if (ExoPlayerActivity.player != null) {
            // The setBM broadcast is sent only while the player has a positive archive start
            // timestamp.
            if (ExoPlayerActivity.startPos_ts > 0) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("setBM"));
            }
            // The channel that was playing is remembered only when the new one differs. Replaying
            // the same channel then keeps the older entry for playLS.
            if (catpos_played != cat_selected || progpos_played != prog_selected) {
                lsCat = catpos_played;
                lsProg = progpos_played;
            }
        }
        final int chId = prog.progId;
        MyHelper.mRetrofitInterface(APIURL).getOSD(chId, ts).enqueue(new Callback<OsdData>() {
            @Override
            public void onResponse(Call<OsdData> call, Response<OsdData> response) {
                OsdData data = response.body();
                if (data == null || !data.success || data.url == null) {
                    showToast(data != null && data.ErrorMsg != null ? data.ErrorMsg : getString(R.string.not_avail));
                    return;
                }
                // curChid changes only once the middleware returns a URL, so a failed request
                // leaves it on the channel still playing.
                curChid = chId;
                Intent intent = new Intent(Main.this, ExoPlayerActivity.class).setData(Uri.parse(data.url));
                // Archive playback also passes the reply's start_ts and delta_left; live playback
                // passes neither.
                if (ts > 0) intent.putExtra("STARTTS", data.start_ts).putExtra("SEEKTO", data.delta_left);
                startActivity(intent);
            }

            @Override
            public void onFailure(Call<OsdData> call, Throwable t) {
                showToast(getString(R.string.offline_warn));
            }
        });
    }

    private void keepAlive() {
        MyHelper.mRetrofitInterface(APIURL).keepAlive().enqueue(new Callback<KeepAlive>() {
            @Override
            public void onResponse(Call<KeepAlive> call, Response<KeepAlive> response) {
                KeepAlive k = response.body();
                // A positive new_message value opens SuppActivity in showmessage mode with that
                // value as PARAM.
                if (k != null && k.success && k.new_message > 0) {
                    startActivity(new Intent(Main.this, SuppActivity.class)
                            .putExtra("SELECT", "showmessage").putExtra("PARAM", String.valueOf(k.new_message)));
                }
            }

            @Override
            public void onFailure(Call<KeepAlive> call, Throwable t) {}
        });
        // The next run is scheduled whatever the reply, so polling continues every 60 s until
        // onDestroy removes the callbacks.
        keepAliveHandler.postDelayed(keepAlive, 60000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // These flags are set elsewhere and consumed once here, when the screen becomes visible
        // again.
        if (reload_short_epg) {
            reload_short_epg = false;
            showShortEpg();
        }
        if (reloadReminds) {
            reloadReminds = false;
            epgAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removing the handler's callbacks stops the keepalive loop; unregistering stops the play
        // broadcasts reaching a destroyed activity.
        keepAliveHandler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
