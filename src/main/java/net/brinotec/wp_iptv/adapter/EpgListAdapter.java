/*
 * Backs a vertical programme-guide list whose single selected row is driven by D-pad keys, touch
 * gestures and focus. Key and gesture handlers go through tryMoveSelection or setSelectedItem,
 * which redraw the affected rows, scroll to the selection and write the selected programme's time
 * into Main.epg_time and the on-screen date label. Confirm keys, long presses and left swipes are
 * passed to the OnKeyPressed listener as key codes. Single taps are passed to OnItemClicked. The
 * adapter must be attached to its RecyclerView before rows are created, because row height is
 * derived from that view's height.
 */
package net.brinotec.wp_iptv.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.brinotec.wp_iptv.ExoPlayerActivity;
import net.brinotec.wp_iptv.Main;
import net.brinotec.wp_iptv.R;
import net.brinotec.wp_iptv.model.Epg;

public class EpgListAdapter extends RecyclerView.Adapter<EpgListAdapter.EpgViewHolder> {
    private final List<Epg> verticalList;
    private final Context mContext;
    private OnKeyPressed onKeyPress;
    private OnItemClicked onClick;
    /**
     * Row index drawn with the highlight; setSelectedItem keeps it inside 0..size-1.
     */
    private int mSelectedItem = 0; // Initialize selection to the first item
    private RecyclerView.LayoutManager lm;
    private Locale locale;
    /**
     * Placeholder calendar whose methods do nothing; onAttachedToRecyclerView replaces it with a
     * locale calendar before it formats the date label.
     */
    private Calendar cal = new Calendar() {
        @Override
        public int getMinimum(int field) {
            return 0;
        }

        @Override
        public int getMaximum(int field) {
            return 0;
        }

        @Override
        public int getGreatestMinimum(int field) {
            return 0;
        }

        @Override
        public int getLeastMaximum(int field) {
            return 0;
        }

        @Override
        public void add(int field, int amount) {

        }

        @Override
        public void roll(int field, boolean up) {

        }

        @Override
        protected void computeFields() {

        }

        @Override
        protected void computeTime() {

        }
    };
    private int rowHeight = 20;
    /**
     * Initial text size; onCreateViewHolder recomputes it from rowHeight before each holder is
     * built.
     */
    private int textHeight = (int)(20/ Main.FONTSCALEDIVIDE);
    private RecyclerView mRecyclerView;
    /**
     * Highlight colour for the selected row; the focus listener switches it to transparent while
     * the list is unfocused.
     */
    private int selected_color =R.color.selecdedItem;

    class EpgViewHolder extends RecyclerView.ViewHolder {
        TextView txtview1;
        TextView txtview2;
        ImageView imageView;

        /**
         * Reads textHeight as it stands at construction, so onCreateViewHolder must set textHeight
         * before creating the holder. The time text is drawn 1.3 times larger than the title text.
         */
        EpgViewHolder(View v) {
            super(v);
            imageView =v.findViewById(R.id.idListReminderImage);
            txtview1 = v.findViewById(R.id.idListTime);
            txtview1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(textHeight*1.3));
            txtview2 = v.findViewById(R.id.idListTitle);
            txtview2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(textHeight/1.3));
        }
    }

    public EpgListAdapter(List<Epg> verticalList,  Context ctx ) {
        this.verticalList = verticalList;
        mContext = ctx;
    }



    public void setOnKeyPress(OnKeyPressed onKey) {
        onKeyPress = onKey;
    }

    // Allows the RecyclerView to detect key events
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The RecyclerView, its layout manager and the locale calendar are captured here, so row
        // creation and selection changes depend on this attach having happened.
        mRecyclerView = recyclerView;
        lm = mRecyclerView.getLayoutManager();
        locale= Locale.getDefault();
        cal=Calendar.getInstance( locale );

        // Focus changes only swap the highlight colour; notifyDataSetChanged then rebinds every
        // row so the selected row shows or hides its highlight.
        mRecyclerView.setOnFocusChangeListener(( v, hasFocus) -> {
            if (hasFocus) {
                selected_color=R.color.selecdedItem;
            } else {
                selected_color=R.color.transparent;
            }
            notifyDataSetChanged();
        });
        recyclerView.setOnKeyListener((v, keyCode, event) -> {
            // D-pad up/down moves the selection on key down; other keys are reported on key up
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (isConfirmButton(event)) {
                    // Handling long press
                    if ((event.getFlags() & KeyEvent.FLAG_LONG_PRESS) == KeyEvent.FLAG_LONG_PRESS) {
                        Main.longPress = true;
                    } else {
                        event.startTracking();
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Odd repeat counts are consumed without moving, so a held key moves one row
                    // on repeats 0, 2, 4 and so on, at half the repeat rate.
                    if (event.getRepeatCount()%2!=0)return true;
                    return tryMoveSelection(1);
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (event.getRepeatCount()%2!=0)return true;
                    return tryMoveSelection(-1);
                }

            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                // Up events whose flags value is negative are consumed without reaching the
                // listener.
                if (event.getFlags() < 0) return true;
                if (isConfirmButton(event)) {
                    long dt = event.getEventTime() - event.getDownTime();
                    // A confirm press counts as long if it was held more than 1000 ms, or if a
                    // down event already carried FLAG_LONG_PRESS. The flag is cleared here so the
                    // next press starts short.
                    if (dt > 1000 || Main.longPress) {
                        Main.longPress = false;
                        // 9999 signals a long press to the listener
                        if (Main.getEpgAdapter() != null && onKeyPress != null)
                            onKeyPress.onEpgKeyPress( 9999);
                    } else if (Main.getEpgAdapter() != null && onKeyPress != null) {
                        onKeyPress.onEpgKeyPress( KeyEvent.KEYCODE_DPAD_CENTER);
                    }
                } else {
                    if (Main.getEpgAdapter() != null && onKeyPress != null) {
                        onKeyPress.onEpgKeyPress( keyCode);
                    }
                }
                return true;
            }
            // Other key-down events are left unhandled so the system can still process them.
            return false;
        });
    }

    /**
     * Returns false at either end of the list, so the key event is unhandled and focus can leave
     * the list.
     */
    private boolean tryMoveSelection(int direction) {
        int tryItem = getSelectedItem() + direction;

        // If still within valid bounds, move the selection, notify to redraw, and scroll
        if (tryItem >= 0 && tryItem < getItemCount()) {
            int first = Math.min(tryItem, getSelectedItem());
            setSelectedItem(tryItem);
            // Redraws the old and new rows, which are always adjacent. Moving 5 to 4 or 4 to 5
            // both give first = 4 and redraw rows 4 and 5.
            notifyItemRangeChanged(first, 2);
            try {
                // A timestamp of 0 keeps setSelectedItem's fallback to the current time.
                if (Main.epgProgram.getTimestamp(getSelectedItem()) != 0)
                    Main.epg_time = Main.epgProgram.getTimestamp(getSelectedItem());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        return false;
    }

    public Context getContext() {
        return mContext;
    }

    public int getSelectedItem() {
        return mSelectedItem;
    }

    /**
     * Out-of-range indexes are ignored without any redraw. The old row is redrawn before the index
     * changes and the new row after, so both rows update their highlight.
     */
    public void setSelectedItem(int itemId) {
        if (itemId < 0 || itemId > (verticalList.size() - 1))
            return;
        notifyItemChanged(mSelectedItem);
        mSelectedItem=itemId;
        try {
            // Falls back to scrolling the RecyclerView directly if the layout manager call throws.
            lm.scrollToPosition(mSelectedItem);
        } catch (Exception e) {
            mRecyclerView.scrollToPosition(mSelectedItem);
        }
        notifyItemChanged(mSelectedItem);
        // Programme timestamps are in seconds, hence the ×1000 below. A zero timestamp is replaced
        // by Main.nowTs().
        Main.epg_time = Main.epgProgram.getTimestamp(mSelectedItem) != 0 ? Main.epgProgram.getTimestamp(mSelectedItem) : Main.nowTs();
        cal.setTimeInMillis(Main.epg_time * 1000L);
        // Label is day of month, short month name and full weekday, all in the default locale.
        String ts = cal.get(Calendar.DAY_OF_MONTH) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale) + " " + cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale);
        TextView tv = Main.getInstance().findViewById(R.id.epgDateView);
        if (tv != null) tv.setText(ts);
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    @Override
    public EpgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (getContext().getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
            if (ExoPlayerActivity.player != null) {
                rowHeight = (int) ((mRecyclerView.getHeight() / Main.LISTSIZE) / 1.5);
            } else {
                rowHeight = (int) (((double) mRecyclerView.getHeight() / Main.LISTSIZE/2));
            }
        }else
            rowHeight= (int) (((double)mRecyclerView.getHeight() /Main.LISTSIZE ));
        // A list not yet laid out has height 0, so rows fall back to 160 px.
        if (rowHeight == 0) rowHeight = 160;
        textHeight = (int)(rowHeight/ Main.FONTSCALEDIVIDE);
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.epg_list_item, parent, false);
        EpgViewHolder vh = new EpgViewHolder(v);
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Inflating with the parent gives the view LayoutParams, so the computed height can be
        // forced here.
        lp.height = rowHeight;
        return vh;
    }

    @Override
    public void onBindViewHolder(final EpgViewHolder holder, final int position) {
        final boolean selected = (position == getSelectedItem());
        // A new detector is built on every bind so its callbacks refer to this holder. Taps select
        // the row's current layout position, while the click callback receives the position
        // captured at bind time.
        GestureDetector gestureDetector = new GestureDetector(getContext(),new GestureDetector.SimpleOnGestureListener(){
            public void onLongPress(MotionEvent e) {
                setSelectedItem(getRecyclerView().getChildLayoutPosition(holder.itemView));
                if ((Main.getEpgAdapter() != null || ExoPlayerActivity.getEpgAdapter()!= null) && onKeyPress != null)
                    onKeyPress.onEpgKeyPress( 9999);
            }

            public boolean onDoubleTap(MotionEvent e) {
                setSelectedItem(getRecyclerView().getChildLayoutPosition(holder.itemView));
                // double tap fired.
                return true;
            }
            public boolean onSingleTapConfirmed(MotionEvent e) {
                setSelectedItem(getRecyclerView().getChildLayoutPosition(holder.itemView));
                if (onClick != null) {
                    onClick.onEpgItemClick( position);
                }
                return true;
            }
        });
        // Only the selected row gets selected_color; when the list is unfocused that colour is
        // transparent too.
        ColorDrawable bg = new ColorDrawable(getContext().getResources().getColor(selected ? selected_color : R.color.transparent));
        int c = ContextCompat.getColor(getContext(), R.color.colorPrimarySelected);
        holder.itemView.setBackground(bg);
        holder.itemView.setSelected(selected);
        if (verticalList.get( position).getRmdr()) {
            holder.imageView.setImageResource(R.drawable.bell);
        }else{
            holder.imageView.setImageResource(R.drawable.transparent_img);
        }
        holder.txtview1.setText( verticalList.get(position).getTime() );
        // Text colour follows this priority: the row equal to Main.epg_selected uses
        // colorPrimarySelected for both texts, otherwise a timeshift row gets a gold title,
        // otherwise both texts are white.
        if (position == Main.epg_selected ) {
            holder.txtview1.setTextColor(c);
            holder.txtview2.setTextColor(c);
        } else if ( timeshiftEnabled(position)){
            holder.txtview1.setTextColor(Color.WHITE);
            holder.txtview2.setTextColor(ContextCompat.getColor(getContext(), R.color.gold));
        }else {
            holder.txtview1.setTextColor(Color.WHITE);
            holder.txtview2.setTextColor(Color.WHITE);
        }
        holder.txtview2.setText( verticalList.get(position).getTitle() );
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            // Touch-down coordinates for this row, kept between events of one gesture.
            float init_x = 0;
            float init_y = 0;
            float final_x = 0;
            float final_y = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();
                int touch_t = event.getToolType(0);
                // Events from an unknown tool type are consumed without gesture handling.
                if(touch_t==MotionEvent.TOOL_TYPE_UNKNOWN) return true;
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        init_x = event.getX();
                        init_y = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:

                        final_x = event.getX();
                        final_y = event.getY();

                        // A horizontal move of more than 200 px is a swipe. Returning early keeps
                        // the detector from seeing the up event, so a swipe never also registers
                        // as a tap.
                        if (init_x - final_x > 200) {// swipe left
                            if ((Main.getEpgAdapter() != null || ExoPlayerActivity.getEpgAdapter()!= null) && onKeyPress != null)
                                onKeyPress.onEpgKeyPress( KeyEvent.KEYCODE_DPAD_LEFT);
                            return true;
                        } else if (final_x - init_x > 200) {// swipe right
                            return true;
                        }
                    // Up and cancel events without a swipe fall through to here and then reach the
                    // gesture detector.
                    default:
                        break;
                }
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    public boolean timeshiftEnabled(int idx) {

        // Indexes past the end report no timeshift instead of throwing.
        if (verticalList.size() > idx) {
            return verticalList.get(idx).getRtsp();
        } else {
            return false;
        }

    }

    private static boolean isConfirmButton(KeyEvent event) {
        // DPad center, Enter and gamepad A act as confirm buttons
        int keyCode = event.getKeyCode();
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_A;
    }

    @Override
    public int getItemCount() {
        return verticalList.size();
    }



    public interface OnItemClicked {
        void onEpgItemClick(int position);
    }
    public interface OnKeyPressed {
        void onEpgKeyPress(int keyCode);
    }
    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }
}
