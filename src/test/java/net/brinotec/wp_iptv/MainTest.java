package net.brinotec.wp_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends AppTest {

    /**
     * One RecyclerView shows categories, channels or EPG rows in turn; tests tell which by
     * comparing its adapter with Main's adapters.
     */
    private RecyclerView list() {
        return (RecyclerView) view(R.id.idRecyclerViewVerticalList);
    }

    /** Opens the category at position pos of the menu with the remote. */
    private void openCategory(int pos) {
        // Counts down from row 0, so openCategory(1) opens the second category, whose channels the
        // tests below expect to be 101 to 107.
        for (int i = 0; i < pos; i++) key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private JsonObject osd(int chId) throws Exception {
        return JsonParser.parseString(middleware("osd?ch_id=" + chId + "&ts=0")).getAsJsonObject();
    }

    private Intent awaitPlayer() {
        // Host launches followed intents, so the player's own intent carries the played URI and
        // the STARTTS/SEEKTO extras.
        await(() -> host.current() instanceof ExoPlayerActivity);
        return host.current().getIntent();
    }

    @Test
    public void browseCategoriesAndChannelsWithWrapAround() {
        startRegistered();
        assertEquals("Избранное", ((TextView) list().getChildAt(0).findViewById(R.id.idListText)).getText().toString());
        // UP on the first category wraps to the last one, index 4.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(4, Main.getCatsAdapter().getSelectedItem());
        // From 4, two DOWN presses wrap to 0 and then to 1, so CENTER opens category 1 with its
        // seven channels.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(list().getAdapter() == Main.getProgsAdapter());
        assertEquals(7, Main.progsList.size());
        // UP on the first channel wraps to the last, index 6 of 7.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(6, Main.getProgsAdapter().getSelectedItem());
        // LEFT goes back to the categories with the opened one, index 1, still selected.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(list().getAdapter() == Main.getCatsAdapter());
        assertEquals(1, Main.getCatsAdapter().getSelectedItem());
    }

    @Test
    public void restingSelectionShowsTheShortEpg() throws Exception {
        startRegistered();
        openCategory(1);
        // Moves from 101 to 102 and only rests there; the short EPG is filled after a reply, so
        // the test waits for the next title and then checks the current one.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        JsonObject osd = osd(102);
        String now = osd.getAsJsonArray("programs").get(0).getAsJsonObject().get("title").getAsString();
        String next = osd.getAsJsonArray("programs").get(1).getAsJsonObject().get("title").getAsString();
        TextView shortEpg = (TextView) view(R.id.shortEPG);
        await(() -> shortEpg.getText().toString().contains(next));
        assertTrue(shortEpg.getText().toString().contains(now));
    }

    @Test
    public void centreOnAChannelPlaysItLive() {
        startRegistered();
        openCategory(1);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        Intent play = awaitPlayer();
        assertEquals(host.baseUrl + "hls/live/101/playlist.m3u8", play.getDataString());
        // Live play has no STARTTS extra, unlike archive play.
        assertNull(play.getStringExtra("STARTTS"));
        assertEquals(101, Main.curChid);
    }

    @Test
    public void tapAfterARemovedRowPlaysTheRowTapped() {
        startRegistered();
        openCategory(1);
        // Removing row 0 shifts 103 into position 1; run(100) lets the list lay out again before
        // the tap, which must play the row under the finger, not the row that was at 1 before.
        Main.getProgsAdapter().removeItem(0);
        host.run(100);
        host.tap(list().getLayoutManager().findViewByPosition(1), 50);
        assertEquals(host.baseUrl + "hls/live/103/playlist.m3u8", awaitPlayer().getDataString());
    }

    @Test
    public void unavailableChannelIsNotPlayed() {
        startRegistered();
        openCategory(1);
        // Row 3 holds a channel that is not available: the toast appears and Main stays in front
        // after 500 ms.
        Main.getProgsAdapter().click(3);
        host.run(500);
        assertTrue(host.current() instanceof Main);
        assertEquals(Host.app().getString(R.string.not_avail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void archiveRowOfTheEpgListPlaysFromItsTime() {
        startRegistered();
        openCategory(1);
        longKey(KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> list().getAdapter() == Main.getEpgAdapter());
        int now = Main.epg_selected;
        // The EPG list opens on the programme airing now, with start <= now < end.
        assertTrue(Main.epgProgram.getTimestamp(now) <= Main.nowTs() && Main.nowTs() < Main.epgProgram.getTimestampEnd(now));
        assertTrue(((TextView) view(R.id.epgDateView)).getText().length() > 0);
        // UP selects the ended programme before; the player must start the stream at STARTTS and
        // seek SEEKTO seconds, their sum being that programme's start, e.g. 900 + 100 for a start
        // of 1000.
        key(KeyEvent.KEYCODE_DPAD_UP);
        int ts = Main.epgProgram.getTimestamp(now - 1);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        Intent play = awaitPlayer();
        int start = Integer.parseInt(play.getStringExtra("STARTTS"));
        assertEquals(ts, start + Integer.parseInt(play.getStringExtra("SEEKTO")));
        assertTrue(play.getDataString().contains("hls/dvr/101/playlist.m3u8?wowzadvrplayliststart="));
    }

    @Test
    public void futureRowOfTheEpgListIsNotPlayedAndLongPressSetsAReminder() throws Exception {
        startRegistered();
        openCategory(1);
        longKey(KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> list().getAdapter() == Main.getEpgAdapter());
        // DOWN from the current row reaches a future programme, which has no record to play.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Host.app().getString(R.string.no_record), ShadowToast.getTextOfLatestToast());
        int ts = Main.epgProgram.getTimestamp(Main.getEpgAdapter().getSelectedItem());
        longKey(KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> Main.remindsData.size() == 1);
        assertEquals(ts, Main.remindsData.get(0).ts);
        assertTrue(middleware("auth?mw_device_id=demo-tv").contains("\"timestamp\": " + ts));
        longKey(KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> Main.remindsData.isEmpty());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(list().getAdapter() == Main.getProgsAdapter());
    }

    @Test
    public void playLsReturnsToTheChannelPlayedBefore() {
        startRegistered();
        openCategory(1);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        awaitPlayer();
        // Sets the channel index to 102's row directly; playRT plays it, and playLS must then
        // return to 101, the channel played before.
        Main.prog_selected = 1;
        LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(new Intent("playRT"));
        await(() -> host.current().getIntent().getDataString().contains("live/102/"));
        LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(new Intent("playLS"));
        await(() -> host.current().getIntent().getDataString().contains("live/101/"));
        assertEquals(101, Main.curChid);
    }

    @Test
    public void speedDialPlaysTheDialledChannel() {
        startRegistered();
        openCategory(1);
        // A dialled 9 plays nothing even after 2.5 s; after dialling 2, Main is still in front 1 s
        // later, so the channel is played only after a further delay.
        Main.speedDial("9");
        host.run(2500);
        assertTrue(host.current() instanceof Main);
        Main.speedDial("2");
        host.run(1000);
        assertTrue(host.current() instanceof Main);
        assertEquals(host.baseUrl + "hls/live/102/playlist.m3u8", awaitPlayer().getDataString());
    }

    @Test
    public void eachButtonOpensItsMode() {
        Main main = startRegistered();
        int[] buttons = {R.id.top10Btn, R.id.bookmarksBtn, R.id.srcBtn, R.id.messagesBtn, R.id.reminderBtn};
        String[] modes = {"top10", "bookmarks", "search", "messages", "reminds"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // Reading the intent here consumes it, so Host never launches the SuppActivity and
            // Main stays in front for the next button.
            Intent started = shadowOf(Host.app()).getNextStartedActivity();
            assertEquals(SuppActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(modes[i], started.getStringExtra("SELECT"));
        }
    }

    @Test
    public void keepAliveOpensANewMessage() {
        startRegistered();
        // Runs 61 s of the main looper's clock in one step, so timed work due in that span fires;
        // the keep-alive reply then opens a SuppActivity that shows message 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        SuppActivity supp = awaitActivity(SuppActivity.class);
        assertEquals("showmessage", supp.getIntent().getStringExtra("SELECT"));
        assertEquals("2", supp.getIntent().getStringExtra("PARAM"));
    }

    @Test
    public void sortModeMovesMarkedChannelsAndSavesTheOrder() throws Exception {
        Main main = startRegistered();
        openCategory(1);
        main.findViewById(R.id.sortBtn).performClick();
        assertTrue(Main.sortModeOn);
        // Marks 101 on row 0, marks 102 on row 1, then moves down to row 3 (104); the long CENTER
        // puts the marked channels after 104, giving 103,104,101,102,105,106,107.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        longKey(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("103,104,101,102,105,106,107", Main.getProgsAdapter().getSortIds());
        assertTrue(host.current() instanceof Main);
        main.findViewById(R.id.sortBtn).performClick();
        await(() -> Host.app().getString(R.string.saved).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Main.sortModeOn || Main.sorted);
        String menu = middleware("menu");
        String all = menu.substring(menu.indexOf("Все каналы"));
        assertTrue(all.indexOf("\"id\": 104") < all.indexOf("\"id\": 101"));
    }
}
