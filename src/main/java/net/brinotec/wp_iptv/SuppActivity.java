/*
 * Shows one secondary screen, chosen by the "SELECT" intent extra: a top-10 list, bookmarks, a
 * search prompt and its results, reminders, a message list, a single message, or an info text.
 * Each list mode fetches its data asynchronously through MyHelper.mRetrofitInterface and fills the
 * shared mListView with a mode-specific adapter inside the callback. On item click it writes the
 * selection into Main's static cat_selected and prog_selected, sends a local "playRT" or "playTS"
 * broadcast and finishes. The message and info modes draw HTML into the mesageView text view and
 * set flags that onBackPressed reads to decide whether back only hides that view or also closes
 * the activity.
 */
package net.brinotec.wp_iptv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.brinotec.wp_iptv.adapter.BookmarksAdapter;
import net.brinotec.wp_iptv.adapter.MessagesAdapter;
import net.brinotec.wp_iptv.adapter.ProgsListAdapter;
import net.brinotec.wp_iptv.adapter.RemindsAdapter;
import net.brinotec.wp_iptv.adapter.SearchAdapter;
import net.brinotec.wp_iptv.adapter.Top10Adapter;
import net.brinotec.wp_iptv.gsonClasses.Bookmarks;
import net.brinotec.wp_iptv.gsonClasses.JProgs;
import net.brinotec.wp_iptv.gsonClasses.Messages;
import net.brinotec.wp_iptv.gsonClasses.RemindsData;
import net.brinotec.wp_iptv.gsonClasses.Search;
import net.brinotec.wp_iptv.gsonClasses.SearchData;
import net.brinotec.wp_iptv.gsonClasses.SimpleReply;
import net.brinotec.wp_iptv.gsonClasses.Top10;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity has one mode per launch. onCreate picks the mode once, and later steps only swap
 * the list adapter or show and hide the overlay views in supp_activity.
 */
public class SuppActivity extends AppCompatActivity {

    /**
     * A single list view is reused by every list mode, so each mode replaces its adapter and its
     * click and key listeners rather than adding to them.
     */
    private ListView mListView;
    /**
     * Kept as a field because toggleRemind, which runs from a search-result click, must update the
     * same adapter that searchProgs installed. Its only caller here runs after searchProgs has
     * assigned it.
     */
    SearchAdapter searchAdapter;
    /**
     * True while a server message is shown in mesageView. onBackPressed then hides the message
     * instead of leaving the activity.
     */
    private boolean msgShow = false;
    /**
     * True while showInfo's text is shown. onBackPressed then hides it and finishes, because info
     * mode has no list underneath.
     */
    private boolean infoShow = false;
    /**
     * Copied from showMessage's closeAfter argument. It decides whether dismissing the message
     * also ends the activity, which is true when the activity was opened only to show that
     * message.
     */
    private boolean msgCloseAfter=false;

    @Override
    public void onStart() {
        // Set before super.onStart so the flag is already true while the framework's start work
        // runs.
        visible = true;
        super.onStart();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Cleared once the screen loses the foreground. onStop and onDestroy clear it again, so
        // any exit path leaves it false.
        visible = false;
    }

    @Override
    protected void onStop() {
        visible = false;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        visible=false;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        visible=true;
        super.onResume();
    }

    /**
     * Static, so code outside this class can read it without an instance. It tracks only the most
     * recent SuppActivity's lifecycle, which means two overlapping instances would share the one
     * flag.
     */
    public static boolean visible;

    /**
     * Back is handled in priority order: an info overlay closes the whole activity, an open
     * message closes only itself unless msgCloseAfter is set, and otherwise the default back
     * behaviour finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (infoShow) {
            findViewById(R.id.mesageView).setVisibility(View.GONE);
            infoShow = false;
            finish();
        } else if(msgShow) {
            findViewById(R.id.mesageView).setVisibility(View.GONE);
            msgShow=false;
            if(msgCloseAfter) {
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The fullscreen flag and the transparent window background are applied before
        // super.onCreate and setContentView, so the window is configured before any content is
        // laid out.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.supp_activity);
        mListView = findViewById(R.id.idSuppListView);

        // A missing extra is mapped to an empty string because switching on a null String throws
        // NullPointerException. The empty string then falls through to default and finishes.
        String select = getIntent().getStringExtra("SELECT");
        switch(select==null ? "" : select) {
            case "top10":
                getTop10();
                break;
            case "showmessage":
                // PARAM must hold a decimal message id, because Integer.parseInt throws on any
                // other text. closeAfter is true because in this mode the message is the only
                // content, so dismissing it should end the activity.
                String showmsgString = getIntent().getStringExtra("PARAM");
                if(showmsgString!=null && !TextUtils.isEmpty(showmsgString)) {
                    showMessage(Integer.parseInt(showmsgString), true);
                }
                break;
            case "info":
                String infoString = getIntent().getStringExtra("PARAM");
                // PARAM becomes the heading and PARAM2 the HTML body. Either may be null, in which
                // case string concatenation inserts the text "null".
                String infoString2 = getIntent().getStringExtra("PARAM2");
                showInfo(infoString, infoString2);
                break;
            case "reminds":
                showReminds();
                break;
            case "messages":
                getMessages();
                break;
            case "bookmarks":
                getBookmarks();
                break;
            case "search":
                searchInput();
                break;
            default:
                 // Any unknown mode closes immediately, so the transparent activity never lingers
                 // empty.
                 finish();
        }
    }

    /**
     * Loads the top-10 list. HTTP errors are only logged to Crashlytics, a null body is ignored,
     * and a reply with success false shows its ErrorMsg or a fixed fallback text as a toast.
     * Network failures reach the empty onFailure and leave the screen blank.
     */
    private void getTop10() {
        MyHelper.mRetrofitInterface(Main.APIURL).getTop10()
            .enqueue(new Callback<Top10>() {
            @Override
            public void onResponse(Call<Top10> call, Response<Top10> response) {
                if (!response.isSuccessful()) {
                    FirebaseCrashlytics.getInstance().log("getTop10 Error!");
                    return;
                }
                if(response.body()==null) {
                    return;
                }
                Top10 items = response.body();
                if(!items.success) {
                    String errorMsg = (!TextUtils.isEmpty(items.ErrorMsg) ? items.ErrorMsg : "TOP10 UNKNOWN ERROR!");
                    Main.showToast(errorMsg);
                } else {

                    // An empty list shows a toast and installs no adapter, so the title and the
                    // list stay unset.
                    if(items.items.size()<1) {
                        Main.showToast(getString(R.string.empty_list));
                    } else {
                        Top10Adapter top10Adapter = new Top10Adapter(getApplicationContext(), items.items);
                        ((TextView) findViewById(R.id.idSuppTitleView)).setText(getString(R.string.top10Button));
                        mListView.setAdapter(top10Adapter);
                        mListView.setOnItemClickListener((parent, view, position, id) -> {
                            // listpos and genre_id are written into Main's static selection before
                            // the broadcast, so whichever receiver handles "playRT" reads the
                            // chosen programme from those fields.
                            Main.prog_selected=items.items.get(position).listpos;
                            Main.cat_selected=Main.getCatPosByCatId(items.items.get(position).genre_id);
                            Intent broadSearch = new Intent("playRT");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadSearch);
                            finish();
                        });
                        // Adds wrap-around navigation for remote controls. With 10 rows, DPAD_UP
                        // on row 0 selects row 9, and DPAD_DOWN on row 9 selects row 0. Both are
                        // acted on at key-down and consumed, so the list's own movement doesn't
                        // also run.
                        mListView.setOnKeyListener((v, keyCode, event) -> {
                            if(event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_DPAD_UP &&
                                mListView.getSelectedItemPosition()==0 ) {
                                mListView.setSelection(mListView.getCount()-1);
                                return true;
                            } else if(event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_DPAD_DOWN &&
                                mListView.getSelectedItemPosition()==mListView.getCount()-1 ) {
                                mListView.setSelection(0);
                                return true;
                            } else if(event.getAction()==KeyEvent.ACTION_UP && keyCode== KeyEvent.KEYCODE_F4) {
                                SuppActivity.this.onBackPressed();
                                return true;
                            }
                            return false;
                        });
                    }
                }
            }
            @Override
            public void onFailure(Call<Top10> call, Throwable t) {}
            });
    }

    /**
     * Loads bookmarks, passing true to the API call, and follows the same error handling as
     * getTop10.
     */
    private void getBookmarks() {
        MyHelper.mRetrofitInterface(Main.APIURL).getBookmarks(true)
            .enqueue(new Callback<Bookmarks>() {
            @Override
            public void onResponse(Call<Bookmarks> call, Response<Bookmarks> response) {
                if (!response.isSuccessful()) {
                    FirebaseCrashlytics.getInstance().log("getBookmarks Error!");
                    return;
                }
                if(response.body()==null) {
                    return;
                }
                Bookmarks items = response.body();
                if(!items.success) {
                    String errorMsg = (!TextUtils.isEmpty(items.ErrorMsg) ? items.ErrorMsg : "BOOKMARKS UNKNOWN ERROR!");
                    Main.showToast(errorMsg);
                } else {
                    ((TextView) findViewById(R.id.idSuppTitleView)).setText(R.string.bookmarksButton);
                    // An empty bookmark list is recognised by its first entry having ch_id below
                    // 1, not by the list size, so the server is expected to return at least one
                    // entry.
                    if(items.items.get(0).ch_id<1) {
                        Main.showToast(getString(R.string.empty_list));
                    } else {
                        BookmarksAdapter bookmarksAdapter = new BookmarksAdapter(getApplicationContext(), items.items);
                        mListView.setAdapter(bookmarksAdapter);
                        mListView.setOnItemClickListener((parent, view, position, id) -> {
                            Main.cat_selected = Main.getCatPosByCatId(items.items.get(position).genre_id);
                            Main.prog_selected = items.items.get(position).listpos;
                            // Bookmarks start playback through "playTS" with the entry's ts as a
                            // decimal string in the "ts" extra, instead of the "playRT" broadcast
                            // used for top-10 and reminder picks.
                            Intent broadSearch = new Intent("playTS");
                            broadSearch.putExtra("ts", String.valueOf(items.items.get(position).ts));
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadSearch);
                            finish();
                        });
                    }
                }
            }
            @Override
            public void onFailure(Call<Bookmarks> call, Throwable t) {}
        });
    }

    /**
     * Shows the search panel: the message view as a backdrop, a text input that takes focus, and
     * three preset buttons. Every path that starts a search hides all three views first, so the
     * results list is what remains visible.
     */
    private void searchInput() {
        TextView msgView=findViewById(R.id.mesageView);
        msgView.setVisibility(View.VISIBLE);
        EditText inputView=findViewById(R.id.srcInputView);
        inputView.setVisibility(View.VISIBLE);
        inputView.requestFocus();
        View btnsView=findViewById(R.id.src_buttons);
        Button movies=findViewById(R.id.b_movies);
        Button sers=findViewById(R.id.b_ser);
        Button news=findViewById(R.id.b_news);
        btnsView.setVisibility(View.VISIBLE);
        movies.setOnClickListener(view-> {
            btnsView.setVisibility(View.GONE);
            inputView.setVisibility(View.GONE);
            msgView.setVisibility(View.GONE);
            // Each preset button runs searchProgs with a fixed query string instead of the typed
            // text.
            searchProgs("х ф");
        });
        sers.setOnClickListener(view-> {
            btnsView.setVisibility(View.GONE);
            inputView.setVisibility(View.GONE);
            msgView.setVisibility(View.GONE);
            searchProgs("т с");
        });
        news.setOnClickListener(view-> {
            btnsView.setVisibility(View.GONE);
            inputView.setVisibility(View.GONE);
            msgView.setVisibility(View.GONE);
            searchProgs("новости");
        });
        inputView.setOnKeyListener((view, keyCode, event) -> {
            if(event.getAction()==KeyEvent.ACTION_DOWN) {
                // ENTER is consumed at key-down and acted on only at key-up, so a single press
                // starts exactly one search.
                if(keyCode==KeyEvent.KEYCODE_ENTER) {
                    return true;
                } else if(keyCode==KeyEvent.KEYCODE_MENU) {
                    InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(inputView.getWindowToken(),0);
                    movies.requestFocus();
                    return true;
                }
            } else if(event.getAction()==KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // The typed text is read before the input is hidden and passed to searchProgs
                    // unchanged, even if it is empty.
                    String iString= inputView.getText().toString();
                    btnsView.setVisibility(View.GONE);
                    inputView.setVisibility(View.GONE);
                    msgView.setVisibility(View.GONE);
                    InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(inputView.getWindowToken(),0);

                    searchProgs(iString);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                    return true;
                }
            }
            return false;
        });

    }

    /**
     * Runs a server search for title and lists the results. The click action depends on each
     * result's available flag and its action string.
     */
    private void searchProgs(String title) {
        MyHelper.mRetrofitInterface(Main.APIURL).searchProgs(title)
            .enqueue(new Callback<Search>() {
            @Override
            public void onResponse(Call<Search> call, Response<Search> response) {
                if (!response.isSuccessful()) {
                    FirebaseCrashlytics.getInstance().log("searchProgs Error!");
                    return;
                }
                if(response.body()==null) {
                    return;
                }
                Search items = response.body();
                if(!items.success) {
                    String errorMsg = (!TextUtils.isEmpty(items.ErrorMsg) ? items.ErrorMsg : "BOOKMARKS UNKNOWN ERROR!");
                    Main.showToast(errorMsg);
                } else {
                    ((TextView) findViewById(R.id.idSuppTitleView)).setText(R.string.searchButton);
                    // As with bookmarks, a first result with ch_id below 1 means no matches.
                    if(items.items.get(0).ch_id<1) {
                        Main.showToast(getString(R.string.empty_list));
                    } else {
                        searchAdapter = new SearchAdapter(getApplicationContext(), items.items);
                        mListView.setAdapter(searchAdapter);
                        mListView.setOnItemClickListener((parent, view, position, id) -> {
                            // The selection globals are written before the action is checked, so
                            // they change even when the result is unavailable or its action
                            // matches none of the three handled values.
                            Main.cat_selected = Main.getCatPosByCatId(items.items.get(position).genre_id);
                            Main.prog_selected = items.items.get(position).listpos;
                            if(!items.items.get(position).available) {
                                Main.showToast(getString(R.string.not_avail));
                            } else if(items.items.get(position).action.equals("timeshift")) {
                                Intent broadSearch = new Intent("playTS");
                                broadSearch.putExtra("ts", String.valueOf(items.items.get(position).ts));
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadSearch);
                                finish();
                            } else if(items.items.get(position).action.equals("live")) {
                                Intent broadSearch = new Intent("playRT");
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadSearch);
                                finish();
                            } else if(items.items.get(position).action.equals("reminder")) {
                                toggleRemind(position, items.items.get(position));
                            }
                        });
                    }
                }
            }
            @Override
            public void onFailure(Call<Search> call, Throwable t) {}
        });
    }

    /**
     * Toggles a server-side reminder for one search result and mirrors the change locally. The
     * server reply only says whether the call worked, so the local copy decides between add and
     * remove by whether Main.remindsData already holds the same ch_id and ts.
     */
    public void toggleRemind(final int position, SearchData sReceived)  {

        // The needed fields are copied into locals so the callback reads stable values captured at
        // click time.
        int ch_id=sReceived.ch_id;
        int ts=sReceived.ts;
        int ts_end=sReceived.ts_end;
        String ptitle=sReceived.ptitle;
        String plogo=sReceived.plogo;
        String datestamp=sReceived.datestamp;

        // Entries with ch_id below 1 are placeholders, such as the empty-list marker, and never
        // reach the server.
        if(ch_id<1) {
            return;
        }

        MyHelper.mRetrofitInterface(Main.APIURL).toggleRemind(ch_id, ts)
            .enqueue(new Callback<SimpleReply>() {
            @Override
            public void onResponse(Call<SimpleReply> call, Response<SimpleReply> response) {
                if (!response.isSuccessful()) {
                    FirebaseCrashlytics.getInstance().log("Supp.toggleRemind Error!");
                    return;
                }
                if(response.body()==null) {
                    return;
                }

                SimpleReply items = response.body();

                if(items.success) {
                    boolean found=false;
                    // The index is declared outside the loop so it still points at the match after
                    // break. Without a match it ends at size() and is not used.
                    int a=0;
                    for(a=0; a<Main.remindsData.size(); a++ ) {
                        if(Main.remindsData.get(a).ch_id==ch_id && Main.remindsData.get(a).ts==ts) {
                            found=true;
                            break;
                        }
                    }
                    if(found) {
                        Main.remindsData.remove(a);

                        // Clears the reminder mark on the clicked search row so the list reflects
                        // the removal without reloading.
                        searchAdapter.setRemind(position, false);

                        ProgsListAdapter progsListAdapter=Main.getProgsAdapter();
                        if(progsListAdapter!=null) {
                            // The short EPG is flagged for reload only when the removed reminder's
                            // channel is the one currently selected in the programme list adapter.
                            if(ch_id==progsListAdapter.getId(progsListAdapter.getSelectedItem())) {
                                Main.reload_short_epg=true;
                            }
                        }
                    } else {
                        RemindsData pb=new RemindsData();
                        pb.ch_id=ch_id;
                        pb.ts=ts;
                        pb.plogo=plogo;
                        pb.ts_end=ts_end;
                        pb.ptitle=ptitle;
                        pb.datestamp=datestamp;
                        Main.remindsData.add(pb);
                        // The new entry is appended and then Main.sortReminds is called, so the
                        // list's order is kept by that method rather than by where the entry is
                        // inserted.
                        Main.sortReminds();
                        searchAdapter.setRemind(position, true);
                    }
                    // Both the add and the remove branch refresh only the EPG row at
                    // Main.epg_selected, so that row can redraw its reminder state.
                    if(Main.getEpgAdapter()!=null) {
                        Main.getEpgAdapter().notifyItemChanged(Main.epg_selected);
                    }
                } else {
                    String errorMsg = items.ErrorMsg;
                    if(errorMsg==null || errorMsg.isEmpty()) {
                        errorMsg="REMINDTOGGLE ERROR!";
                    }
                    Main.showToast(errorMsg);
                }
            }
            @Override
            public void onFailure(Call<SimpleReply> call, Throwable t) {}
            });
    }

    /**
     * The varargs parameter makes the message id optional. With no argument selMessage is 0, which
     * opens nothing. A positive id is opened right after the list loads.
     */
    private void getMessages(int... selectedMessage) {
        int selMessage = (selectedMessage.length>0 ? selectedMessage[0] : 0);
        MyHelper.mRetrofitInterface(Main.APIURL).getMessages()
            .enqueue(new Callback<Messages>() {
            @Override
            public void onResponse(Call<Messages> call, Response<Messages> response) {
                if (!response.isSuccessful()) {
                    FirebaseCrashlytics.getInstance().log("getMessages Error!");
                    return;
                }
                if(response.body()==null) {
                    return;
                }
                Messages items = response.body();
                if(!items.success) {
                    String errorMsg = (!TextUtils.isEmpty(items.ErrorMsg) ? items.ErrorMsg : "MESSAGESS UNKNOWN ERROR!");
                    Main.showToast(errorMsg);
                } else {
                    ((TextView) findViewById(R.id.idSuppTitleView)).setText((getString(R.string.msgButton)));
                    if(items.items.size()<1) {
                        Main.showToast(getString(R.string.empty_list));
                    } else {
                        MessagesAdapter messagesAdapter = new MessagesAdapter(getApplicationContext(), items.items);
                        mListView.setAdapter(messagesAdapter);
                        mListView.setOnItemClickListener((parent, view, position, id) -> {
                            // Clicks map the row position to a message id through the adapter.
                            // closeAfter is false, so dismissing the message returns to this list.
                            showMessage(messagesAdapter.getMid(position), false);
                        });
                        if(selMessage>0) {
                            showMessage(selMessage, false);
                        }
                    }
                }
            }
            @Override
            public void onFailure(Call<Messages> call, Throwable t) {}
        });
    }

    /**
     * Fetches one message by id and shows it over the list. closeAfter is stored in msgCloseAfter
     * before the request, so back handling follows the latest call even while the reply is
     * pending.
     */
    private void showMessage(int mid, boolean closeAfter) {
        msgCloseAfter=closeAfter;
        final int msgId=mid;
        MyHelper.mRetrofitInterface(Main.APIURL).getMessage(mid)
            .enqueue(new Callback<net.brinotec.wp_iptv.gsonClasses.Message>() {
            @Override
            public void onResponse(Call<net.brinotec.wp_iptv.gsonClasses.Message> call, final Response<net.brinotec.wp_iptv.gsonClasses.Message> response) {
                if (!response.isSuccessful()) {
                    FirebaseCrashlytics.getInstance().log("showMessage Error!");
                    return;
                }
                if(response.body()==null) {
                    return;
                }
                net.brinotec.wp_iptv.gsonClasses.Message items = response.body();
                if(!items.success) {
                    String errorMsg = (!TextUtils.isEmpty(items.ErrorMsg) ? items.ErrorMsg : "SHOWMESSAGE UNKNOWN ERROR!");
                    Main.showToast(errorMsg);
                } else {
                    final TextView msgView=findViewById(R.id.mesageView);
                    // A ScrollingMovementMethod lets the scrollBy calls below move the text inside
                    // the TextView.
                    msgView.setMovementMethod(new ScrollingMovementMethod());
                    // The subject becomes an h1 heading above the HTML body.
                    String htmlText="<p><h1>"+items.message.subject+"</h1></p></br><br>"+items.message.body;
                    // The two-argument fromHtml exists from API 24 (N). Older devices use the
                    // single-argument form.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        msgView.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        msgView.setText(Html.fromHtml(htmlText));
                    }
                    msgView.setVisibility(View.VISIBLE);
                    msgView.requestFocus();

                    // The same view is reused for every message, so the scroll is reset to the top
                    // of the new text.
                    msgView.scrollTo(0, 0);

                    msgShow=true;

                    // Every key event is consumed, including key-downs, while acting only on
                    // key-ups. UP and DOWN scroll by 30 pixels, and LEFT and RIGHT step through
                    // items.items, the ordered list of message ids in the reply.
                    msgView.setOnKeyListener((view, keyCode, event) -> {
                        if(event.getAction()==KeyEvent.ACTION_UP) {
                            int newPos=-1;
                            // position is the index of the current id. With ids [7, 4, 2] and
                            // msgId 4, position is 1, LEFT opens 7 and RIGHT opens 2. At id 2,
                            // RIGHT gives newPos 3, which exceeds the last index, so nothing
                            // happens. If msgId is not in the list, position is -1, LEFT does
                            // nothing and RIGHT opens the first id.
                            int position = items.items.indexOf(msgId);
                            switch(keyCode) {
                                case KeyEvent.KEYCODE_DPAD_UP:
                                    msgView.scrollBy(0,-30);
                                    break;
                                case KeyEvent.KEYCODE_DPAD_DOWN:
                                    msgView.scrollBy(0,30);
                                    break;
                                case KeyEvent.KEYCODE_DPAD_LEFT:
                                    newPos=position-1;
                                    if(newPos>=0) {
                                        // The neighbour is loaded through showMessage again with
                                        // the same closeAfter, so its reply replaces the text and
                                        // this key listener.
                                        showMessage(items.items.get(newPos), closeAfter);
                                    }
                                    break;
                                case KeyEvent.KEYCODE_DPAD_RIGHT:
                                    newPos=position+1;
                                    if(newPos<=items.items.size()-1) {
                                        showMessage(items.items.get(newPos), closeAfter);
                                    }
                                    break;
                                case KeyEvent.KEYCODE_BACK:
                                case KeyEvent.KEYCODE_ESCAPE: {
                                    // BACK or ESCAPE hides the message and clears msgShow, and it
                                    // finishes only when the message was opened in close-after
                                    // mode.
                                    msgView.setVisibility(View.GONE);
                                    msgShow = false;
                                    if(closeAfter) {
                                        finish();
                                    }
                                }
                                break;
                            }
                        }
                        return true;
                    });
                }
            }

            @Override
            public void onFailure(Call<net.brinotec.wp_iptv.gsonClasses.Message> call, Throwable t) {}
        });
    }

    /**
     * Shows caller-supplied title and body text with the same HTML rendering as showMessage, but
     * without a server call. It also hides the title bar, since info mode shows no list.
     */
    private void showInfo(String title, String body) {
        final TextView msgView=findViewById(R.id.mesageView);

        msgView.setMovementMethod(new ScrollingMovementMethod());
        String htmlText="<p><h1>"+title+"</h1></p></br><br>"+body;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            msgView.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT));
        } else {
            msgView.setText(Html.fromHtml(htmlText));
        }
        msgView.setVisibility(View.VISIBLE);
        msgView.requestFocus();

        msgView.scrollTo(0, 0);
        infoShow=true;
        ((TextView)findViewById(R.id.idSuppTitleView)).setVisibility(View.GONE);
        // As in showMessage, every key event is consumed while acting only on key-ups. UP and DOWN
        // scroll by 30 pixels.
        msgView.setOnKeyListener((view, keyCode, event) -> {
            if(event.getAction()==KeyEvent.ACTION_UP) {
                switch(keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        msgView.scrollBy(0,-30);
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        msgView.scrollBy(0,30);
                        break;
                    // these keys close the info view and the activity
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ESCAPE:
                    case KeyEvent.KEYCODE_F1:
                    case KeyEvent.KEYCODE_INFO:
                    case KeyEvent.KEYCODE_PROG_RED:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DEL: {
                        msgView.setVisibility(View.GONE);
                        infoShow = false;
                        finish();
                    }
                    break;

                }
            }
            return true;
        });
    }

    /**
     * Lists Main.remindsData directly, without a server request. An empty list still gets its
     * adapter after the toast, so the title is shown above an empty list.
     */
    public void showReminds() {
        ((TextView)findViewById(R.id.idSuppTitleView)).setText(getString(R.string.remindsButton));
        if(Main.remindsData.size()<1) {
            Main.showToast(getString(R.string.empty_list));
        }
        RemindsAdapter remindsAdapter = new RemindsAdapter(getApplicationContext(), Main.remindsData);
        mListView.setAdapter(remindsAdapter);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            int chId=Main.remindsData.get(position).ch_id;
            // The programme is looked up by channel id in category 0 first, then category 1. If
            // neither finds it, a blank JProgs gives the default listpos.
            int catId=0;
            JProgs progObj=Main.getProgObj(catId, chId);
            if(progObj==null) {
                catId=1;
                chId=Main.remindsData.get(position).ch_id;
                progObj=Main.getProgObj(catId, chId);
                if(progObj==null) {
                    progObj=new JProgs();
                }
            }
            // listpos comes from the matched programme object, not from the reminder itself.
            int selprog=progObj.listpos;

            // cat_selected is derived from whichever category matched, or from 1 when neither did.
            Main.cat_selected = Main.getCatPosByCatId(catId);
            Main.prog_selected = selprog;

            Intent broadSearch = new Intent("playRT");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadSearch);
            finish();
        });

        // A long press deletes the reminder. It first points Main's selection at the reminder's
        // listpos and genre_id, then returns true so the normal click, which would start playback,
        // does not also fire.
        mListView.setOnItemLongClickListener((parent, view, position, id) -> {
            Main.prog_selected = Main.remindsData.get(position).listpos;
            Main.cat_selected = Main.getCatPosByCatId(Main.remindsData.get(position).genre_id);

            delRemind(Main.remindsData.get(position).ch_id, Main.remindsData.get(position).ts, position, remindsAdapter);
            // reloadReminds is set as soon as the request is queued, before the server has
            // answered.
            Main.reloadReminds=true;
           return true;
        });
    }

    /**
     * Deletes a reminder through the same toggle endpoint used to add one. It relies on the
     * reminder existing on the server, so toggling removes it. atPosition is the row index
     * captured at long-press time.
     */
    public void delRemind(int ch_id, int ts, int atPosition, RemindsAdapter remindsAdapter)  {
        if(ch_id<1) {return;}
        MyHelper.mRetrofitInterface(Main.APIURL).toggleRemind(ch_id, ts)
            .enqueue(new Callback<SimpleReply>() {
            @Override
            public void onResponse(Call<SimpleReply> call, Response<SimpleReply> response) {
                if (!response.isSuccessful()) {
                    FirebaseCrashlytics.getInstance().log("delRemind Error!");
                    return;
                }
                if(response.body()==null) {
                    return;
                }

                SimpleReply items = response.body();

                if(items.success) {
                    // The row leaves the list only after the server reports success. A failed
                    // toggle shows a toast and leaves the list unchanged.
                    remindsAdapter.removeItem(atPosition);

                    if(Main.getEpgAdapter()!=null) {
                        Main.getEpgAdapter().notifyItemChanged(Main.epg_selected);
                    }
                    // Unlike toggleRemind, the short EPG is flagged for reload regardless of which
                    // channel is selected.
                    Main.reload_short_epg=true;
                } else {
                    String errorMsg = items.ErrorMsg;
                    if(errorMsg==null || errorMsg.isEmpty()) {
                        errorMsg="DEL_REMIND ERROR!";
                    }
                    Main.showToast(errorMsg);
                }
            }
            @Override
            public void onFailure(Call<SimpleReply> call, Throwable t) {}
        });
    }
}
