/*
 * RecyclerView adapter for the category list that serves remote-control and touch input on the
 * same rows. It tracks one selected index itself: D-pad up and down move and wrap it, confirm
 * presses, other key releases and left swipes go to OnKeyPressed, and taps go to OnItemClicked.
 * Row height and text size come from the list's height at attach time, and view holders created
 * afterwards use them. The highlight turns transparent while the list lacks focus.
 */
package net.brinotec.wp_iptv.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.brinotec.wp_iptv.Main;
import net.brinotec.wp_iptv.R;
import net.brinotec.wp_iptv.model.Cats;

public class CatsListAdapter extends RecyclerView.Adapter<CatsListAdapter.CatsViewHolder>{

    private final Context mContext;
    private final List<Cats> verticalList;
    private int mSelectedItem = 0;
    private OnItemClicked onClick;
    private CatsListAdapter.OnKeyPressed onKeyPress;
    private RecyclerView mRecyclerView;
    /**
     * Row height in px, replaced in onAttachedToRecyclerView; onCreateViewHolder applies it to
     * each inflated row.
     */
    private int rowHeight = 20;

    private int textHeight = (int) (20 / Main.FONTSCALEDIVIDE);
    /**
     * Colour resource for the selected row, swapped to transparent while the list lacks focus.
     */
    private int selected_color = R.color.selecdedItem;

    public CatsListAdapter(List<Cats> verticalList, Context mContext) {
        this.verticalList = verticalList;
        this.mContext = mContext;
    }

    public void setOnClick(OnItemClicked onClick){
        this.onClick=onClick;
    }

    public void setOnKeyPress(CatsListAdapter.OnKeyPressed onKeyPress){
        this.onKeyPress=onKeyPress;
    }

    public interface OnItemClicked { void onCatItemClick(int position); }

    public interface OnKeyPressed { void onCatKeyPress(int keyCode); }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        this.mRecyclerView = recyclerView;

        // Portrait rows are half height. A 600 px list with LISTSIZE 10 gives 60 px rows, or 30 px
        // in portrait. A list not yet laid out has height 0, which gives rowHeight 0.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            rowHeight = (this.mRecyclerView.getHeight() / Main.LISTSIZE) / 2;
        } else {
            rowHeight = this.mRecyclerView.getHeight() / Main.LISTSIZE;
        }

        textHeight = (int) (rowHeight / Main.FONTSCALEDIVIDE);

        // Rebinding every row on a focus change makes the highlight appear or vanish at once.
        recyclerView.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                selected_color = R.color.selecdedItem;
            } else {
                selected_color = R.color.transparent;
            }
            notifyDataSetChanged();
        });

        recyclerView.setOnKeyListener((v, keyCode, event) -> {

            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Confirm keys are consumed on press and acted on at release. A down event
                // carrying FLAG_LONG_PRESS sets Main.longPress; otherwise startTracking lets the
                // framework flag a later repeat as a long press.
                if (isConfirmButton(event)) {
                    if ((event.getFlags() & KeyEvent.FLAG_LONG_PRESS) == KeyEvent.FLAG_LONG_PRESS) {
                        Main.longPress = true;
                    } else {
                        event.startTracking();
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Odd auto-repeat events are consumed without moving, so holding the key steps
                    // only on every second repeat.
                    if (event.getRepeatCount() % 2 != 0) { return true; }
                    return tryMoveSelection(layoutManager, 1);
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (event.getRepeatCount() % 2 != 0) { return true; }
                    return tryMoveSelection(layoutManager, -1);
                }

            } else if (event.getAction() == KeyEvent.ACTION_UP) {

                // Release events whose flags have the top bit set, making the int negative, are
                // consumed with no action.
                if (event.getFlags() < 0) {
                    return true;
                }

                if (isConfirmButton(event)) {
                    // A release within 1000 ms with no long press seen is reported as DPAD_CENTER;
                    // otherwise longPress is cleared and code 9999 is sent. For example, down at 0
                    // ms and up at 1200 ms gives 9999.
                    if (event.getEventTime() - event.getDownTime() <= 1000 && !Main.longPress) {
                        if (Main.getCatsAdapter() == null || onKeyPress == null) return true;
                        onKeyPress.onCatKeyPress(KeyEvent.KEYCODE_DPAD_CENTER);
                    } else {
                        Main.longPress = false;
                        if (Main.getCatsAdapter() == null || onKeyPress == null) return true;
                        onKeyPress.onCatKeyPress(9999);
                    }
                    return true;

                } else {
                    // Every other key release, including D-pad up and down, reaches the listener
                    // with its own key code.
                    if (Main.getCatsAdapter() == null || onKeyPress == null) return true;
                    onKeyPress.onCatKeyPress(keyCode);
                    return true;

                }

            }
            // Presses of keys other than confirm and up/down are not consumed, so default handling
            // still applies.
            return false;
        });
    }

    /**
     * Moves the selection by direction with wrap-around: with 5 items, -1 from 0 gives 4 and +1
     * from 4 gives 0. With 0 items tryItem stays -1, fails the range check, and false is returned.
     * Both the old and new rows are notified so their backgrounds are redrawn.
     */
    private boolean tryMoveSelection( RecyclerView.LayoutManager lm, int direction ) {
        int tryItem = mSelectedItem + direction;
        if(tryItem < 0) { tryItem = getItemCount()-1; }
        if (tryItem > getItemCount() - 1) {tryItem = 0;}

        if (tryItem >= 0 && tryItem < getItemCount()) {
            notifyItemChanged(mSelectedItem);
            notifyItemChanged(tryItem);
            mSelectedItem = tryItem;
            try { lm.scrollToPosition(tryItem); } catch (Exception e) { }
            return true;
        }
        return false;
    }

    public Context getContext() {
        return mContext;
    }

    public int getSelectedItem() { return mSelectedItem; }

    /**
     * Needs onAttachedToRecyclerView to have run, since mRecyclerView is set there. It redraws no
     * rows itself; the touch handler notifies the old and new positions around the call.
     */
    public void setSelectedItem(int position) {
        this.mSelectedItem = position; mRecyclerView.scrollToPosition(position);
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    class CatsViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView txtview;
        CatsViewHolder(View view) {
            super(view);

            imageView = view.findViewById(R.id.idListImage);

            txtview = view.findViewById(R.id.idListText);
            // The size is in raw px, taken from textHeight as it was when this holder was created.
            txtview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);
        }
    }

    @Override
    public CatsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cats_list_item, parent, false);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Overrides the layout's own height so rows match the size computed on attach.
        params.height = rowHeight;
        return new CatsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CatsViewHolder holder, final int position) {

        boolean isSelected = position == getSelectedItem();

        // Unselected rows get a transparent background, and so does the selected row while the
        // list lacks focus.
        ColorDrawable viewColor = new ColorDrawable(getContext().getResources().getColor(isSelected ? selected_color : R.color.transparent));
        holder.itemView.setBackground(viewColor);
        holder.itemView.setSelected(isSelected);

        holder.imageView.setImageResource(verticalList.get(position).getItemImage());
        holder.txtview.setText(verticalList.get(position).getItemName());

        // Each bind installs a fresh listener, so position here is the one from this binding.
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            float initialX = 0;
            float finalX = 0;
            float initialY = 0;
            float finalY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = event.getX();
                        initialY = event.getY();
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        finalX = event.getX();
                        finalY = event.getY();

                        // A leftward move over 200 px is a swipe sent as DPAD_LEFT, and a
                        // rightward one is ignored. Otherwise, vertical movement under 10 px
                        // counts as a tap. For example, down at x 500 and up at x 250 is a left
                        // swipe.
                        if (initialX - finalX > 200) {
                            if (Main.getCatsAdapter() == null || onKeyPress == null) break;
                            onKeyPress.onCatKeyPress(KeyEvent.KEYCODE_DPAD_LEFT);

                        } else if (finalX - initialX > 200) {
                            // swipe to the right is ignored
                        } else {
                            if (Math.abs(initialY - finalY) < 10) {
                                notifyItemChanged(getSelectedItem());
                                // The selected index comes from the touched view's layout
                                // position, while the click reports the bound position.
                                setSelectedItem(getRecyclerView().getChildLayoutPosition(v));
                                notifyItemChanged(getSelectedItem());
                                if (onClick == null) break;
                                onClick.onCatItemClick(position);
                            }
                        }
                        break;
                }
                return true;
            }
        });

    }

    private static boolean isConfirmButton(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return true;
        }

        return false;
    }

    @Override
    public int getItemCount() {
        return verticalList.size();
    }
}
