/*
 * Full-screen video player activity for live, timeshift and multicast channel streams. It uses
 * ExoPlayer with an HLS-over-HTTP source or a progressive UDP source, chosen from the intent URI.
 * onCreate reads the URI and the SEEKTO/STARTTS extras, wires touch, key and button handlers, and
 * then calls initializePlayer. From then on, player callbacks (onIsPlayingChanged,
 * onPlaybackStateChanged, onPlayerError) drive onPlay, the on-screen programme display (OSD) and
 * reconnects. Timeshift jumps, live and reload requests leave as local broadcasts (playTS, playLS,
 * playRT), and closing goes through exit, which may first save a bookmark. Much state lives in
 * static fields shared with Main and its adapters: the current player, the timeshift position, the
 * selected channel and the selected EPG item.
 */
package net.brinotec.wp_iptv;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.UdpDataSource;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventListener;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brinotec.wp_iptv.adapter.EpgListAdapter;
import net.brinotec.wp_iptv.adapter.ProgsListAdapter;
import net.brinotec.wp_iptv.gsonClasses.EpgProgs;
import net.brinotec.wp_iptv.gsonClasses.JProgs;
import net.brinotec.wp_iptv.gsonClasses.OsdData;
import net.brinotec.wp_iptv.gsonClasses.OsdProgs;
import net.brinotec.wp_iptv.gsonClasses.ProgInfo;
import net.brinotec.wp_iptv.gsonClasses.RemindsData;
import net.brinotec.wp_iptv.gsonClasses.SimpleReply;
import net.brinotec.wp_iptv.model.EPGcache;
import net.brinotec.wp_iptv.model.Epg;
import net.brinotec.wp_iptv.model.OSDcache;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own listener for the control overlay's visibility, the player's events and the EPG
 * list's item clicks and key presses, so onVisibilityChange, onIsPlayingChanged, onEpgItemClick
 * and onEpgKeyPress are all entered on this instance.
 */
public class ExoPlayerActivity extends AppCompatActivity implements View.OnClickListener,
        EventListener, PlayerControlView.VisibilityListener, Player.Listener,
        EpgListAdapter.OnItemClicked,
        EpgListAdapter.OnKeyPressed {

    /**
     * One selectable seek step: title is the text shown in dpadStepView and value is the step
     * length in milliseconds, used by seekLeft/seekRight and by the OSD seek band.
     */
    public static class Step {
        public String title;
        public Long value;
        Step(String title, Long value) {
            this.title = title;
            this.value = value;
        }
    }
    /**
     * Static list rebuilt in onCreate with seven steps from 10000 ms to 3600000 ms; curStep
     * indexes into it, so its size bounds the wrap-around in stepUp/stepDown.
     */
    public static List<Step> stepsList = new ArrayList<>();
    private static final String TAG = "xor-debug-EPL";
    private PlayerView playerView;
    /**
     * Static so other classes can reach the running player; releasePlayer sets it to null, and
     * onResume finishes the activity when it finds it null.
     */
    public static ExoPlayer player;
    private DefaultTrackSelector trackSelector;

    /**
     * Stream being played; replaced by onNewIntent before the player is rebuilt.
     */
    private Uri playbackUri;

    /**
     * Desired play state applied to every newly built player; releasePlayer copies the old
     * player's value back here, and onNewIntent forces it to true.
     */
    private boolean playWhenReady = true;
    /**
     * False while a SEEKTO offset is still to be applied; onPlay seeks once and sets it true, and
     * onVisibilityChange loads the OSD for seek sessions only after that.
     */
    private boolean isSeekComplete = false;

    /**
     * Unix seconds that stream position zero corresponds to in timeshift playback; 0 means live.
     * Almost every branch between live and timeshift behaviour tests this for > 0.
     */
    public static int startPos_ts = 0;
    /**
     * Unix seconds currently on screen, computed as startPos_ts + (player position -
     * startPosition)/1000 in timeshift, or set to the current time when live or paused.
     */
    public static int curPos_ts = 0;
    /**
     * Channel id copied from Main.curChid in initializePlayer and used for bookmarks, reminders
     * and the EPG cache lookup in renderEpg.
     */
    public static int curCh_id = 0;
    /**
     * Offset in milliseconds taken from the SEEKTO extra (seconds × 1000); it is reset to 0 on
     * every new stream because the static value would otherwise survive from a previous one.
     */
    public static long startPosition = 0;

    /**
     * URI-derived flags set in initializePlayer: timeshift from the wowza start markers, the
     * 30-minute variant from an extra marker, multicast from a "udp" substring.
     */
    public static boolean isTimeshift30m = false;
    public static boolean isTimeshift = false;
    public static boolean isMulticast = false;

    /**
     * False only while releasePlayer is tearing the player down.
     */
    public static boolean isRealized = true;
    /**
     * Media item index kept for the seekTo(window, position) call in onPlay.
     */
    private int currentWindow;

    /**
     * Set true when the player stops playing and cleared by onPlay or the READY state; it decides
     * which of play/pause is shown, and whether resuming a live stream restarts it as timeshift.
     */
    public boolean paused = false;
    /**
     * True while the control overlay is visible; the centre key toggles pause only in that state
     * and otherwise just brings the overlay up.
     */
    public boolean isOsdVisible = false;
    /**
     * Cleared by a double tap so that the gesture detector's trailing long press cannot open the
     * menu after exit starts; each touch event sets it again.
     */
    private boolean isLongpressEnabled = true;

    View dpadView;
    TextView titleView;
    ImageView plogoView;
    TextView curProgView;
    TextView nextProgView;
    TextView timelineBgView;
    TextView timelineView;
    TextView seekBandView;
    TextView realtimeBgView;
    ImageButton dpadUpButtonView;
    ImageButton dpadDownButtonView;
    ImageButton dpadLeftButtonView;
    ImageButton dpadRightButtonView;
    TextView dpadStepView;
    ImageButton btnPlay;
    ImageButton btnPause;

    /**
     * Static mirror of the player's playing state; onIsPlayingChanged reads the previous value to
     * decide whether a stop must be reported.
     */
    public static boolean isPlaying = false;
    /**
     * Index into stepsList; the default 1 selects the 30000 ms step.
     */
    public static int curStep = 1;
    private View contextMenuView;
    private BroadcastReceiver playerReceiver;

    private AudioManager audio;
    private RecyclerView mRecyclerView;
    private EpgListAdapter epgAdapter;

    /**
     * Set by a first short back press and cleared by backHandler 500 ms later; a second short
     * press inside that window exits.
     */
    boolean doubleBackPressedOnce = false;

    /**
     * Makes exit idempotent while an asynchronous bookmark request is still pending.
     */
    private boolean exitInProcess = false;

    /**
     * Most recently created activity, returned by getInstance and used by getPlayerContext.
     */
    static ExoPlayerActivity instance;
    /**
     * Kept so that a new aspect toast can cancel the previous one instead of queueing behind it.
     */
    private Toast toastAR;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Full-screen is requested before super.onCreate and setContentView so that the first
        // layout pass already has no status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // Channel lists and adapters live in Main; without them nothing here can resolve the
        // selected channel, so the app is relaunched from scratch.
        if (Main.getInstance() == null || Main.getProgsAdapter() == null)
            restartApp();

        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        // Main.videosmoothing selects between two layouts; both must provide every view id looked
        // up below.
        if (Main.videosmoothing) {
            setContentView(R.layout.player_activity);
        }
        else {
            setContentView(R.layout.player_activity_textureview);
        }

        playerView = findViewById(R.id.player_view);
        playerView.setControllerVisibilityListener(this);
        // Must run after setContentView because the context menu is found inside playerView.
        contextMenuInit();

        // Set before the GestureDetector is built because getPlayerContext reads this field and
        // would otherwise return null.
        instance = this;

        // Static, so it is cleared here to prevent a previous session's seek offset from leaking
        // into this one.
        startPosition = 0;

        Intent intent = getIntent();

        playbackUri = intent.getData();

        String uriStr;
        try {
            uriStr = playbackUri != null ? playbackUri.toString() : "";
        }
        catch (Exception e) {
            exit();
            return;
        }

        // An empty URI closes the activity through exit, which releases and finishes via
        // setBookmark(true).
        if (uriStr.isEmpty()) {
            exit();
        }

        isMulticast = uriStr.toLowerCase().contains("udp");

        // SEEKTO is in seconds and STARTTS in Unix seconds; for example SEEKTO "90" gives
        // startPosition 90000 ms. Integer.parseInt requires plain decimal text.
        String seektoStr = intent.getStringExtra("SEEKTO");
        String startTsStr = intent.getStringExtra("STARTTS");
        if (startTsStr != null) {
            startPos_ts = Integer.parseInt(startTsStr);
        }
        else {
            startPos_ts = 0;
        }

        if (seektoStr != null) {
            startPosition = Long.parseLong(seektoStr)*1000;
            isSeekComplete = false;
        }

        // Long press opens the context menu, double tap exits; single taps are consumed here
        // because onTouch already shows the overlay on a near-vertical-free release.
        final GestureDetector gestureDetector = new GestureDetector(getPlayerContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (isLongpressEnabled) {
                    // Marks the press as long so that the ACTION_UP which follows is swallowed by
                    // onTouch instead of being read as a swipe or tap.
                    Main.longPress = true;
                    contextMenuShow();
                }
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                isLongpressEnabled = false;
                Main.dblClick = true;
                exit();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return true;
            }
        });


        // Turns raw touches into 400-pixel swipes: a left swipe opens Main, up/down swipes change
        // channel in live mode, and a release with little vertical travel shows the overlay. Every
        // event is then also fed to the gesture detector.
        playerView.setOnTouchListener(new View.OnTouchListener() {
            float initialX = 0,  initialY = 0;
            float finalX = 0,  finalY = 0;
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                // Events from an unknown tool type are dropped entirely, without reaching the
                // gesture detector.
                if (event.getToolType(0) == MotionEvent.TOOL_TYPE_UNKNOWN) return true;
                switch (action) {
                    // Start of a gesture: remember the origin and clear the long-press and
                    // double-click flags left over from the previous one.
                    case MotionEvent.ACTION_DOWN:
                        initialX = event.getX();
                        initialY = event.getY();
                        Main.longPress = false;
                        Main.dblClick = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        // After a long press the release only clears the flag; otherwise ACTION_UP
                        // deliberately falls through into the ACTION_CANCEL handling below.
                        if (Main.longPress) {
                            Main.longPress = false;
                            return true;
                        }
                    case MotionEvent.ACTION_CANCEL:
                        finalX = event.getX();
                        finalY = event.getY();

                        // Distances are in pixels; for example, a finger moving from x=900 to
                        // x=300 travels 600 px to the left, which exceeds 400 and returns to Main.
                        // Right swipes end the switch with no action.
                        if (initialX - finalX > 400) {
                            toMainActivity();
                        } else if (finalX - initialX > 400) {
                            break;
                        } else if (initialY - finalY > 400) {
                            final ProgsListAdapter progs_current_adapter = Main.getProgsAdapter();
                            if (startPos_ts == 0
                                    && progs_current_adapter.tryMoveSelection(null, -1)) {
                                // skip unavailable channels and passworded ones outside the protected category
                                boolean isPassworded = isPassworded();
                                while (progs_current_adapter.getAvail(progs_current_adapter.getSelectedItem()) != 1
                                        || (isPassworded && Main.getCatIdFromPos(Main.getCatsAdapter().getSelectedItem()) != 99)) {
                                    progs_current_adapter.setSelectedItem(progs_current_adapter.getSelectedItem() - 1);
                                    isPassworded = isPassworded();
                                }
                                progs_current_adapter.click(progs_current_adapter.getSelectedItem());
                            }
                        } else if (finalY - initialY > 400) {
                            final ProgsListAdapter progs_current_adapter = Main.getProgsAdapter();
                            if (startPos_ts == 0
                                    && progs_current_adapter.tryMoveSelection(null, 1)) {
                                boolean isPassworded = isPassworded();
                                while (progs_current_adapter.getAvail(progs_current_adapter.getSelectedItem()) != 1
                                        || (isPassworded && Main.getCatIdFromPos(Main.getCatsAdapter().getSelectedItem()) != 99)) {
                                    progs_current_adapter.setSelectedItem(progs_current_adapter.getSelectedItem() + 1);
                                    isPassworded = isPassworded();
                                }
                                progs_current_adapter.click(progs_current_adapter.getSelectedItem());
                            }
                        } else if (Math.abs(initialY - finalY) < 10) {
                            playerView.showController();
                        }
                        break;
                    default:
                        break;
                }
                // Re-armed on every event so that the flag cleared by a double tap lasts only
                // until the next touch.
                isLongpressEnabled = true;
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        playerView.requestFocus();

        titleView = findViewById(R.id.title);
        plogoView = findViewById(R.id.plogoView);
        curProgView = findViewById(R.id.currentProgView);
        nextProgView = findViewById(R.id.nextProgView);
        timelineBgView = findViewById(R.id.timeLineBgView);
        timelineView = findViewById(R.id.timeLineView);
        seekBandView = findViewById(R.id.seekBandView);
        realtimeBgView = findViewById(R.id.realtimeBgView);

        dpadView = findViewById(R.id.dPad);

        dpadLeftButtonView = findViewById(R.id.dpadLeft);
        dpadRightButtonView = findViewById(R.id.dpadRight);
        dpadUpButtonView = findViewById(R.id.dpadUp);
        dpadDownButtonView = findViewById(R.id.dpadDown);
        dpadStepView = findViewById(R.id.dpdStepView);

        btnPlay = findViewById(R.id.btn_play);
        btnPause = findViewById(R.id.btn_pause);

        // Cleared first because the list is static and would otherwise grow by seven entries each
        // time the activity is created.
        stepsList.clear();
        stepsList.add(new Step("10c", 10000L));
        stepsList.add(new Step("0.5m", 30000L));
        stepsList.add(new Step("1m", 60000L));
        stepsList.add(new Step("5m", 300000L));
        stepsList.add(new Step("15m", 900000L));
        stepsList.add(new Step("30m", 1800000L));
        stepsList.add(new Step("1h", 3600000L));



        // On-screen d-pad: up/down change the seek step, left/right seek (or change volume in live
        // mode, see seekLeft).
        dpadUpButtonView.setOnClickListener(v -> stepUp());
        dpadDownButtonView.setOnClickListener(v -> stepDown());
        dpadLeftButtonView.setOnClickListener(v -> seekLeft());
        dpadRightButtonView.setOnClickListener(v -> seekRight());

        // Acts on ACTION_DOWN and always consumes the event. Channels flagged nodvr cannot be
        // paused or resumed, and a failed lookup counts as not nodvr.
        btnPlay.setOnTouchListener((v, event) -> {
            boolean itemNodvr;
            try {
                itemNodvr = Main.progsList.get(Main.prog_selected).getItemNodvr();
            } catch (Exception e) {
                e.printStackTrace();
                itemNodvr = false;
            }
            if (itemNodvr) {
                // return if program is no dvr
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                playWhenReady = true;
                if (player != null) player.setPlayWhenReady(true);
                btnPlay.setVisibility(View.GONE);
                btnPause.setVisibility(View.VISIBLE);
            }
            return true;
        });

        // Mirror of the play button: pauses on ACTION_DOWN and swaps which of the two buttons is
        // visible.
        btnPause.setOnTouchListener((v, event) -> {
            boolean itemNodvr;
            try {
                itemNodvr = Main.progsList.get(Main.prog_selected).getItemNodvr();
            } catch (Exception e) {
                e.printStackTrace();
                itemNodvr = false;
            }
            if (itemNodvr) {
                // return if program is no dvr
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                playWhenReady = false;
                if (player != null) player.setPlayWhenReady(false);
                btnPlay.setVisibility(View.VISIBLE);
                btnPause.setVisibility(View.GONE);
            }
            return true;
        });

        // Called after all views are looked up because initializePlayer writes the title and logo
        // into them.
        initializePlayer();

        // playerClose closes the activity; setBM saves a bookmark without closing.
        playerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (Objects.equals("playerClose", action)) exit();
                if (Objects.equals("setBM", action)) setBookmark(false);
            }
        };

        IntentFilter filter = new IntentFilter("playerClose");
        filter.addAction("playStop");
        filter.addAction("setBM");
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app reach it;
        // it is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, filter);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onConfigurationChanged (@NonNull Configuration newConfig) {
        // Portrait turns the player into a fixed-width strip above an EPG list that takes 70% of
        // the screen height; for example, 1920 px gives a 1344 px list. The overlay is disabled
        // meanwhile.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
            playerView.setUseController(false);

            if (mRecyclerView != null) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int height = displayMetrics.heightPixels;

                ViewGroup.LayoutParams params = mRecyclerView.getLayoutParams();
                params.height = (int)(0.7 * height);
                mRecyclerView.setLayoutParams(params);
                mRecyclerView.setVisibility(View.VISIBLE);
            }

            final ProgsListAdapter progs_current_adapter = Main.getProgsAdapter();
            final int ch_id = progs_current_adapter.getId(Main.prog_selected);
            // The EPG window runs from the start of today minus 604800 s (7 days) to now plus 7
            // days; renderEpg is posted 500 ms after the load callback runs.
            Main.loadEpg(ch_id, Main.getDayBeginUT(Main.nowTs())- 86400*7, Main.nowTs() + 86400*7, () -> {
                new Handler().postDelayed(this::renderEpg, 500);
                return null;
            });
        }
        else {
            // Landscape restores the overlay only if the context menu is hidden, reapplies the
            // stored aspect mode and hides the EPG list.
            if (contextMenuView.getVisibility() == View.GONE) playerView.setUseController(true);
            setAspect(Main.aspectRatio, false);

            if (mRecyclerView != null) {
                mRecyclerView.setVisibility(View.GONE);
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    public void stepUp() {
        // Cycles upward with wrap-around: with seven steps, index 6 goes to 0 and index 2 goes to
        // 3.
        curStep = curStep >= stepsList.size() - 1 ? 0 : curStep + 1;
        dpadStepView.setText(stepsList.get(curStep).title);
    // reset timer
        playerView.hideController();
        playerView.showController();
    }

    public void stepDown() {
        // Cycles downward with wrap-around: index 0 goes to 6, the last step.
        curStep = curStep <= 0 ? stepsList.size() - 1 : curStep - 1;
        dpadStepView.setText(stepsList.get(curStep).title);
    // reset timer
        playerView.hideController();
        playerView.showController();
    }

    /**
     * Asks a receiver elsewhere in the app to restart playback from Unix-seconds timestamp ts;
     * this activity only sends the request.
     */
    public void playTS(String ts) {
        Intent intent = new Intent("playTS").putExtra("ts", ts);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    /**
     * Sends a playLS request without extras; it is used after a single short back press in live
     * mode.
     */
    public void playLS() {
        Intent intent = new Intent("playLS");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    /**
     * Sends a playRT request; onPlayerError uses it to retry a failed stream.
     */
    public void playRT() {
        Intent intent = new Intent("playRT");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * In timeshift mode, seeks back by the current step inside the loaded stream. Before the start
     * of the stream, a channel whose rtsp flag is set requests a new stream step seconds earlier;
     * otherwise a toast is shown. In live mode the left key lowers the volume instead.
     */
    public void seekLeft() {
        if (player == null) return;
        if (startPos_ts > 0) {
            // For example, at position 45000 ms with the 30000 ms step the target is 15000 and the
            // player seeks. With the 60000 ms step the target is -15000, so it falls back to
            // playTS(curPos_ts - 60).
            long seekPos = player.getCurrentPosition() - stepsList.get(curStep).value;
            if (seekPos > 0) {
                player.seekTo(seekPos);
                playerView.showController();
            }
            else {
                boolean itemRtsp;
                try {
                    itemRtsp = Main.progsList.get(Main.prog_selected).getItemRtsp();
                } catch (Exception e) {
                    e.printStackTrace();
                    itemRtsp = false;
                }
                if (itemRtsp) {
                    int step = (int) (stepsList.get(curStep).value/1000);
                    String target_ts = String.valueOf(curPos_ts - step);
                    playTS(target_ts);
                } else {
                    Main.showToast(getString(R.string.rec_start_reached));
                }
            }

        }
        else {
            try {
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Forward counterpart of seekLeft: seeks within the stream's duration and, past its end,
     * requests a new stream only for channels whose rtsp flag is set.
     */
    public void seekRight() {
        if (player == null) return;
        if (startPos_ts > 0) {
            long seekPos = player.getCurrentPosition() + stepsList.get(curStep).value;
            if (seekPos < player.getDuration()) {
                player.seekTo(seekPos);
                playerView.showController();
            }
            else {
                boolean itemRtsp;
                try {
                    itemRtsp = Main.progsList.get(Main.prog_selected).getItemRtsp();
                } catch (Exception e) {
                    e.printStackTrace();
                    itemRtsp = false;
                }
                int step = (int) (stepsList.get(curStep).value/1000);
                String target_ts = String.valueOf(curPos_ts + step);
                // The jump target must stay more than 30 s behind real time. For example, at
                // curPos_ts = now - 100, a 60 s step targets now - 40 and is allowed, while a 300
                // s step is refused with a toast.
                if (itemRtsp && Integer.parseInt(target_ts) < Main.nowTs() - 30) {
                    playTS(target_ts);
                } else {
                    Main.showToast(getString(R.string.rec_end_reached));
                }
            }

        }
        else {
            try {
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Saves the watched position to the server for timeshifted channels whose rtsp flag is set.
     * When isExit is true, releasing and finishing wait for the request's response or failure, so
     * the activity stays open until the call returns.
     */
    private void setBookmark(final boolean isExit) {
        boolean rtsp = false;
        try {
            JProgs prog = Main.getProgObj(1, curCh_id);
            // A channel missing from Main's tables is replaced by a default JProgs, so rtsp takes
            // that object's default value.
            prog = prog == null ? new JProgs() : prog;
            rtsp = prog.rtsp;
        } catch (Exception ignored) {}
        if (startPos_ts > 0 && rtsp) {
            try {
                // For example, startPos_ts 1000000, a player position of 150000 ms and
                // startPosition 30000 ms give 1000000 + 120 = 1000120. If the player is already
                // gone, the start time is saved instead.
                curPos_ts = startPos_ts + (int)((player.getCurrentPosition() - startPosition)/1000);
            }
            catch (Exception e) {
                curPos_ts = startPos_ts;
            }
            MyHelper.mRetrofitInterface(Main.APIURL).setBookmark(curCh_id, curPos_ts)
                    .enqueue(new Callback<SimpleReply>() {
                        @Override
                        public void onResponse(@NonNull Call<SimpleReply> call, @NonNull Response<SimpleReply> response) {
                            Log.d(TAG, "setBookmark");
                            if (!response.isSuccessful()) {
                                FirebaseCrashlytics.getInstance().log("setBookmark request Error! chId:" +
                                        curCh_id + " ts:"+curPos_ts);
                            }
                            if (isExit) {
                                releasePlayer();
                                finish();
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<SimpleReply> call, @NonNull Throwable t) {
                            if (isExit) {
                                releasePlayer();
                                finish();
                            }
                        }
                                    });
        }
        else {
            // Non-bookmark exits finish at once; a stop is reported to the server only if the
            // player was meant to be playing.
            if (isExit) {
                Main.reload_short_epg = true;
                if (player != null) releasePlayer();
                if (playWhenReady) Main.sendStop("from bookmark exit()");
                finish();
            }
        }
    }


    /**
     * Builds the two-entry OSD (current and next programme) for timestamp from the EPG cache of
     * the selected channel and stores it in Main.osd under prog_id. Returns false when there is no
     * EPG cache or no entry covers the timestamp.
     */
    public boolean getOsdFromCache(final int timestamp, final int prog_id) {
        final ProgsListAdapter progs_current_adapter = Main.getProgsAdapter();
        final int epgid = progs_current_adapter.getId(progs_current_adapter.getSelectedItem());
        final EPGcache epg = Main.epg.get(epgid);
        if (epg == null) {
            return false;
        }
        final List<EpgProgs> epglist = epg.epglist;
        for (int i = 0; i < epglist.size(); i++) {
            int ts_start = Integer.parseInt(epglist.get(i).etimestamp);
            int ts_end = Integer.parseInt(epglist.get(i).etimestamp_end);
            // Both bounds are inclusive, so at a boundary instant shared by two entries the
            // earlier entry wins.
            if (ts_start <= timestamp && ts_end >= timestamp) {
                String ts_start1 = epglist.get(i).etimestamp != null ? epglist.get(i).etimestamp : "";
                String ts_end1 = epglist.get(i).etimestamp_end != null ? epglist.get(i).etimestamp_end : "";
                String start1 = epglist.get(i).etime != null ? epglist.get(i).etime : "";
                // The end time is formatted as HH:mm from etimestamp_end in the configured locale,
                // while the start keeps the etime text as the EPG supplies it.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", getResources().getConfiguration().locale);
                String end1 = epglist.get(i).etimestamp_end != null ?
                        sdf.format(new Date(Long.parseLong(epglist.get(i).etimestamp_end) * 1000L))
                        : "";
                String ptitle1 = epglist.get(i).etitle != null ? epglist.get(i).etitle : "";
                OsdProgs osd1 = new OsdProgs();
                osd1.ts_start = ts_start1;
                osd1.start = start1;
                osd1.ts_end = ts_end1;
                osd1.end = end1;
                // getOSD later overwrites duration with the real progress percentage before
                // rendering.
                osd1.duration = "100";
                osd1.ptitle = ptitle1;

                OsdProgs osd2 = new OsdProgs();
                // When the current entry is the last one, get(i + 1) throws and the catch leaves
                // the next-programme slot blank.
                try {
                    String ts_start2 = epglist.get(i + 1).etimestamp != null ? epglist.get(i + 1).etimestamp : "";
                    String ts_end2 = epglist.get(i + 1).etimestamp_end != null ? epglist.get(i + 1).etimestamp_end : "";
                    String start2 = epglist.get(i + 1).etime != null ? epglist.get(i + 1).etime : "";
                    String end2 = epglist.get(i + 1).etimestamp_end != null ? sdf.format(new Date(Long.parseLong(epglist.get(i + 1).etimestamp_end) * 1000L)) : "";
                    String ptitle2 = epglist.get(i + 1).etitle != null ? epglist.get(i + 1).etitle : "";
                    osd2.ts_start = ts_start2;
                    osd2.start = start2;
                    osd2.ts_end = ts_end2;
                    osd2.end = end2;
                    osd2.duration = "100";
                    osd2.ptitle = ptitle2;
                }
                catch (Exception e) {
                    osd2.ts_start = "";
                    osd2.start = "";
                    osd2.ts_end = "";
                    osd2.end = "";
                    osd2.duration = "";
                    osd2.ptitle = "";
                }

                ArrayList<OsdProgs> myArrayList = new ArrayList<>();
                myArrayList.add(osd1);
                myArrayList.add(osd2);

                // The cache entry is stamped with the current time.
                final OSDcache cache_data = new OSDcache(Main.nowTs(), myArrayList);

                Main.osd.put(prog_id, cache_data);

                return true;
            }
        }

        return false;
    }

    /**
     * Refreshes the OSD for prog_id. It first recomputes curPos_ts, then uses Main.osd if its
     * first entry still covers the position, tries to rebuild it from the EPG cache if not, and
     * otherwise asks the server. Does nothing for ids below 1 or without a player.
     */
    public void getOSD(int prog_id) {
        if (prog_id < 1 || player == null) return;
        String uriStr;
        try {
            uriStr = playbackUri != null ? playbackUri.toString() : "";
        }
        catch (Exception e) {
            return;
        }
        if (startPos_ts > 0) {
            // For wowzaplaystart streams the seek offset is zeroed first, so the player position
            // is added to startPos_ts unchanged.
            if (uriStr.toLowerCase().contains("wowzaplaystart")) startPosition = 0;
            // For example, startPos_ts 1000000 and a player position 60000 ms past startPosition
            // give curPos_ts 1000060.
            curPos_ts = startPos_ts + (int)((player.getCurrentPosition() - startPosition)/1000);
        }
        else curPos_ts = Main.nowTs();

        boolean getCacheFailed = false;

        final ProgsListAdapter progs_current_adapter = Main.getProgsAdapter();
        OSDcache cache_data = Main.osd.get(progs_current_adapter.getId(progs_current_adapter.getSelectedItem()));
        if (cache_data != null && cache_data.osdprograms.size() > 0 && cache_data.osdprograms.get(0).ts_start != null) {
            int cache_ts_start = Integer.parseInt(cache_data.osdprograms.get(0).ts_start);
            int cache_ts_end = Integer.parseInt(cache_data.osdprograms.get(0).ts_end);
            // Percentage of the cached programme already played; for example, start 1000, end 4600
            // and position 2800 give 1800/3600 = 50.
            int progperc = (int) (100 * ((double) (curPos_ts - cache_ts_start) / (double) (cache_ts_end - cache_ts_start)));
            // The cache is stale once its programme has ended or the position lies outside 0–100%;
            // it is then rebuilt from the EPG cache and re-read, and a failed rebuild falls
            // through to the server request.
            if (cache_data.osdprograms.get(0).ts_end != null &&
                    (Integer.parseInt(cache_data.osdprograms.get(0).ts_end) <= curPos_ts || progperc < 0 || progperc > 100)) {
                if (!getOsdFromCache(curPos_ts, prog_id)) {
                    getCacheFailed = true;
                }
                else {
                    cache_data = Main.osd.get(progs_current_adapter.getId(progs_current_adapter.getSelectedItem()));
                }
            }
        }

        if (cache_data != null && cache_data.osdprograms.size() > 0 &&
                cache_data.osdprograms.get(0).ts_start != null && !getCacheFailed) {

            int cache_ts_start = Integer.parseInt(cache_data.osdprograms.get(0).ts_start);
            int cache_ts_end = Integer.parseInt(cache_data.osdprograms.get(0).ts_end);
            int progperc = (int) (100 * ((double) (curPos_ts - cache_ts_start) / (double) (cache_ts_end - cache_ts_start)));
            // The progress percentage is stored into duration, which renderOSD turns into the
            // timeline width.
            if (cache_ts_end >= curPos_ts) {
                cache_data.osdprograms.get(0).setDuration(progperc);
                renderOSD(cache_data.osdprograms);
                return;
            }
        }
        else if (cache_data == null || cache_data.osdprograms == null || cache_data.osdprograms.size() <= 0 || cache_data.osdprograms.get(0) == null || cache_data.osdprograms.get(0).ts_start == null) {
            renderOSD(new ArrayList<>());
            return;
        }

        // Live requests send timestamp 0 rather than the current time.
        if (startPos_ts < 1) {
            curPos_ts = 0;
        }

        // On a successful reply the list is cached under prog_id and rendered; an unsuccessful
        // flag logs the server message. Transport failures are ignored.
        MyHelper.mRetrofitInterface(Main.APIURL).getOSD(prog_id, curPos_ts)
                .enqueue(new Callback<OsdData>() {
                    @Override
                    public void onResponse(@NonNull Call<OsdData> call, @NonNull Response<OsdData> response) {
                        if (response.isSuccessful()) {
                            if (response.body() == null) return;
                            OsdData resource = response.body();
                            try {
                                if (resource.success) {
                                    final OSDcache cacheData = new OSDcache(Main.nowTs(), resource.osdprograms);
                                    Main.osd.put(prog_id, cacheData);
                                    renderOSD(resource.osdprograms);

                                } else {
                                    Log.e(TAG, !TextUtils.isEmpty(resource.ErrorMsg) ?
                                            resource.ErrorMsg : "GET_OSD UNKNOWN ERROR!");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<OsdData> call, @NonNull Throwable t) {
                    }
                });
    }

    /**
     * Draws the OSD: the date-prefixed current and next programme lines, a progress bar, and in
     * timeshift mode a seek band and a strip marking the part not yet broadcast. Skipped while
     * playerView is not on screen.
     */
    private void renderOSD(ArrayList<OsdProgs> osdProgsList) {
        if (!playerView.isShown()) return;
        if (startPos_ts > 0) {
            dpadView.setVisibility(View.VISIBLE);
            seekBandView.setVisibility(View.VISIBLE);
            realtimeBgView.setVisibility(View.VISIBLE);
        }
        else {
            dpadView.setVisibility(View.GONE);
            seekBandView.setVisibility(View.GONE);
            realtimeBgView.setVisibility(View.GONE);
        }

        try {
            Locale loc = Locale.getDefault();
            Calendar cal = Calendar.getInstance(loc);
            // The date prefix comes from curPos_ts, so in timeshift it shows the day being
            // watched, for example "12 Mar " in an English locale.
            cal.setTimeInMillis(curPos_ts * 1000L);

            String msg_top;
            String msg_bottom;
            String msg_prefix = cal.get(Calendar.DAY_OF_MONTH) + " " +
                    cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, loc) + " ";

            if (osdProgsList.size() <= 0){
                realtimeBgView.setWidth(0);
                seekBandView.setWidth(0);
                curProgView.setText("");
                nextProgView.setText("");
                timelineView.setWidth(0);
            }
            else {
                // Requires two entries: a one-element list throws on get(1) and lands in the
                // catch, which blanks the OSD.
                msg_top = osdProgsList.get(0).ptitle != null ? msg_prefix + " " + osdProgsList.get(0).start + " "
                        + osdProgsList.get(0).ptitle : "";
                msg_bottom = osdProgsList.get(1).ptitle != null ? osdProgsList.get(1).start + " "
                        + osdProgsList.get(1).ptitle : "";

                curProgView.setText(msg_top);
                nextProgView.setText(msg_bottom);

                timelineBgView.invalidate();
                int screenWidth = timelineBgView.getWidth();
                final int progDuration = Integer.parseInt(osdProgsList.get(0).duration);
                // For example, duration 40 on a 1000 px timeline gives a 400 px bar.
                int progWidth = (int) ((double) progDuration * screenWidth / 100);

                timelineView.setWidth(progWidth);

                int seekBandWidth = 0;
                int seekBandMargin = 0;
                int realtimeBgViewWidth = 0;

                int seekValue = (int) (stepsList.get(curStep).value / 1000);
                if (osdProgsList.get(0) != null && osdProgsList.get(0).ts_end != null) {

                    // seek band covers one step back and one step forward, in percent of the programme
                    double progperc = (int) ((double) seekValue / (Integer.parseInt(osdProgsList.get(0).ts_end) -
                            Integer.parseInt(osdProgsList.get(0).ts_start)) * 100 * 2);

                    seekBandWidth = (int) (progperc * screenWidth / 100);
                    // The band is centred on the progress point and shifted 5 px left; with the
                    // example above, 400 - 5 - 5 gives a 390 px margin. It is then clamped to the
                    // line.
                    seekBandMargin = progWidth - seekBandWidth/2 - 5;

                    if (seekBandMargin < 0) seekBandMargin = 0;
                    if (seekBandMargin + seekBandWidth > screenWidth) seekBandWidth = screenWidth - seekBandMargin;

                    // The share of the programme still ahead of real time plus 2 percentage
                    // points; for example, 1000 s left of 3600 gives 27 + 2 = 29, so 290 px. A
                    // negative value means the programme is over and gives zero width.
                    progperc = (int) ((double) (Integer.parseInt(osdProgsList.get(0).ts_end) - Main.nowTs()) /
                            (Integer.parseInt(osdProgsList.get(0).ts_end) - Integer.parseInt(osdProgsList.get(0).ts_start)) * 100) + 2;
                    realtimeBgViewWidth = (int) (screenWidth * progperc / 100);
                    if (realtimeBgViewWidth < 0) realtimeBgViewWidth = 0;
                }

                setMarginLeft(seekBandView, seekBandMargin);
                seekBandView.setWidth(seekBandWidth);

                realtimeBgView.setWidth(realtimeBgViewWidth);
            }
        } catch (Exception e) {
            realtimeBgView.setWidth(0);
            seekBandView.setWidth(0);
            curProgView.setText("");
            nextProgView.setText("");
            timelineView.setWidth(0);

            e.printStackTrace();
        }
        dpadStepView.setText(stepsList.get(curStep).title);


        // Text size follows the measured view height divided by Main.FONTSCALEDIVIDE and 1.3, and
        // is applied only when the result is between 31 and 99 px, so unmeasured (zero-height)
        // views keep their layout size.
        int baseHeight = (int) (curProgView.getHeight()/Main.FONTSCALEDIVIDE/1.3);
        if ( baseHeight > 30 && baseHeight < 100) {
            int titleHeight = (int) (titleView.getHeight()/Main.FONTSCALEDIVIDE);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleHeight);
            curProgView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseHeight);
            nextProgView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseHeight);
        }
        // Line spacing is 120 px divided by the view height, applied only for heights from 120 to
        // 240 px, where the multiplier falls between 0.5 and 1.0.
        float lineSpacing = 120.0f/curProgView.getHeight();
        if (lineSpacing > 0.5 && lineSpacing <= 1.0f) {
            curProgView.setLineSpacing(0, lineSpacing);
            nextProgView.setLineSpacing(0, lineSpacing);
        }
    }

    public static void setMarginLeft(View view, int leftMargin)
    {
        // Throws ClassCastException unless the parent uses margin layout params. The params object
        // is changed in place, and the top, right and bottom margins are kept.
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        marginParams.setMargins(leftMargin, marginParams.topMargin, marginParams.rightMargin, marginParams.bottomMargin);
    }

    private void toMainActivity() {
        // The 300 ms delay lets the overlay hide before Main is brought forward;
        // FLAG_ACTIVITY_REORDER_TO_FRONT reuses an existing Main instance instead of stacking a
        // new one.
        new Handler().postDelayed(() -> {
            playerView.hideController();

            Intent intent = new Intent(ExoPlayerActivity.this, Main.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }, 300);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the context menu is open, false lets its buttons receive the keys instead.
        if (contextMenuView.getVisibility() == View.VISIBLE) return false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                try {
                    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                } catch (Exception ignored) {}
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                try {
                    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                } catch (Exception ignored) {}
                return true;
            // Centre and back are only tracked on the way down, so the system can deliver a
            // long-press flag; onKeyUp then reads Main.longPress to tell short presses from long
            // ones.
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                if ((event.getFlags() & KeyEvent.FLAG_LONG_PRESS) == KeyEvent.FLAG_LONG_PRESS)
                    Main.longPress = true;
                else
                    event.startTracking();
                return true;
            // D-pad and stop keys are consumed on the way down so that only onKeyUp acts on them
            // and the focused view does not move.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_VOICE_ASSIST:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The soft keyboard is hidden on every key release.
        InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(playerView.getWindowToken(), 0);

        // With the context menu open, back closes it and all other keys go to the menu's own
        // listeners.
        if (contextMenuView.getVisibility() == View.VISIBLE) {
            if (keyCode == KeyEvent.KEYCODE_BACK) contextMenuHide();
            return false;
        }

        if (event.getFlags() < 0) return true;

        final ProgsListAdapter progs_current_adapter = Main.getProgsAdapter();

        // Digit keys are passed to Main.speedDial one digit at a time.
        switch(keyCode) {
            case KeyEvent.KEYCODE_0:
                Main.speedDial("0");
                break;
            case KeyEvent.KEYCODE_1:
                Main.speedDial("1");
                break;
            case KeyEvent.KEYCODE_2:
                Main.speedDial("2");
                break;
            case KeyEvent.KEYCODE_3:
                Main.speedDial("3");
                break;
            case KeyEvent.KEYCODE_4:
                Main.speedDial("4");
                break;
            case KeyEvent.KEYCODE_5:
                Main.speedDial("5");
                break;
            case KeyEvent.KEYCODE_6:
                Main.speedDial("6");
                break;
            case KeyEvent.KEYCODE_7:
                Main.speedDial("7");
                break;
            case KeyEvent.KEYCODE_8:
                Main.speedDial("8");
                break;
            case KeyEvent.KEYCODE_9:
                Main.speedDial("9");
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            // In timeshift mode up/down change the seek step; in live mode they switch channel,
            // skipping entries with the same rule as the swipe handler, here with up moving
            // forward (+1).
            case KeyEvent.KEYCODE_CHANNEL_UP: {
                if (startPos_ts > 0) {
                    stepUp();
                } else if (progs_current_adapter.tryMoveSelection(null, 1)) {
                    boolean isPassworded = isPassworded();
                    while (progs_current_adapter.getAvail(progs_current_adapter.getSelectedItem()) != 1
                            || (isPassworded && Main.getCatIdFromPos(Main.getCatsAdapter().getSelectedItem()) != 99)) {
                        progs_current_adapter.setSelectedItem(progs_current_adapter.getSelectedItem() + 1);
                        isPassworded = isPassworded();
                    }
                    progs_current_adapter.click(progs_current_adapter.getSelectedItem());
                }
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN: {
                if (startPos_ts > 0) {
                    stepDown();
                } else if (progs_current_adapter.tryMoveSelection(null, -1)) {
                    boolean isPassworded = isPassworded();
                    while (progs_current_adapter.getAvail(progs_current_adapter.getSelectedItem()) != 1
                            || (isPassworded && Main.getCatIdFromPos(Main.getCatsAdapter().getSelectedItem()) != 99)) {
                        progs_current_adapter.setSelectedItem(progs_current_adapter.getSelectedItem() - 1);
                        isPassworded = isPassworded();
                    }
                    progs_current_adapter.click(progs_current_adapter.getSelectedItem());
                }
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A: {
                // A press of 500 ms or less without a long press toggles pause while the overlay
                // is visible; otherwise it only brings the overlay up and returns false. Longer
                // presses open the context menu.
                if ((event.getEventTime() - event.getDownTime()) <= 500 && !Main.longPress) {
                    if (isOsdVisible) {
                        boolean itemNodvr;
                        try {
                            itemNodvr = Main.progsList.get(Main.prog_selected).getItemNodvr();
                        } catch (Exception e) {
                            e.printStackTrace();
                            itemNodvr = false;
                        }
                        if (itemNodvr) {
                            // return if program is no dvr
                            return true;
                        }
                        if (!paused) {
                            playWhenReady = false;
                            if (player != null) player.setPlayWhenReady(false);
                            btnPlay.setVisibility(View.VISIBLE);
                            btnPause.setVisibility(View.GONE);
                            btnPlay.requestFocus();
                        } else {
                            playWhenReady = true;
                            if (player != null) player.setPlayWhenReady(true);
                            btnPlay.setVisibility(View.GONE);
                            btnPause.setVisibility(View.VISIBLE);
                            btnPause.requestFocus();
                        }
                    } else {
                        playerView.showController();
                        return false;
                    }
                } else {
                    Main.longPress = false;
                    contextMenuShow();
                }
                return true;
            }
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_F4:
            case KeyEvent.KEYCODE_PROG_BLUE:
                contextMenuShow();
                return true;
            case KeyEvent.KEYCODE_INFO:
            case KeyEvent.KEYCODE_F1:
            case KeyEvent.KEYCODE_PROG_RED:
                try {
                    // The programme looked up is the one at Main.epg_time when that is set (> 0),
                    // otherwise the one airing now.
                    getProgInfo(progs_current_adapter.getId(progs_current_adapter.getSelectedItem()), Main.epg_time > 0 ? Main.epg_time : Main.nowTs());
                } catch (Exception ignored) {}
                return true;
            case KeyEvent.KEYCODE_DEL:
                // short press shows the programme info, long press switches the aspect mode
                if ((event.getEventTime() - event.getDownTime()) <= 500 && !Main.longPress) {
                    try {
                        getProgInfo(progs_current_adapter.getId(progs_current_adapter.getSelectedItem()), Main.epg_time > 0 ? Main.epg_time : Main.nowTs());
                    } catch (Exception ignored) {}
                    return true;
                }
                Main.longPress = false;
                changeAspectMode();
                return true;
            case KeyEvent.KEYCODE_F3:
                changeAspectMode();
                return true;
            case KeyEvent.KEYCODE_PROG_YELLOW:
                changeAspectMode();
                return true;
            case KeyEvent.KEYCODE_BACK: {
                // Back presses up to 800 ms count as short. Two short presses inside 500 ms exit;
                // a single one, once the 500 ms pass, sends playLS in live mode. A long press
                // exits at once.
                if ((event.getEventTime() - event.getDownTime()) <= 800 && !Main.longPress) {
                    if (doubleBackPressedOnce) {
                        exit();
                        backHandler.removeCallbacksAndMessages(null);
                        return true;
                    } else {
                        doubleBackPressedOnce = true;
                        backHandler.postDelayed(() -> {
                            doubleBackPressedOnce = false;
                            if (startPos_ts == 0) playLS();
                        }, 500);
                    }
                }
                else {
                    Main.longPress = false;
                    exit();
                }
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT:
                seekLeft();
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                seekLeft();
                return true;
            case KeyEvent.KEYCODE_VOICE_ASSIST:
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                seekRight();
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                seekRight();
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * True when the selected channel's record has the passworded flag; false when it is missing or
     * its lookup throws.
     */
    private boolean isPassworded() {
        final ProgsListAdapter progs_current_adapter = Main.getProgsAdapter();
        try {
            JProgs prog = Main.getProgObj(1, progs_current_adapter.getId(progs_current_adapter.getSelectedItem()));
            if (prog != null) return prog.passworded;
        } catch (Exception ignored) {}
        return false;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onEpgItemClick(int epg_selected) {
        Main.epg_selected = epg_selected;
        if (epgAdapter.timeshiftEnabled(Main.epg_selected)) {
            playTS(String.valueOf(Main.epgProgram.getTimestamp(Main.epg_selected)));
        } else {
            Main.showToast(getString(R.string.no_record));
        }
    }

    @Override
    public void onEpgKeyPress(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                toMainActivity();
                break;
            case KeyEvent.KEYCODE_BACK:
                exit();
                break;
            case 9999:
                Main.epg_selected = epgAdapter.getSelectedItem();
                toggleRemind(curCh_id, Main.epgProgram.getTimestamp(Main.epg_selected), true);
        }
    }

    /**
     * Asks the server to toggle a reminder, then mirrors the change in Main.remindsData. A
     * matching ch_id/ts entry is removed; otherwise a new entry is added and the list re-sorted.
     * Only listUpdate also flips the reminder flag on the EPG row at Main.epg_selected. Ids below
     * 1 are ignored.
     */
    public void toggleRemind(final int ch_id, final int ts, final boolean listUpdate) {
        if (ch_id < 1) return;
        MyHelper.mRetrofitInterface(Main.APIURL).toggleRemind(ch_id, ts)
                .enqueue(new Callback<SimpleReply>() {
                    @Override
                    public void onResponse(@NonNull Call<SimpleReply> call, @NonNull Response<SimpleReply> response) {
                        if (response.isSuccessful()) {
                            if (response.body() == null) return;
                            SimpleReply resource = response.body();
                            if (resource.success) {
                                if (listUpdate) {
                                    boolean find = false;
                                    int position = 0;
                                    // Linear search that stops at the first entry matching both
                                    // channel and start time.
                                    for (int i = 0; i < Main.remindsData.size(); i++) {
                                        if (Main.remindsData.get(i).ch_id == ch_id && Main.remindsData.get(i).ts == ts) {
                                            find = true;
                                            position = i;
                                            break;
                                        }
                                    }
                                    if (find) {
                                        Main.remindsData.remove(position);
                                    } else {
                                        // The reminder's date label is built from ts in seconds,
                                        // formatted as hour:minute day.month.year.
                                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd.M.yy", getResources().getConfiguration().locale);
                                        String date_name = sdf.format(new Date(ts * 1000L));
                                        JProgs prog = Main.getProgObj(1, ch_id);
                                        prog = prog == null ? new JProgs() : prog;

                                        RemindsData remindsData_item = new RemindsData();
                                        remindsData_item.ch_id = ch_id;
                                        remindsData_item.ts = ts;
                                        remindsData_item.plogo = prog.logo;
                                        // The end and title come from the EPG row at
                                        // Main.epg_selected, so that index must point at the row
                                        // being reminded.
                                        remindsData_item.ts_end = Main.epgProgram.getTimestampEnd(Main.epg_selected);
                                        remindsData_item.ptitle = Main.epgProgram.getTitle(Main.epg_selected);
                                        remindsData_item.datestamp = date_name;
                                        Main.remindsData.add(remindsData_item);
                                        Main.sortReminds();
                                    }

                                    // The flag is flipped locally rather than read from the reply,
                                    // so the row shows the opposite of its previous state.
                                    boolean boolRemind = !Main.epgList.get(Main.epg_selected).getRmdr();
                                    Main.epgList.get(Main.epg_selected).setRmdr(boolRemind);
                                    epgAdapter.notifyItemChanged(Main.epg_selected);

                                    if (epgAdapter != null)
                                        epgAdapter.notifyItemChanged(Main.epg_selected);
                                } else {
                                    boolean find = false;
                                    int position = 0;
                                    for (int i = 0; i < Main.remindsData.size(); i++) {
                                        if (Main.remindsData.get(i).ch_id == ch_id && Main.remindsData.get(i).ts == ts) {
                                            find = true;
                                            position = i;
                                            break;
                                        }
                                    }
                                    if (find) {
                                        Main.remindsData.remove(position);
                                    } else {
                                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd.M.yy", getResources().getConfiguration().locale);
                                        String date_name = sdf.format(new Date(ts * 1000L));
                                        JProgs prog = Main.getProgObj(1, ch_id);
                                        prog = prog == null ? new JProgs() : prog;

                                        RemindsData remindsData_item = new RemindsData();
                                        remindsData_item.ch_id = ch_id;
                                        remindsData_item.ts = ts;
                                        remindsData_item.plogo = prog.logo;
                                        remindsData_item.ts_end = Main.epgProgram.getTimestampEnd(Main.epg_selected);
                                        remindsData_item.ptitle = Main.epgProgram.getTitle(Main.epg_selected);
                                        remindsData_item.datestamp = date_name;
                                        Main.remindsData.add(remindsData_item);
                                        Main.sortReminds();
                                    }
                                    if (epgAdapter != null)
                                        epgAdapter.notifyItemChanged(Main.epg_selected);
                                }
                            } else {
                                String ErrorMessage = resource.ErrorMsg;
                                Log.e(TAG, ErrorMessage != null && !ErrorMessage.isEmpty() ? ErrorMessage : "REMINDTOGGLE ERROR!");
                            }
                        }
                    }
                    @Override
                    public void onFailure(@NonNull Call<SimpleReply> call, @NonNull Throwable t) {
                    }
                });
    }



    /**
     * Hides and disables the overlay, then starts setBookmark(true), which finishes now or after
     * its request. The guard flag makes later calls no-ops while that is pending.
     */
    public void exit() {
        if (exitInProcess) return;
        playerView.hideController();
        playerView.setUseController(false);
        setBookmark(true);
        exitInProcess = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (null != intent.getData()) {
            setIntent(intent);
            playbackUri = intent.getData();

            String uriStr;
            try {
                uriStr = playbackUri != null ? playbackUri.toString() : "";
            }
            catch (Exception e) {
                exit();
                return;
            }

            if (uriStr.isEmpty()) {
                exit();
            }

            isMulticast = uriStr.toLowerCase().contains("udp");

            releasePlayer();
            String seektoStr = intent.getStringExtra("SEEKTO");
            String startTsStr = intent.getStringExtra("STARTTS");
            if (startTsStr != null) {
                startPos_ts = Integer.parseInt(startTsStr);
            }
            else {
                startPos_ts = 0;
            }
            startPosition = 0;
            if (seektoStr != null) {
                startPosition = Long.parseLong(seektoStr)*1000;
                isSeekComplete = false;
            }

            playWhenReady = true;
            paused = false;

            initializePlayer();
        }
    }

    @Override
    public void onBackPressed() {
        exit();
    }


    @Override
    public void onDestroy() {
        Main.reload_short_epg = true;
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        } catch (Exception ignored) {}
        // A player that no exit() released goes with its activity.
        if (instance == this) releasePlayer();

        super.onDestroy();
    }

    @Override
    public void onStart() {
        Main.reload_short_epg = true;
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSystemUi();
        if (player == null) {
            finish();
        }
        if (epgAdapter != null) epgAdapter.notifyItemChanged(Main.epg_selected);
    }

    @Override
    protected void onStop() {
        Main.reload_short_epg = true;
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        playerView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Shared handler so that exit paths can cancel a pending double-back runnable with
     * removeCallbacksAndMessages(null).
     */
    Handler backHandler = new Handler();

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    exit();
                    backHandler.removeCallbacksAndMessages(null);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    seekLeft();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    seekRight();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    boolean itemNodvr;
                    try {
                        itemNodvr = Main.progsList.get(Main.prog_selected).getItemNodvr();
                    } catch (Exception e) {
                        e.printStackTrace();
                        itemNodvr = false;
                    }
                    if (itemNodvr) {
                        // return if program is no dvr
                        return true;
                    }
                    // Toggles: a paused player is set to play and a playing one to pause; the
                    // buttons update later through the overlay's visibility callback.
                    playWhenReady = paused;
                    if (player != null) player.setPlayWhenReady(playWhenReady);
                    return true;
                default:
                    break;
            }
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    return true;
                default:
                    break;
            }
        }

        return super.dispatchKeyEvent(event) || playerView.dispatchKeyEvent(event);
    }

    @Override
    public void onVisibilityChange(int visibility) {
        if (visibility < 1) {
            isOsdVisible = true;
            if (!paused) {
                btnPlay.setVisibility(View.GONE);
                btnPause.setVisibility(View.VISIBLE);
                btnPause.requestFocus();
            } else {
                btnPlay.setVisibility(View.VISIBLE);
                btnPause.setVisibility(View.GONE);
                btnPlay.requestFocus();
            }
            if (startPosition > 0 && isSeekComplete ||
                    startPosition == 0 && Main.getInstance() != null && Main.getProgsAdapter() != null) {
                try {
                    getOSD(Main.getProgsAdapter().getId(Main.getProgsAdapter().getSelectedItem()));
                } catch (Exception ignored) {
                }
            }
        }
        else {
            isOsdVisible = false;
        }
    }

    /**
     * Builds and starts a player for playbackUri. It creates the track selector and buffers,
     * derives the timeshift and multicast flags, picks HLS or UDP, fills the title and logo, and
     * loads the first OSD.
     */
    private void initializePlayer() {
        if (player != null) {
            exit();
        }

        trackSelector = new DefaultTrackSelector(this);
        // Russian audio ("rus") is preferred initially; setAudioTrack refines the choice from the
        // real track list once playback starts.
        trackSelector.setParameters(
            trackSelector.getParameters()
                    .buildUpon()
                    .setPreferredAudioLanguage("rus")
        );
        // Trims allocated memory on reset and uses 3072-byte segments.
        DefaultAllocator allocator = new DefaultAllocator(true, 3072);
        DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
        builder.setAllocator(allocator);
        // Min buffer, max buffer, buffer before start and buffer after a rebuffer, in ms:
        // 50000/50000/2500/5000 with the big buffer option, otherwise 3000/6000/2000/2000.
        if (Main.bigbuffer) builder.setBufferDurationsMs(50000, 50000, 2500, 5000);
        else builder.setBufferDurationsMs(3000, 6000, 2000 , 2000);
        DefaultLoadControl loadControl = builder.build();

        if (playbackUri == null) {
            exit();
            return;
        }

        String uriStr;
        try {
            uriStr = playbackUri.toString();
        }
        catch (Exception e) {
            exit();
            backHandler.removeCallbacksAndMessages(null);
            uriStr = "";
        }

        isTimeshift = uriStr.toLowerCase().contains("wowzadvrplayliststart") || uriStr.toLowerCase().contains("wowzaplaystart");
        isTimeshift30m = isTimeshift && uriStr.toLowerCase().contains("wpndvr30min");
        isMulticast = uriStr.toLowerCase().contains("udp");

        // Captures a 14-digit start marker split into year, month, day, hour, minute and second.
        String patternStr = ".*wowzadvrplayliststart=(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2}).*$";
        Pattern Regex = Pattern.compile(patternStr);
        Matcher matchedRegex = Regex.matcher(uriStr);

        if (matchedRegex.matches()) {
            int year = Integer.parseInt(Objects.requireNonNull(matchedRegex.group(1)));
            int month = Integer.parseInt(Objects.requireNonNull(matchedRegex.group(2)));
            int day = Integer.parseInt(Objects.requireNonNull(matchedRegex.group(3)));
            int hours = Integer.parseInt(Objects.requireNonNull(matchedRegex.group(4)));
            int minutes = Integer.parseInt(Objects.requireNonNull(matchedRegex.group(5)));
            int seconds = Integer.parseInt(Objects.requireNonNull(matchedRegex.group(6)));

            Calendar c = Calendar.getInstance();
            // Calendar months are zero-based, hence month-1; the device's default time zone
            // interprets the marker.
            c.set(year, month-1, day, hours, minutes, seconds);

            // The seek offset is folded into the start time; for example, a 120000 ms offset moves
            // startPos_ts 120 s later than the marker.
            startPos_ts = (int) ((c.getTimeInMillis() + startPosition) / 1000);
        }

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);
        // Extension renderers are enabled only for multicast streams.
        if (isMulticast) renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        else renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(this, renderersFactory);
        playerBuilder.setTrackSelector(trackSelector);
        playerBuilder.setLoadControl(loadControl);
        player = playerBuilder.build();
        player.addListener(this);

        // Records which category and channel are playing so that onPlay can restore the selection
        // when a paused live stream restarts as timeshift.
        curCh_id = Main.curChid;
        Main.catpos_played = Main.cat_selected;
        Main.progpos_played = Main.prog_selected;

        int selectedItem = Main.prog_selected;

        String img_url = Main.BASEURL + "images/channels/default.png";
        String titleName = "";
        try {
            img_url = Main.progsList.get(selectedItem).getItemImage();
            titleName = Main.progsList.get(selectedItem).progName;
        }
        catch (Exception ignored) {}
        // The channel number is one-based and coloured gold; for example, prog_selected 4 gives "5
        // Name" with "5" in gold.
        String number = String.valueOf(selectedItem+1);
        String titleNumber = number + " " + titleName;

        Spannable wordToSpan = new SpannableString(titleNumber);
        wordToSpan.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.gold)),
                0,
                number.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        if (titleView != null) {
            titleView.setText(wordToSpan);
            // The logo falls back to the default channel image when the channel lookup fails.
            Picasso.get()
                    .load(img_url)
                    .resize(120, 90)
                    .into(plogoView);
        }

        playerView.setPlayer(player);
        if (player != null) player.setPlayWhenReady(playWhenReady);
        else {
            Main.showToast("Create Player ERROR!");
            exit();
        }
        currentWindow = player.getCurrentMediaItemIndex();

        MediaSource mediaSource;
        // Multicast URIs go through the UDP data source; everything else is treated as HLS.
        if (!isMulticast) mediaSource = buildMediaSource(playbackUri);
        else mediaSource = buildMediaSourceUdp(playbackUri);

        player.setMediaSource(mediaSource);
        player.prepare();

        ProgsListAdapter progs_current_adapter = Main.getProgsAdapter();

        if (progs_current_adapter != null) {
            int selected_index = progs_current_adapter.getSelectedItem();
            getOSD(progs_current_adapter.getId(selected_index));
        }
    }

    private MediaSource buildMediaSource(Uri uri) {
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();

        return new HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri));
    }

    /**
     * UDP packets up to 5000 bytes, with a 30000 ms socket timeout.
     */
    DataSource.Factory udpDataSourceFactory = () -> new UdpDataSource(5000, 30000);

    private MediaSource buildMediaSourceUdp(Uri uri) {
        return new ProgressiveMediaSource.Factory(udpDataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri));
    }

    /**
     * Keeps the media index and play state for the next initializePlayer, detaches the view, then
     * drops the static player reference. Safe to call when no player exists.
     */
    private void releasePlayer() {
        if (player != null) {
           isRealized = false;
            currentWindow = player.getCurrentMediaItemIndex();
            playWhenReady = player.getPlayWhenReady();
            player.pause();
            player.clearVideoSurface();
            player.release();
            playerView.setPlayer(null);
            player = null;
            trackSelector = null;
        }
        isRealized = true;
    }

    /**
     * Collects the language of every audio format that has both an id and a language, then picks a
     * preferred audio language for the profile language. For example, profile "ua" with tracks
     * [ru, en] selects "ru", and with [uk] selects "uk".
     */
    private void setAudioTrack () {
        if (player == null) return;
        List<String> audioLangs = new ArrayList<>();

        List<Tracks.Group> groups = player.getCurrentTracks().getGroups();

        for (Tracks.Group group : groups) {
            TrackGroup trackGroup = group.getMediaTrackGroup();
            for (int groupIndex = 0; groupIndex < trackGroup.length; groupIndex++) {
                String mimeType = trackGroup.getFormat(groupIndex).sampleMimeType;
                String audioLang = trackGroup.getFormat(groupIndex).language;
                String audioLabel = trackGroup.getFormat(groupIndex).id;
                if (mimeType != null && mimeType.contains("audio") &&
                        audioLabel != null && audioLang != null) {
                    audioLangs.add(audioLang);
                }

            }
        }

        // A missing profile language counts as "ru"; any value other than "ru" or "ua" prefers
        // English, then "mul", Russian and Ukrainian.
        String audioLang = Main.user_profile.get("language");
        if (audioLang == null) audioLang = "ru";
        switch ( audioLang ) {
            case "ru":
                if (audioLangs.contains("ru")) audioLang = "ru";
                else if (audioLangs.contains("uk")) audioLang = "uk";
                else if (audioLangs.contains("en")) audioLang = "en";
                break;
            case "ua":
                if (audioLangs.contains("uk")) audioLang = "uk";
                else if (audioLangs.contains("ru")) audioLang = "ru";
                else if (audioLangs.contains("en")) audioLang = "en";
                else audioLang = "ru";
                break;
            default:
                if (audioLangs.contains("en")) audioLang = "en";
                else if (audioLangs.contains("mul")) audioLang = "mul";
                else if (audioLangs.contains("ru")) audioLang = "ru";
                else if (audioLangs.contains("uk")) audioLang = "uk";
                else audioLang = "ru";
                break;
        }
        trackSelector.setParameters(
                trackSelector.getParameters()
                        .buildUpon()
                        .setPreferredAudioLanguage(audioLang)
        );
    }

    // Player listeners

    private void onPlay() {
        // Runs each time the player starts playing; the audio language is re-evaluated except when
        // resuming from pause.
        if (!paused) setAudioTrack();
        final ProgsListAdapter progs_current_adapter = Main.getProgsAdapter();
        if (startPos_ts > 0) {
            curPos_ts = startPos_ts + (int)((player.getCurrentPosition() - startPosition)/1000);
        }
        else if (paused) {
            Main.cat_selected = Main.catpos_played;
            Main.prog_selected = Main.progpos_played;
            String target_ts = String.valueOf(curPos_ts - 30);
            playTS(target_ts);
            paused = false;
            return;
        }

        if (startPosition > 0 && !isSeekComplete) {
            final long maxDuration = player.getDuration();
            // The seek target is capped 5 s before the end; for example, a 600000 ms offset in a
            // 400000 ms stream seeks to 395000.
            if (startPosition >= maxDuration) startPosition = maxDuration - 5000;
            player.seekTo(currentWindow, startPosition);
            isSeekComplete = true;
        }
        else {
            if (progs_current_adapter != null) {
                getOSD(progs_current_adapter.getId(progs_current_adapter.getSelectedItem()));
            }
        }

        paused = false;

        // The EPG list and its adapter are rebuilt each time playback starts.
        mRecyclerView = findViewById(R.id.idRecyclerViewEpg2);

        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getPlayerContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        epgAdapter = new EpgListAdapter(Main.epgList, this);
        mRecyclerView.setAdapter(epgAdapter);

        int orientation = getResources().getConfiguration().orientation;

        // Portrait setup matches onConfigurationChanged: empty EPG list, fixed-width video, no
        // overlay, then an EPG reload over ±7 days.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;

            ViewGroup.LayoutParams params = mRecyclerView.getLayoutParams();
            params.height = (int)(0.7 * height);
            mRecyclerView.setLayoutParams(params);

            Main.epgList.clear();
            epgAdapter.notifyDataSetChanged();

            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
            playerView.setUseController(false);
            mRecyclerView.setVisibility(View.VISIBLE);

            if (progs_current_adapter != null) {
                final int ch_id = progs_current_adapter.getId(Main.prog_selected);
                Main.loadEpg(ch_id, Main.getDayBeginUT(Main.nowTs()) - 86400 * 7,
                        Main.nowTs() + 86400 * 7, () -> {
                            new Handler().postDelayed(this::renderEpg, 500);
                            return null;
                        });
            }
        }
        else {
            setAspect(Main.aspectRatio, false);
            mRecyclerView.setVisibility(View.GONE);
            if (contextMenuView.getVisibility() == View.GONE) playerView.setUseController(true);
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (isPlaying) {
            onPlay();
            ExoPlayerActivity.isPlaying = true;
        }
        else {
            if (!isTimeshift && !playWhenReady && ExoPlayerActivity.isPlaying) Main.sendStop("from onIsPlayingChanged");
            curPos_ts = Main.nowTs();
            paused = true;
            ExoPlayerActivity.isPlaying = false;
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        switch (playbackState) {
            case Player.STATE_IDLE:
                isPlaying = false;
                dpadView.setVisibility(View.GONE);
                return;
            case Player.STATE_READY:
                isPlaying = true;
                paused = false;
                break;
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        try {
            Log.e(TAG, "PlaybackException: " + error.errorCode + " " + error.getErrorCodeName());
            if (error.errorCode != PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED &&
                    error.errorCode != PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT &&
                    error.errorCode != PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
                return;
            }

            // A retry is scheduled only with auto-reconnect enabled, for live streams, and while
            // fewer than 3 retries have run; otherwise the retry counter is reset.
            if (!Main.autoreconnEnabled || isTimeshift || isTimeshift30m || Main.repeatCounter >= 3)
                Main.resetRepeat();
            else {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The retry runs after 1 s on the Timer's thread. The counter is reset
                        // first if the last retry was more than 300 s ago, so only quick
                        // successive failures use up the three tries.
                        if (Main.nowTs() - 300 > Main.repeatTS) Main.resetRepeat();
                        Main.repeatCounter++;
                        playRT();
                    }
                }, 1000);
            }

            Main.showToast("Ошибка получения потока с сервера!");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        exit();
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    /**
     * Fills the EPG list from the current channel's cache and selects the row covering now, or the
     * timeshift position. It returns early, leaving the list empty, when there is no cache or the
     * last entry has already ended.
     */
    private void renderEpg() {
        if (mRecyclerView == null) return;
        Main.epgList.clear();
        mRecyclerView.setAdapter(epgAdapter);

        epgAdapter.notifyDataSetChanged();
        epgAdapter.setOnClick(this);
        epgAdapter.setOnKeyPress(this);
        Main.epg_selected = 0;

        final EPGcache epg = Main.epg.get(curCh_id);

        if (epg == null) return;
        final List<EpgProgs> epglist = epg.epglist;

        int search_ts = Main.nowTs();
        final int max_end_epg = Integer.parseInt(epglist.get(epglist.size() - 1).etimestamp_end);

        if (max_end_epg < search_ts) return;
        if (startPos_ts > 0) search_ts = curPos_ts;

        for (int i = 0; i < epglist.size(); i++) {
            int start_ts = Integer.parseInt(epglist.get(i).etimestamp);
            int end_ts = Integer.parseInt(epglist.get(i).etimestamp_end);
            // Every covering row overwrites the selection, so with overlapping entries the last
            // one wins.
            if (start_ts <= search_ts && end_ts >= search_ts) {
                Main.epg_selected = i;
            }
            Main.epgList.add(new Epg(epglist.get(i).etime, epglist.get(i).etitle,
                    epglist.get(i).etimestamp, epglist.get(i).etimestamp_end));
        }
        epgAdapter.notifyDataSetChanged();
        try {
            epgAdapter.setSelectedItem(Main.epg_selected);
        } catch (Exception ignored) {}
    }

    public static ExoPlayerActivity getInstance() {
        return instance;
    }

    /**
     * Returns null when no player activity has been created.
     */
    public static Context getPlayerContext() {
        if (getInstance() == null) return null;
        return getInstance().getBaseContext();
    }

    /**
     * Relaunches the app's launcher activity in a fresh task and kills this process, so no code
     * after the call is expected to run.
     */
    private void restartApp() {
        Intent mStartActivity = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        if (mStartActivity == null) return;
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mStartActivity);

        android.os.Process.killProcess(android.os.Process.myPid());

        Launcher.exitApp();
    }

    /**
     * Cycles the resize mode FIT/fixed → ZOOM → FILL → FIT, saves each choice and shows its name.
     */
    private void changeAspectMode() {
        int curAspect = playerView.getResizeMode();
        switch (curAspect) {
            case AspectRatioFrameLayout.RESIZE_MODE_FIT:
            case AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH:
            case AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT:
                setAspect(0, true);
                displayAspect("ZOOM");
                break;
            case AspectRatioFrameLayout.RESIZE_MODE_ZOOM:
                setAspect(1, true);
                displayAspect("FILL");
                break;
            case AspectRatioFrameLayout.RESIZE_MODE_FILL:
                setAspect(2, true);
                displayAspect("FIT");
                break;
        }
    }

    private void setAspect(int aspect, boolean save) {
        // Values outside 0–4 fall back to 0 (zoom). The choice always updates Main.aspectRatio,
        // and it is committed synchronously to the "aspect" preference only when save is true.
        if (aspect < 0 || aspect > 4) aspect = 0;
        switch(aspect) {
            case 0:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                break;
            case 1:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                break;
            case 2:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                break;
            case 3:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
                break;
            case 4:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
                break;
        }
        Main.aspectRatio = aspect;
        if (save) {
            SharedPreferences.Editor editor = getSharedPreferences("WPIPTVCONF", Context.MODE_PRIVATE).edit();
            editor.putString("aspect", String.valueOf(aspect));
            editor.commit();
        }
    }

    private void displayAspect(String ar) {
        // The toast is restyled through its view; if it has none, requireNonNull throws and the
        // catch drops the toast without showing anything.
        try {
            if (toastAR != null) toastAR.cancel();
            toastAR = Toast.makeText(getApplicationContext(), ar, Toast.LENGTH_SHORT);
            Objects.requireNonNull(toastAR.getView()).setBackgroundResource(R.drawable.dark_bg_w_border);
            TextView text = toastAR.getView().findViewById(android.R.id.message);
            text.setTextColor(Color.WHITE);
            text.setPadding(12, 0, 12, 0);
            text.setWidth(250);
            text.setGravity(Gravity.CENTER);
            toastAR.setGravity(Gravity.TOP | Gravity.RIGHT, 20, 10);
            toastAR.show();
        }
        catch (Exception ignored) {}
    }

    /**
     * The context menu's buttons: pause/play toggle playback (hiding the menu on resume), info
     * shows the programme description, top10 opens SuppActivity, aspect cycles resize modes and
     * menu returns to Main.
     */
    private void contextMenuInit() {
        contextMenuView = playerView.findViewById(R.id.pl_context_menu);
        ImageButton ctx_pause = contextMenuView.findViewById(R.id.b_cm_pause);
        ImageButton ctx_play = contextMenuView.findViewById(R.id.b_cm_play);
        ImageView ctx_info = contextMenuView.findViewById(R.id.b_cm_info);
        ImageView ctx_top10 = contextMenuView.findViewById(R.id.b_cm_top10);
        ImageView ctx_aspect = contextMenuView.findViewById(R.id.b_cm_aspect);
        ImageView ctx_menu = contextMenuView.findViewById(R.id.b_cm_menu);

        ctx_aspect.setOnClickListener(v -> changeAspectMode());
        ctx_menu.setOnClickListener(v -> {
            contextMenuHide();
            toMainActivity();
        });
        ctx_info.setOnClickListener(v -> {
            try {
                final ProgsListAdapter progs_current_adapter = Main.getProgsAdapter();
                getProgInfo(progs_current_adapter.getId(progs_current_adapter.getSelectedItem()), Main.epg_time > 0 ? Main.epg_time : Main.nowTs());
            } catch (Exception ignored) {
            }
            contextMenuHide();
        });
        ctx_top10.setOnClickListener(v -> {
            Intent intent = new Intent(this, SuppActivity.class).putExtra("SELECT", "top10");
            startActivity(intent);
            contextMenuHide();
        });
        ctx_pause.setOnClickListener(v -> {
            boolean itemNodvr;
            try {
                itemNodvr = Main.progsList.get(Main.prog_selected).getItemNodvr();
            } catch (Exception e) {
                e.printStackTrace();
                itemNodvr = false;
            }
            if (itemNodvr) {
                // return if program is no dvr
                return;
            }
            if (!paused) {
                playWhenReady = false;
                if (player != null) player.setPlayWhenReady(false);
                ctx_pause.setVisibility(View.GONE);
                ctx_play.setVisibility(View.VISIBLE);
                ctx_play.requestFocus();
            } else {
                playWhenReady = true;
                if (player != null) player.setPlayWhenReady(true);
                ctx_pause.setVisibility(View.VISIBLE);
                ctx_play.setVisibility(View.GONE);
                ctx_pause.requestFocus();
                contextMenuHide();
            }
        });
        ctx_play.setOnClickListener(v -> {
            boolean itemNodvr;
            try {
                itemNodvr = Main.progsList.get(Main.prog_selected).getItemNodvr();
            } catch (Exception e) {
                e.printStackTrace();
                itemNodvr = false;
            }
            if (itemNodvr) {
                // return if program is no dvr
                return;
            }
            if (!paused) {
                playWhenReady = false;
                if (player != null) player.setPlayWhenReady(false);
                ctx_pause.setVisibility(View.GONE);
                ctx_play.setVisibility(View.VISIBLE);
                ctx_play.requestFocus();
            } else {
                playWhenReady = true;
                if (player != null) player.setPlayWhenReady(true);
                ctx_pause.setVisibility(View.VISIBLE);
                ctx_play.setVisibility(View.GONE);
                ctx_pause.requestFocus();
                contextMenuHide();
            }
        });

        // On the pause button, released d-pad keys act as shortcuts: up shows programme info, down
        // changes aspect, left/menu/blue go to Main, right opens top10 and back closes the menu.
        // Key-down events pass through.
        ctx_pause.setOnKeyListener((view, keyCode, evt) -> {
            if (evt.getAction() == KeyEvent.ACTION_DOWN) return false;
            if (evt.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    try {
                        final ProgsListAdapter progs_current_adapter = Main.getProgsAdapter();
                        getProgInfo(progs_current_adapter.getId(progs_current_adapter.getSelectedItem()), Main.epg_time > 0 ? Main.epg_time : Main.nowTs());
                    } catch (Exception ignored) { }
                    contextMenuHide();
                    return true;
                }
                else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    changeAspectMode();
                    return true;
                }
                else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_PROG_BLUE) {
                    toMainActivity();
                    contextMenuHide();
                    return true;
                }
                else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    Intent intent = new Intent(this, SuppActivity.class).putExtra("SELECT", "top10");
                    startActivity(intent);
                    contextMenuHide();
                    return true;
                }
                else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    contextMenuHide();
                    return true;
                }
            }
            return false;
        });

        // Same shortcuts on the play button, so they work whichever of the two has focus.
        ctx_play.setOnKeyListener((view, keyCode, evt) -> {
            if (evt.getAction() == KeyEvent.ACTION_DOWN) return false;
            if (evt.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    try {
                        final ProgsListAdapter progs_current_adapter = Main.getProgsAdapter();
                        getProgInfo(progs_current_adapter.getId(progs_current_adapter.getSelectedItem()), Main.epg_time > 0 ? Main.epg_time : Main.nowTs());
                    } catch (Exception ignored) {
                    }
                    contextMenuHide();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    changeAspectMode();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_PROG_BLUE) {
                    toMainActivity();
                    contextMenuHide();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    Intent intent = new Intent(this, SuppActivity.class).putExtra("SELECT", "top10");
                    startActivity(intent);
                    contextMenuHide();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    contextMenuHide();
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Asks the server for the description of the programme on prog_id at ts; a success opens
     * SuppActivity with the title and text, otherwise a toast shows the error or a default
     * message.
     */
    private void getProgInfo(final int prog_id, final int ts) {
        MyHelper.mRetrofitInterface(Main.APIURL).getProgDescription(prog_id, ts)
                .enqueue(new Callback<ProgInfo>() {
                    @Override
                    public void onResponse(@NonNull Call<ProgInfo> call, @NonNull Response<ProgInfo> response) {
                        if (response.isSuccessful()) {
                            if (response.body() == null) return;
                            ProgInfo resource = response.body();
                            String msg = "";
                            if (!resource.success) {
                                if (!TextUtils.isEmpty(resource.ErrorMsg)) {
                                    msg = resource.ErrorMsg;
                                } else {
                                    msg = getString(R.string.no_decription);
                                }
                                Main.showToast(msg);
                            }
                            else {
                                Intent intent = new Intent(ExoPlayerActivity.this, SuppActivity.class)
                                        .putExtra("SELECT", "info").putExtra("PARAM", resource.title).putExtra("PARAM2", resource.descr);
                                startActivity(intent);
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ProgInfo> call, @NonNull Throwable t) {
                    }
                });
    }

    /**
     * Disables the overlay so it cannot cover the menu, shows pause or play according to paused,
     * and focuses that button for d-pad use.
     */
    private void contextMenuShow() {
        playerView.setUseController(false);
        ImageButton ctx_pause = contextMenuView.findViewById(R.id.b_cm_pause);
        ImageButton ctx_play = contextMenuView.findViewById(R.id.b_cm_play);
        ImageButton ctx_focus;
        if (!paused) {
            ctx_pause.setVisibility(View.VISIBLE);
            ctx_play.setVisibility(View.GONE);
            ctx_focus = contextMenuView.findViewById(R.id.b_cm_pause);
        }
        else {
            ctx_pause.setVisibility(View.GONE);
            ctx_play.setVisibility(View.VISIBLE);
            ctx_focus = contextMenuView.findViewById(R.id.b_cm_play);
        }

        contextMenuView.setVisibility(View.VISIBLE);
        ctx_focus.requestFocus();
    }

    private void contextMenuHide() {
        contextMenuView.setVisibility(View.GONE);
        // The overlay stays disabled for 1000 ms after the menu closes.
        new Handler().postDelayed(() -> playerView.setUseController(true), 1000);
    }

    public static EpgListAdapter getEpgAdapter() {
        // Needs a created activity: getInstance() must be non-null.
        return getInstance().epgAdapter;
    }
}
