/*
 * Tests SuppActivity's modes as opened from Main's buttons: top ten, bookmarks, search, messages
 * and reminders. The rows it lists and the player it starts are compared with what the middleware
 * returns for the same request. The helpers open a mode, click rows, read the middleware's JSON,
 * and wait for ExoPlayerActivity with a given part in its data URI. Several tests change
 * middleware data and then finish SuppActivity and open it again, so that the list is loaded anew.
 */
package net.brinotec.wp_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SuppTest extends AppTest {

    /** Opens the mode behind Main's button and waits for its list. */
    private ListView open(int button) {
        host.run(100);
        // Main is reused when it is already in front, so a test can finish SuppActivity and open
        // another mode. The wait lasts until the adapter is set and at least one row is laid out.
        Main main = host.current() instanceof Main ? (Main) host.current() : startRegistered();
        main.findViewById(button).performClick();
        SuppActivity supp = awaitActivity(SuppActivity.class);
        ListView list = supp.findViewById(R.id.idSuppListView);
        host.runUntil(() -> list.getAdapter() != null && list.getChildCount() > 0, 5000);
        return list;
    }

    private void clickRow(ListView list, int row) {
        // The row is the on-screen child at that index, which matches the list position only while
        // the list is scrolled to the top.
        list.performItemClick(list.getChildAt(row), row, row);
        host.run(0);
    }

    private String row(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.label)).getText().toString();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** What the middleware finds for title. */
    private JsonArray found(String title) throws Exception {
        // The search text is URL-encoded, so Cyrillic titles and spaces reach the middleware
        // intact.
        return JsonParser.parseString(middleware("search?title=" + URLEncoder.encode(title, "UTF-8")))
                .getAsJsonObject().getAsJsonArray("items");
    }

    private void awaitPlaying(String part) {
        // Matches a playing URL such as one containing "live/103/" or "dvr/102/".
        await(() -> host.current() instanceof ExoPlayerActivity && host.current().getIntent().getDataString().contains(part));
    }

    @Test
    public void topTenRowPlaysItsChannelLive() {
        ListView list = open(R.id.top10Btn);
        assertEquals(Host.app().getString(R.string.top10Button), ((TextView) view(R.id.idSuppTitleView)).getText().toString());
        // Row 1 of the 4 top-ten rows is channel 103, which plays live.
        assertEquals(4, list.getCount());
        clickRow(list, 1);
        awaitPlaying("live/103/");
    }

    @Test
    public void bookmarkRowPlaysFromItsTime() throws Exception {
        open(R.id.bookmarksBtn);
        // With no bookmarks yet, the mode only shows the empty-list toast.
        assertEquals(Host.app().getString(R.string.empty_list), toast());
        // A bookmark 3000 seconds in the past on channel 102 is added. Finishing and reopening the
        // mode makes the list reload with it.
        int ts = Main.nowTs() - 3000;
        middleware("bookmark?ch_id=102&ts=" + ts);
        host.current().finish();
        ListView list = open(R.id.bookmarksBtn);
        clickRow(list, 0);
        awaitPlaying("dvr/102/");
        Intent play = host.current().getIntent();
        // The player gets a start time and a seek offset, and only their sum is checked against
        // the bookmark, e.g. 9000 and 600 for a bookmark at 9600.
        assertEquals(ts, Integer.parseInt(play.getStringExtra("STARTTS")) + Integer.parseInt(play.getStringExtra("SEEKTO")));
    }

    private ListView search(String text) {
        open(R.id.srcBtn);
        EditText input = (EditText) view(R.id.srcInputView);
        assertEquals(View.VISIBLE, input.getVisibility());
        input.setText(text);
        // ENTER in the input starts the search; the wait below ends when rows are laid out, within
        // 5000.
        key(KeyEvent.KEYCODE_ENTER);
        ListView list = (ListView) view(R.id.idSuppListView);
        host.runUntil(() -> list.getChildCount() > 0, 5000);
        return list;
    }

    private int rowWith(String title, String action, boolean available) throws Exception {
        JsonArray items = found(title);
        for (int i = 0; i < items.size(); i++) {
            JsonObject o = items.get(i).getAsJsonObject();
            // Returns the index of the first middleware item with the given action and
            // availability. This assumes the list shows the items in the middleware's order.
            if (o.get("action").getAsString().equals(action) && o.get("available").getAsBoolean() == available) return i;
        }
        throw new AssertionError("no " + action + " row");
    }

    @Test
    public void typedSearchPlaysAnArchiveRowFromItsTime() throws Exception {
        ListView list = search("новости");
        int i = rowWith("новости", "timeshift", true);
        int ts = found("новости").get(i).getAsJsonObject().get("ts").getAsInt();
        assertEquals("Новости", row(list, 0));
        // Selecting first brings row i into view. The click passes no view, so the listener has to
        // work from the position alone.
        list.setSelection(i);
        host.run(100);
        list.performItemClick(null, i, i);
        awaitPlaying("dvr/");
        Intent play = host.current().getIntent();
        assertEquals(ts, Integer.parseInt(play.getStringExtra("STARTTS")) + Integer.parseInt(play.getStringExtra("SEEKTO")));
    }

    @Test
    public void searchRowsActByTheirAction() throws Exception {
        // The title of the first program on channel 101 is used, so the search yields reminder and
        // live rows for it.
        String title = JsonParser.parseString(middleware("osd?ch_id=101&ts=0")).getAsJsonObject()
                .getAsJsonArray("programs").get(0).getAsJsonObject().get("title").getAsString();
        ListView list = search(title);
        int unavailable = rowWith(title, "reminder", false);
        list.performItemClick(null, unavailable, unavailable);
        // A reminder row that is not available only shows the not_avail toast.
        assertEquals(Host.app().getString(R.string.not_avail), toast());
        int reminder = rowWith(title, "reminder", true);
        // Clicking the same available reminder row twice adds a reminder and then removes it,
        // while SuppActivity stays in front.
        list.performItemClick(null, reminder, reminder);
        await(() -> Main.remindsData.size() == 1);
        list.performItemClick(null, reminder, reminder);
        await(() -> Main.remindsData.isEmpty());
        assertTrue(host.current() instanceof SuppActivity);
        int live = rowWith(title, "live", true);
        list.performItemClick(null, live, live);
        awaitPlaying("live/");
    }

    @Test
    public void presetButtonSearchesFilmsAndNoResultIsToldEmpty() {
        open(R.id.srcBtn);
        // The films preset fills the list with "Х/ф" rows and hides the button bar.
        view(R.id.b_movies).performClick();
        ListView list = (ListView) view(R.id.idSuppListView);
        await(() -> list.getChildCount() > 0);
        assertTrue(row(list, 0).startsWith("Х/ф"));
        assertEquals(View.GONE, view(R.id.src_buttons).getVisibility());
        host.current().finish();
        // A search with no results shows the empty-list toast.
        search("нет такого");
        assertEquals(Host.app().getString(R.string.empty_list), toast());
    }

    @Test
    public void messagesOpenPageAndClose() throws Exception {
        ListView list = open(R.id.messagesBtn);
        // The middleware holds 3 messages. The right and left keys page between them inside the
        // open message.
        assertEquals(3, list.getCount());
        clickRow(list, 0);
        TextView message = (TextView) view(R.id.mesageView);
        await(() -> message.getVisibility() == View.VISIBLE && message.getText().toString().startsWith("Добро пожаловать"));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        await(() -> message.getText().toString().startsWith("Новые каналы"));
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        await(() -> message.getText().toString().startsWith("Добро пожаловать"));
        // BACK only hides the open message; the activity stays. Message 2 counts as viewed because
        // it was paged to.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, message.getVisibility());
        assertFalse(host.current().isFinishing());
        assertTrue(middleware("messages").contains("\"id\": 2, \"viewed\": true"));
    }

    @Test
    public void oneMessageByIdClosesAfterIt() {
        Main main = startRegistered();
        // SELECT "showmessage" with PARAM "3" opens that one message directly, and BACK then
        // returns to Main.
        main.startActivity(new Intent(main, SuppActivity.class).putExtra("SELECT", "showmessage").putExtra("PARAM", "3"));
        SuppActivity supp = awaitActivity(SuppActivity.class);
        TextView message = supp.findViewById(R.id.mesageView);
        await(() -> message.getText().toString().startsWith("Профилактика"));
        key(KeyEvent.KEYCODE_BACK);
        await(() -> host.current() instanceof Main);
    }

    @Test
    public void reminderRowPlaysItsChannelAndLongPressDeletesIt() throws Exception {
        // The second program of the next day on channel 102 gives a start time in the future that
        // a reminder can be set for.
        JsonElement next = JsonParser.parseString(middleware("epg?ch_id=102&from=" + Main.nowTs() + "&to=" + (Main.nowTs() + 86400)))
                .getAsJsonObject().getAsJsonArray("epg").get(1);
        String ts = next.getAsJsonObject().get("start").getAsString();
        middleware("remind?ch_id=102&ts=" + ts);
        ListView list = open(R.id.reminderBtn);
        assertEquals(1, list.getCount());
        // A long press deletes the reminder both from the list and on the middleware.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        await(() -> list.getCount() == 0);
        assertFalse(middleware("auth?mw_device_id=demo-tv").contains("\"channel_id\": 102"));
        middleware("remind?ch_id=102&ts=" + ts);
        host.current().finish();
        host.run(100);
        // The reminder is set again and Main.remindsData is replaced with the middleware's first
        // reminder, so the reopened list shows it without a new start of the app.
        Main.remindsData.clear();
        Main.remindsData.add(new com.google.gson.Gson().fromJson(JsonParser.parseString(middleware("auth?mw_device_id=demo-tv"))
                .getAsJsonObject().getAsJsonArray("reminder").get(0), net.brinotec.wp_iptv.gsonClasses.RemindsData.class));
        ListView again = open(R.id.reminderBtn);
        // Clicking a reminder row plays its channel live.
        clickRow(again, 0);
        awaitPlaying("live/102/");
    }
}
