package net.brinotec.wp_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import net.brinotec.wp_iptv.model.OSDcache;

import org.junit.Test;

public class PlayerTest extends AppTest {

    /** Plays channel n of "all channels" live, from Main, and waits until it plays. */
    private ExoPlayerActivity playLive(int n) {
        // Row 0 of the opened category is 101, so playLive(0) plays 101 and playLive(2) plays 103.
        startRegistered();
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        for (int i = 0; i < n; i++) key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        return awaitPlaying();
    }

    private ExoPlayerActivity awaitPlaying() {
        // The player and isPlaying are static, so they are checked together with ExoPlayerActivity
        // being on top.
        await(() -> host.current() instanceof ExoPlayerActivity && ExoPlayerActivity.player != null
                && ExoPlayerActivity.player.getPlaybackState() == Player.STATE_READY && ExoPlayerActivity.isPlaying);
        return (ExoPlayerActivity) host.current();
    }

    /** Plays the programme before the current one of channel 101 from the archive. */
    private ExoPlayerActivity playArchive() {
        startRegistered();
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        longKey(KeyEvent.KEYCODE_DPAD_CENTER);
        // The EPG rows arrive after a reply, so the test waits for them; UP then selects the
        // programme before the current one.
        await(() -> Main.getEpgAdapter().getRecyclerView() != null && Main.epgList.size() > 0);
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        return awaitPlaying();
    }

    private String playing() {
        return host.current().getIntent().getDataString();
    }

    @Test
    public void livePlayShowsTheOsdOfTheCurrentAndNextProgramme() throws Exception {
        ExoPlayerActivity player = playLive(0);
        String osd = middleware("osd?ch_id=101&ts=0");
        // The title lies between its key and the following start key; the offset 10 skips the ten
        // characters of the key, its colon, the space and the opening quote.
        String title = osd.substring(osd.indexOf("\"title\": \"") + 10, osd.indexOf("\", \"start\""));
        TextView current = player.findViewById(R.id.currentProgView);
        await(() -> current.getText().toString().contains(title));
        assertTrue(((TextView) player.findViewById(R.id.nextProgView)).getText().length() > 0);
        // Live play has no archive start.
        assertEquals(0, ExoPlayerActivity.startPos_ts);
    }

    @Test
    public void osdOfAnEndedProgrammeIsRebuiltFromTheEpgCache() {
        ExoPlayerActivity player = playLive(0);
        await(() -> Main.epg.get(101) != null && Main.osd.get(101) != null);
        // An end one second in the past makes getOSD rebuild the entry from the EPG cache, so the
        // first programme must then cover now.
        Main.osd.get(101).osdprograms.get(0).ts_end = String.valueOf(Main.nowTs() - 1);
        player.getOSD(101);
        String start = Main.osd.get(101).osdprograms.get(0).ts_start;
        int begin = Integer.parseInt(start);
        assertTrue(begin <= Main.nowTs() && Main.nowTs() <= Integer.parseInt(Main.osd.get(101).osdprograms.get(0).ts_end));
        assertEquals("100", Main.osd.get(101).osdprograms.get(1).duration);
        // A cache stamped now with no programmes is taken as it stands, leaving the
        // current-programme text empty.
        Main.osd.put(101, new OSDcache(Main.nowTs(), new ArrayList<>()));
        player.getOSD(101);
        assertEquals("", ((TextView) player.findViewById(R.id.currentProgView)).getText().toString());
    }

    @Test
    public void archivePlayStartsAtTheProgrammeAndSeeksByTheStep() {
        ExoPlayerActivity player = playArchive();
        // The expected start is the latest start among the programmes ended by now, i.e. the one
        // before the current programme.
        int programme = Main.epg.get(101).epglist.stream()
                .filter(p -> Integer.parseInt(p.etimestamp_end) <= Main.nowTs())
                .mapToInt(p -> Integer.parseInt(p.etimestamp)).max().getAsInt();
        assertEquals(programme, ExoPlayerActivity.startPos_ts);
        assertTrue(playing().contains("wowzadvrplayliststart="));
        // UP changes the seek step, shown as "1m"; after DOWN, RIGHT must seek at least 30000 ms
        // forward.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("1m", ((TextView) player.findViewById(R.id.dpdStepView)).getText().toString());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        long before = ExoPlayerActivity.player.getCurrentPosition();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(ExoPlayerActivity.player.getCurrentPosition() >= before + 30000);
    }

    @Test
    public void seekPastTheStreamsStartAsksForAnEarlierStream() {
        playArchive();
        int start = ExoPlayerActivity.startPos_ts;
        // LEFT at the stream's first second seeks before it, so the activity asks for a stream
        // starting about 30 s earlier, within 2 s.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        await(() -> ExoPlayerActivity.startPos_ts > 0 && ExoPlayerActivity.startPos_ts < start);
        assertEquals(start - 30, ExoPlayerActivity.startPos_ts, 2);
        // Dialling 1 leaves the archive for live 101 and resets startPosition to 0.
        key(KeyEvent.KEYCODE_1);
        await(() -> playing().contains("live/101/"));
        assertEquals(0, ExoPlayerActivity.startPosition);
    }

    @Test
    public void destroyWithoutExitReleasesThePlayer() {
        playLive(0);
        // Takes the player off Host's stack and destroys it without finish() or exit, so onDestroy
        // alone must release the static player.
        host.stack.remove(host.stack.size() - 1).pause().stop().destroy();
        assertNull(ExoPlayerActivity.player);
    }

    @Test
    public void livePauseResumesThirtySecondsBack() throws Exception {
        ExoPlayerActivity player = playLive(0);
        // Shows the controls first; CENTER then pauses, and a second CENTER resumes from the DVR
        // stream 30 s before the pause moment, within 2 s.
        player.onVisibilityChange(View.VISIBLE);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> player.paused);
        int paused = Main.nowTs();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> playing().contains("hls/dvr/101/"));
        assertEquals(paused - 30, Integer.parseInt(host.current().getIntent().getStringExtra("STARTTS"))
                + Integer.parseInt(host.current().getIntent().getStringExtra("SEEKTO")), 2);
    }

    @Test
    public void exitFromTheArchiveSavesTheBookmark() throws Exception {
        ExoPlayerActivity player = playArchive();
        int start = ExoPlayerActivity.startPos_ts;
        // A long BACK finishes the player and saves a bookmark; the greedy regex keeps the digits
        // of the last "ts" field, which must lie within 30 s of the start.
        longKey(KeyEvent.KEYCODE_BACK);
        await(player::isFinishing);
        await(() -> host.current() instanceof Main);
        String bookmarks = middleware("bookmarks?full=true");
        assertTrue(bookmarks, bookmarks.contains("\"channel_id\": 101"));
        int ts = Integer.parseInt(bookmarks.replaceAll(".*\"ts\": (\\d+).*", "$1"));
        assertTrue(ts >= start && ts < start + 30);
    }

    @Test
    public void setBmBroadcastSavesTheBookmarkAndPlayerCloseExits() throws Exception {
        ExoPlayerActivity player = playArchive();
        // setBM saves a bookmark while the player stays open; playerClose then finishes it.
        LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(new Intent("setBM"));
        host.run(500);
        assertTrue(middleware("bookmarks?full=true").contains("\"channel_id\": 101"));
        assertFalse(player.isFinishing());
        LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(new Intent("playerClose"));
        await(player::isFinishing);
    }

    @Test
    public void aspectCyclesAndIsSavedOnTheTextureViewLayout() {
        // With videosmoothing off, the player view must draw into a TextureView.
        prefs().edit().putBoolean("videosmoothing", false).commit();
        ExoPlayerActivity player = playLive(0);
        PlayerView view = player.findViewById(R.id.player_view);
        assertTrue(view.getVideoSurfaceView() instanceof TextureView);
        // F3 steps the resize mode: ZOOM, then FILL, which is saved as aspect "1".
        key(KeyEvent.KEYCODE_F3);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.getResizeMode());
        key(KeyEvent.KEYCODE_F3);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.getResizeMode());
        assertEquals("1", prefs().getString("aspect", null));
    }

    @Test
    public void contextMenuOpensTopTenAndGoesBackToMain() {
        ExoPlayerActivity player = playLive(0);
        key(KeyEvent.KEYCODE_MENU);
        View menu = player.findViewById(R.id.pl_context_menu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        player.findViewById(R.id.b_cm_top10).performClick();
        assertEquals(View.GONE, menu.getVisibility());
        // Reading the top10 intent here keeps Host from launching it; b_cm_menu then brings the
        // running Main to the front.
        Intent top10 = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("top10", top10.getStringExtra("SELECT"));
        key(KeyEvent.KEYCODE_MENU);
        player.findViewById(R.id.b_cm_menu).performClick();
        await(() -> host.current() instanceof Main);
    }

    @Test
    public void infoKeyShowsTheProgrammeDescription() throws Exception {
        playLive(0);
        key(KeyEvent.KEYCODE_INFO);
        SuppActivity info = awaitActivity(SuppActivity.class);
        assertEquals("info", info.getIntent().getStringExtra("SELECT"));
        String description = middleware("description?ch_id=101&ts=" + Main.nowTs());
        assertTrue(description.contains(info.getIntent().getStringExtra("PARAM2")));
        assertTrue(((TextView) info.findViewById(R.id.mesageView)).getText().toString()
                .startsWith(info.getIntent().getStringExtra("PARAM")));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> host.current() instanceof ExoPlayerActivity);
    }

    @Test
    public void channelUpAndDownSkipUnavailableAndLockedChannels() {
        playLive(2);
        // UP goes to the next channel (101 to 102 in the back test), so from 103 it must skip to
        // 107 and DOWN back to 103.
        key(KeyEvent.KEYCODE_DPAD_UP);
        await(() -> playing().contains("live/107/"));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        await(() -> playing().contains("live/103/"));
    }

    @Test
    public void digitsDialAChannel() {
        playLive(0);
        key(KeyEvent.KEYCODE_2);
        await(() -> playing().contains("live/102/"));
    }

    @Test
    public void singleBackReturnsToThePreviousChannelAndDoubleBackExits() {
        ExoPlayerActivity player = playLive(0);
        key(KeyEvent.KEYCODE_DPAD_UP);
        await(() -> playing().contains("live/102/"));
        // One BACK returns to the channel played before; two BACK presses in a row finish the
        // player.
        key(KeyEvent.KEYCODE_BACK);
        await(() -> playing().contains("live/101/"));
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_BACK);
        await(player::isFinishing);
    }

    @Test
    public void streamErrorReconnectsAtMostThreeTimes() {
        startRegistered();
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Row 4's stream fails: the player retries until repeatCounter reaches 3, then the counter
        // goes back to 0 and the player closes.
        Main.getProgsAdapter().click(4);
        await(() -> Main.repeatCounter == 3);
        await(() -> Main.repeatCounter == 0 && !(host.current() instanceof ExoPlayerActivity));
    }

    @Test
    public void audioLanguageFollowsTheProfile() throws Exception {
        ExoPlayerActivity player = playLive(0);
        // trackSelector is private, so it is read by reflection; the profile's audio language must
        // be its first preference.
        Field f = ExoPlayerActivity.class.getDeclaredField("trackSelector");
        f.setAccessible(true);
        DefaultTrackSelector selector = (DefaultTrackSelector) f.get(player);
        assertEquals("uk", selector.getParameters().preferredAudioLanguages.get(0));
    }

    @Test
    public void portraitEpgListTogglesAReminder() {
        ExoPlayerActivity player = playLive(0);
        RecyclerView epg = player.findViewById(R.id.idRecyclerViewEpg2);
        await(() -> epg.isShown() && ExoPlayerActivity.getEpgAdapter().getItemCount() > 0
                && ExoPlayerActivity.getEpgAdapter().getRecyclerView() != null);
        int row = ExoPlayerActivity.getEpgAdapter().getSelectedItem();
        epg.requestFocus();
        // A 1500 ms hold delivered straight to the EPG list counts as a long press: it sets a
        // reminder at that row's timestamp and marks the row.
        Host.press(epg::dispatchKeyEvent, KeyEvent.KEYCODE_DPAD_CENTER, 1500);
        await(() -> Main.remindsData.size() == 1);
        assertEquals(Main.epgProgram.getTimestamp(row), Main.remindsData.get(0).ts);
        assertTrue(Main.epgList.get(row).getRmdr());
    }

    @Test
    public void turningSwapsTheEpgListForTheController() {
        ExoPlayerActivity player = playLive(0);
        RecyclerView epg = player.findViewById(R.id.idRecyclerViewEpg2);
        PlayerView video = player.findViewById(R.id.player_view);
        await(epg::isShown);
        // Host recreates an activity unless the manifest declares the change, so assertSame proves
        // the player handles the turn itself: landscape hides the EPG list and uses the
        // controller, and portrait restores both.
        host.turn();
        assertSame(player, host.current());
        assertFalse(epg.isShown());
        assertTrue(video.getUseController());
        host.turn();
        assertTrue(epg.isShown());
        assertFalse(video.getUseController());
    }
}
