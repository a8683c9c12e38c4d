/*
 * Adapter for a vertical list of Progs rows that reacts to remote-control keys and touch gestures
 * and reports what happened through two callbacks: OnItemClicked for taps and OnKeyPressed for
 * everything else, which receives key codes or the values 8888 and 9999. One selected row is
 * tracked in mSelectedItem and drawn with a highlight that is made transparent while the
 * RecyclerView lacks focus. Each selection move clears the short EPG text and restarts a 500 ms
 * delayed runnable on a static Handler, so only the last stop in a fast scroll fires it. A
 * separate sorting flow marks rows with toggleItemInMovingList, reinserts them after a target with
 * moveItemsTo, and serializes the new order with getSortIds. Row height and text size are computed
 * in onAttachedToRecyclerView and then read by onCreateViewHolder and the view holder constructor.
 */
package net.brinotec.wp_iptv.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.brinotec.wp_iptv.Main;
import net.brinotec.wp_iptv.R;
import net.brinotec.wp_iptv.model.Progs;

/**
 * "Вертикальное" ресайклер вью
 *
 */

public class ProgsListAdapter extends RecyclerView.Adapter<ProgsListAdapter.ProgsViewHolder> {

    /**
     * The caller's list is kept by reference, so moveItemsTo and removeItem reorder or shrink that
     * same list.
     */
    private final List<Progs> verticalList;
    private final Context mContext;
    /**
     * Index of the highlighted row; setSelectedItem and tryMoveSelection wrap it around at both
     * ends of the list.
     */
    private int mSelectedItem = 0;
    private OnItemClicked onClick;
    private OnKeyPressed onKeyPress;
    private RecyclerView mRecyclerView;
    /**
     * Positions of the rows marked for moving; toggleItemInMovingList keeps them sorted ascending,
     * and moveItemsTo depends on that order when it removes rows from the end.
     */
    private final ArrayList<Integer> movingItems = new ArrayList<>();

    /**
     * Defaults used until onAttachedToRecyclerView recomputes both values from the RecyclerView's
     * height.
     */
    private int rowHeight = 20;
    private int textHeight = (int) (rowHeight/ Main.FONTSCALEDIVIDE);
    /**
     * Holds a color resource id, not a color value; onBindViewHolder resolves it, and the focus
     * listener switches it between the highlight and transparent.
     */
    private int selected_color = R.color.selecdedItem; // цвет фона выделенной строки

    // для отложенного получения EPG
    private final static Handler shortEpgDelayedShow = new Handler();
    /**
     * Posted with a delay after selection changes and cancelled by later moves, swipes and some
     * keys, so the listener gets 8888 only once the selection has settled.
     */
    private final Runnable epgrunnable = new Runnable() {
        public void run() {
            if(Main.getProgsAdapter() != null) {
                onKeyPress.onProgKeyPress(8888);
            }
        }
    };

    /**
     * Cleared by a double tap so that a long press fired afterwards does nothing; onTouch sets it
     * back to true before handing each event to the gesture detector.
     */
    private boolean isLongpressEnabled = true;

    public ProgsListAdapter(List<Progs> d, Context context) {
        verticalList = d;
        mContext = context;
    }

    public void setOnKeyPress(OnKeyPressed listener) {
        onKeyPress = listener;
    }



    /**
     * Declaring an interface to pass back click events
     */
    public interface OnItemClicked {
        void onProgItemClick(int position);
    }

    /**
     * Setting the interface method
     */
    public void setOnClick(OnItemClicked listener) {
        onClick = listener;
    }


    public interface OnKeyPressed {
        void onProgKeyPress(int keyCode);
    }

    /**
     * добавляем/удаляем позицию в списке перемещаемых
     * @param position - позиция на перемещение
     */
    public void toggleItemInMovingList(int position) {
        // indexOf takes an Object, so the int is boxed and matched by value; the remove below then
        // takes the int index pos and removes by index.
        int pos = movingItems.indexOf(position);
        if (pos >= 0) {
            movingItems.remove(pos);
        } else {
            movingItems.add(position);
        }
        // The row is redrawn so its number turns red when marked and white when unmarked.
        notifyItemChanged(position);
        Collections.sort(movingItems);
    }

    /**
     * отменяет пермещение
     */
    public void clearMovingList() {
        movingItems.clear();
        notifyDataSetChanged();
    }

    /**
     * перемешаем выделенные строки в указанную позицию
     * @param position - позиция на перемещение
     */
    public void moveItemsTo(int position) {
        // A marked row cannot serve as the target, so the call does nothing in that case.
        if (movingItems.contains(position)) return;
        // The target object is kept because its index shifts once the marked rows above it are
        // removed.
        Progs targetItem = verticalList.get(position);
        ArrayList<Progs> movedItems = new ArrayList<>();
        // сначала формируем массив перемещаемых
        for (int k = 0; k <= movingItems.size() - 1; k++)
            movedItems.add(verticalList.get(movingItems.get(k) ));
        // затем удаляем из списка с шага 1
        for (int k = movingItems.size() - 1; k >= 0; k--)
            verticalList.remove((int) movingItems.get(k));
        // Example: list A B C D E with marked positions [1, 3] and target 4 (E); B and D are
        // collected, index 3 then index 1 are removed giving A C E, E is found at 2, and inserting
        // D then B at 3 gives A C E B D, so moved rows follow the target in their old order.
        notifyDataSetChanged();
        // теперь надо найнти новый индекс таргета
        int targetIndex = verticalList.indexOf(targetItem);
        // If the target object is no longer found, the insert point falls back to one past the
        // original position.
        position = (targetIndex >= 0) ? targetIndex + 1 : position + 1; // вставляем сразу после таргета
        // затем вставляем в список перемещаемые
        for (int k = movedItems.size() - 1; k >= 0; k--)
            verticalList.add(position, movedItems.get(k));

        notifyDataSetChanged();
        // Flags that the order has changed, then the marks are dropped and the whole list is
        // redrawn.
        Main.sorted = true;
        clearMovingList();
    }

    /**
     * возвращаем список канал/прог через запятую
     * @return String
     */
    public String getSortIds() {
        // Produces the progId values in the current display order, for example "12,5,7".
        List<String> ids = new ArrayList<>();
        for (Progs prog : verticalList)
            ids.add(String.valueOf(prog.progId));
        return TextUtils.join(",", ids);
    }

    /**
     * вызывается при подключении к ресайклервью
     * @param recyclerView RecyclerView ресайклер вью
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Row metrics are computed here from the RecyclerView's height at attach time, using
        // integer division.
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;

        // устанавливаем высоту строки и размер шрифта
        if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            // Portrait mode halves the row height, so Main.LISTSIZE rows fill half the view's
            // height.
            rowHeight = (mRecyclerView.getHeight()/Main.LISTSIZE/2);
        } else {
            rowHeight = (mRecyclerView.getHeight()/Main.LISTSIZE);
        }
        // Text size follows the row height, so both scale together.
        textHeight = (int) (rowHeight/ Main.FONTSCALEDIVIDE);


        // при восстановлении фокуса выбираем нужную строку
        mRecyclerView.setOnFocusChangeListener((v, hasFocus) -> {
            // The full rebind lets every row pick up the new color.
            if (hasFocus) {
                selected_color = R.color.selecdedItem;
            } else {
                selected_color = R.color.transparent;
            }
            notifyDataSetChanged();
        });

        // Key handling for the list: on key down, confirm keys are consumed and tracked for long
        // press, and up and down keys move the selection; on key up, confirm keys and all other
        // keys are reported to onKeyPress.
        mRecyclerView.setOnKeyListener((v, keyCode, e) -> {
            RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                // Confirm keys act only when released; the down event only records a system long
                // press or asks for tracking.
                if (isConfirmButton(e)) {
                    if ((e.getFlags() & KeyEvent.FLAG_LONG_PRESS) == KeyEvent.FLAG_LONG_PRESS) {
                        Main.longPress = true;
                    } else {
                        e.startTracking(); // to check for long press when onKeyUp event occurs
                    }
                    return true;
                } else if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                    // While a key is held, events with an odd repeat count are skipped, so the
                    // selection moves on every second repeat only.
                    if (e.getRepeatCount() % 2 != 0) { // не зацикливаемся і не поспішаем при постоянном нажатии
                        return true;
                    }
                    return tryMoveSelection(layoutManager, 1);
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                    if (e.getRepeatCount() % 2 != 0) { // не зацикливаемся і не поспішаем при постоянном нажатии
                        return true;
                    }
                    return tryMoveSelection(layoutManager, -1);
                }
            } else if (e.getAction() == KeyEvent.ACTION_UP) {
                // Release events with a negative flags value, meaning the top bit is set, are
                // consumed without any action.
                if (e.getFlags() < 0) { // отпускание с отрицательными флагами пропускаем
                    return true;
                }

                if (isConfirmButton(e)) {
                    // проверяем короткое/длинное нажатие хоткея
                    if (e.getEventTime() - e.getDownTime() > 1000 || Main.longPress) { //  если долгое нажатие
                        Main.longPress = false;
                        if (Main.getProgsAdapter() != null && onKeyPress != null) {
                            onKeyPress.onProgKeyPress(9999);
                        }
                    } else {
                        if (Main.getProgsAdapter() != null && onKeyPress != null) {
                            onKeyPress.onProgKeyPress(KeyEvent.KEYCODE_DPAD_CENTER);
                        }
                    }
                } else {
                    // These keys leave the list or change mode, so a pending delayed EPG callback
                    // is cancelled before the key is forwarded.
                    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { // выключим при выходе или смене режима
                        shortEpgDelayedShow.removeCallbacks(epgrunnable);
                    }

                    if (Main.getProgsAdapter() != null && onKeyPress != null) {
                        onKeyPress.onProgKeyPress(keyCode);
                    }
                }
                // Every release is consumed here; only key-down events for keys not handled above
                // return false.
                return true;
            }
            // Key-down events for other keys reach this point and are left for other handlers.
            return false;
        });

    }

    // можно перемещать курсор?
    public boolean tryMoveSelection(RecyclerView.LayoutManager lm, int direction) {
        // Moves by direction and wraps: from 0 with -1 to the last row, from the last row with +1
        // to 0; with an empty list the candidate ends at 0, fails the range check and the method
        // returns false.
        int tryFocusItem = mSelectedItem + direction;
        if (tryFocusItem < 0) {
            tryFocusItem = getItemCount() - 1;
        }
        if (tryFocusItem > getItemCount() -1) {
            tryFocusItem = 0;
        }
        if (tryFocusItem >= 0 && tryFocusItem < getItemCount()) {
            // Both the old and the new row are redrawn so the highlight moves.
            notifyItemChanged(mSelectedItem);
            notifyItemChanged(tryFocusItem);
            mSelectedItem = tryFocusItem;
            // The layout manager scroll is tried first; any exception, including a null layout
            // manager, falls back to scrolling the RecyclerView itself.
            try { // при ошибке скроллим сам RecyclerView
                lm.scrollToPosition(mSelectedItem);
            } catch (Exception e) {
                mRecyclerView.scrollToPosition(mSelectedItem);
            }
            // In sort mode the short EPG is left untouched; otherwise it is cleared, and while
            // Main.visible is set the delayed callback is restarted so it fires 500 ms after the
            // last move.
            if (!Main.sortModeOn) {
                ((TextView) Main.getInstance().findViewById(R.id.shortEPG)).setText(""); // clear shortEPG
                if (Main.visible) {
                    shortEpgDelayedShow.removeCallbacks(epgrunnable);
                    shortEpgDelayedShow.postDelayed(epgrunnable, 500);
                }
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

    public void setSelectedItem(int position) {
        // An empty list leaves the selection unchanged and sends no callback.
        if (verticalList.size() < 1) {
            return;
        }
        // если чет вышли за пределы списка начинаем оттуда откуда нужно
        if (position > verticalList.size() - 1) {
            // Out-of-range positions wrap: with 5 rows, 7 becomes 0 and -1 becomes 4.
            position = 0;
        } else if (position < 0) {
            position = verticalList.size() - 1;
        }
        // The old row is redrawn before the index changes and the new row after it, so the
        // highlight moves from one to the other.
        notifyItemChanged(mSelectedItem);
        mSelectedItem = position;
        mRecyclerView.scrollToPosition(mSelectedItem);
        notifyItemChanged(mSelectedItem);
        // The listener is told about each selection change with 8888, but only while
        // Main.getProgsAdapter() returns non-null.
        if (Main.getProgsAdapter() != null) {
            onKeyPress.onProgKeyPress(8888); // обновим инфо
        }
    }

    // удаляем текущюю позицию
    public void removeItem(int position) {
        // After removal the row above becomes selected, for example removing 3 selects 2; removing
        // row 0 selects the new row 0, and an emptied list keeps its old index because
        // setSelectedItem returns early.
        verticalList.remove(position);
        notifyItemRemoved(position);
        setSelectedItem((position == 0) ? 0 : (position - 1));
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    // id канала/прогр
    public int getId(int position) {
        // Any exception, such as an index outside the list, gives 0.
        try {
            return verticalList.get(position).getItemId();
        } catch (Exception e) {
            return 0;
        }
    }

    // доступность канала/прогр
    public int getAvail(int position) {
        // Any exception, such as an index outside the list, gives 0 rather than a real
        // availability value.
        try {
            return verticalList.get(position).getItemAvail();
        } catch (Exception e) {
            return 0;
        }
    }


    public void click(int position) {
        // The row is selected first, which also sends 8888 to the key listener, and then the click
        // listener is called.
        setSelectedItem(position);
        onClick.onProgItemClick(position);
    }

    /**
     * Создание нашего ресайклер вью
     * @param parent ViewGroup
     * @param viewType int
     * @return ProgsViewHolder
     */
    @NonNull
    @Override
    public ProgsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View v = layoutInflater.inflate(R.layout.progs_list_item, parent, false); // вертикальный LinearLayout
        // Each new row uses the rowHeight computed in onAttachedToRecyclerView.
        v.getLayoutParams().height = rowHeight;

        return new ProgsViewHolder(v);
    }



    /**
     * Заполнение строки
     * @param holder ProgsViewHolder
     * @param position int
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(ProgsViewHolder holder, int position) {
        // Only the selected row uses selected_color, which is transparent while the list is
        // unfocused.
        boolean isSelected = (position == getSelectedItem());
        int bgColor = isSelected ? selected_color : R.color.transparent;

        // Rows marked for moving get a red number; this is drawn separately from the selection
        // highlight.
        boolean isSelectedForMoving = movingItems.contains(position);
        // для событий клика, лонг,двух кликов
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        notifyItemChanged(getSelectedItem()); // notifies the list item as not selected
                        // The position is read from the view's layout position at tap time, not
                        // from the bound position, so it stays right after rows move.
                        setSelectedItem(getRecyclerView().getChildLayoutPosition(holder.itemView));// update currently selected item
                        notifyItemChanged(getSelectedItem()); // notifies the list item new as selected
                        if (onClick != null) {
                            onClick.onProgItemClick(getSelectedItem());
                        }
                        return true;
                    }
                    @Override
                    public boolean onDoubleTap(MotionEvent e) { // double click
                        // Stops a long press from also firing after this double tap.
                        isLongpressEnabled = false;
                        setSelectedItem(getRecyclerView().getChildLayoutPosition(holder.itemView));// update currently selected item
                        notifyItemChanged(getSelectedItem()); // notifies the list item new as selected
                        // When the short EPG is enabled, a double tap only cancels the pending EPG
                        // callback; otherwise it sends DPAD_RIGHT to the listener.
                        if (Main.shortEpgEnabled) { // with short epg only cancel the delayed one
                            shortEpgDelayedShow.removeCallbacks(epgrunnable);
                        } else {
                            if (Main.getProgsAdapter() != null && onKeyPress != null) {
                                // trigger play action
                                onKeyPress.onProgKeyPress(KeyEvent.KEYCODE_DPAD_RIGHT);
                            }
                        }
                        // Set so that the swipe-right check in onTouch ignores the release of this
                        // gesture.
                        Main.dblClick = true;
                        return true;
                    }
                    @Override
                    public void onLongPress(MotionEvent e) { // longpress
                        // Selects the pressed row and sends 9999, the same code as a long confirm
                        // key.
                        if (isLongpressEnabled) {
                            setSelectedItem(getRecyclerView().getChildLayoutPosition(holder.itemView));// update currently selected item
                            notifyItemChanged(getSelectedItem()); // notifies the new selected list item
                            if (Main.getProgsAdapter() != null && onKeyPress != null) {
                                // trigger short view
                                onKeyPress.onProgKeyPress(9999);
                            }
                            Main.longPress = true; // не сработает onKeyEvent чтобы не включить превью в полный экран
                        }
                    }
                });

        // getColor resolves the resource id into an actual color value for the number text.
        int strokeColor = isSelectedForMoving ? getContext().getResources().getColor(R.color.red) : Color.WHITE;
        ColorDrawable bgDrawable = new ColorDrawable(getContext().getResources().getColor(bgColor));
        holder.itemView.setBackground(bgDrawable);
        holder.itemView.setSelected(isSelected);

        // может быть избранное и скрытое одновременно
        if (verticalList.get(position).getItemFav() && verticalList.get(position).getItemPass()) {
            holder.flagsImageView.setImageResource(R.drawable.star_lock);
        } else if (verticalList.get(position).getItemFav()) {
            holder.flagsImageView.setImageResource(R.drawable.star);
        } else if (verticalList.get(position).getItemPass()) {
            holder.flagsImageView.setImageResource(R.drawable.lock);
        } else {
            holder.flagsImageView.setImageResource(R.drawable.transparent_img);
        }

        // The logo is loaded from the item's image value and scaled to 80 by 60 pixels.
        Picasso.get()
                .load(verticalList.get(position).getItemImage())
                .resize(80,60)
                .into(holder.imageView);
        holder.txtview1.setTextColor(strokeColor);
        holder.txtview1.setText(String.valueOf(position + 1)); // канал под номером 0 - это (1) в списке

        // gold - rtsp, red - not available
        // magenta - unknown status, white - otherwise
        if (verticalList.get(position).getItemRtsp()) {
            holder.txtview2.setTextColor(ContextCompat.getColor(getContext(), R.color.gold));
        } else if (verticalList.get(position).available == 0){
            holder.txtview2.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
        } else if (verticalList.get(position).available == -1){
            holder.txtview2.setTextColor(Color.MAGENTA);
        } else {
            holder.txtview2.setTextColor(Color.WHITE);
        }
        holder.txtview2.setText(verticalList.get(position).getItemName());

        // Raw touch handling: a horizontal swipe of more than 200 pixels is handled here, and
        // every other event is passed to the gesture detector.
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {

            // Each bind makes a new listener, so these coordinates belong to that row's touch
            // sequence only.
            float initialX=0;
            float initialY=0;
            float finalX=0;
            float finalY=0;
            // Initialize
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getActionMasked();
                // Events whose first pointer has an unknown tool type are consumed without any
                // action.
                if (event.getToolType(0) == MotionEvent.TOOL_TYPE_UNKNOWN) { // неизвестный источник не обрабатываем
                    return true;
                }
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        initialX=event.getX();
                        initialY=event.getY();
                        // чтобы не запускался плеер если дабл клик, лонг либо свайп слевго на право
                        Main.longPress = false;
                        Main.dblClick = false;
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        finalX = event.getX();
                        finalY = event.getY();
                        // Example: down at x=350 and up at x=100 gives 250, which is more than
                        // 200, so it counts as a left swipe.
                        float DifferenceX = initialX - finalX;
                        // если свайп влево
                        if (DifferenceX > 200) {
                            // turn off shortEPG
                            shortEpgDelayedShow.removeCallbacks(epgrunnable);
                            // trigger action fullbar or short
                            if(Main.getProgsAdapter() != null && onKeyPress != null) {
                                final Handler handler = new Handler();
                                // The key is sent 100 ms later through a new Handler, and the
                                // event is not passed to the gesture detector.
                                handler.postDelayed(() -> onKeyPress.onProgKeyPress(KeyEvent.KEYCODE_DPAD_LEFT), 100);
                            }
                            return true;
                        }
                        DifferenceX = finalX - initialX; // если свайп вправо
                        // A right swipe is ignored if this touch already produced a long press or
                        // a double tap, so returning from those gestures does not send DPAD_RIGHT.
                        if (DifferenceX > 200 && !(Main.longPress) && !(Main.dblClick)) { // да не просто возвращаться назад (dblClick или lonpress)
                            // turn off shortEPG
                            shortEpgDelayedShow.removeCallbacks(epgrunnable);
                            // trigger fullscreen
                            if(Main.getProgsAdapter() != null && onKeyPress != null) {
                                final Handler handler = new Handler();
                                handler.postDelayed(() -> onKeyPress.onProgKeyPress(KeyEvent.KEYCODE_DPAD_RIGHT), 100);
                            }
                            return true;
                        }
                    }
                }
                // Reached by down events and by moves or releases that were not swipes.
                isLongpressEnabled = true;
                // handle item clicks here
                gestureDetector.onTouchEvent(event);
                // Consuming every event keeps the whole touch sequence delivered to this row.
                return true;
            }
        });

    }


    /**
     * These four key codes count as confirm; key handling sends short or long presses of them as
     * DPAD_CENTER or 9999.
     */
    private static boolean isConfirmButton(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_BUTTON_A:
                return true;
            default:
                return false;
        }
    }



    @Override
    public int getItemCount() {
        // Size of the shared list, so removals made through this adapter show up here right away.
        return verticalList.size();
    }


    /**
     * To keep references for efficient re-use and to avoid frequent call to findViewById(...)
     */
    class ProgsViewHolder extends RecyclerView.ViewHolder {
        ImageView flagsImageView;
        ImageView imageView;
        TextView txtview1;
        TextView txtview2;

        ProgsViewHolder(View v) {
            super(v);
            flagsImageView = v.findViewById(R.id.idListFlagsImage);
            imageView = v.findViewById(R.id.idListImage);
            txtview1 = v.findViewById(R.id.idListNum);
            // Sizes are given in pixels: the number uses 1.2 times the text height, and its width
            // is 1.1 times the row height, so a 50 px row gives a 55 px wide number.
            txtview1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (textHeight*1.2)); // в пикселах размер чтобы не маленько
            txtview1.setWidth((int) (rowHeight*1.1)); // ширину номера сделаем ее как строка
            txtview2 = v.findViewById(R.id.idListText);
            txtview2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);
        }
    }

}
