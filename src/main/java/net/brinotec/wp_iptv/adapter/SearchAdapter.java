/*
 * Adapter that shows search results in a ListView, each row with a date, a title colored by
 * availability and action, a bell for results with a reminder, and the channel logo. Rendering a
 * row also writes back into its SearchData: available comes from the group 1 channel entry, and
 * genre_id and listpos come from whichever channel entry is found, group 0 first, so these fields
 * hold values only for rows that have been drawn. setRemind changes one item's reminder flag and
 * redraws the list.
 */
package net.brinotec.wp_iptv.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Objects;

import net.brinotec.wp_iptv.Main;
import net.brinotec.wp_iptv.R;
import net.brinotec.wp_iptv.gsonClasses.JProgs;
import net.brinotec.wp_iptv.gsonClasses.SearchData;

public class SearchAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<SearchData> objects;
    private final LayoutInflater lInflater;

    public SearchAdapter(Context context, ArrayList<SearchData> state) {
        mContext = context;
        objects = state;
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // reminder
    public void setRemind(int position, boolean set) {
        // Changes the item in place and redraws every row, so the bell icon updates at once.
        getElement(position).reminder = set;
        notifyDataSetChanged();
    }

    // пункт
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        // Set inside the try block below; any exception, including the one requireNonNull throws
        // for a missing channel, leaves it false.
        boolean available;
        if (view == null) {
            view = lInflater.inflate(R.layout.search_list_item, parent, false);
        }
        SearchData f = getElement(position);
        try {
            // Availability comes from group 1 only. A missing channel counts as unavailable.
            JProgs jProgs = Objects.requireNonNull(Main.getProgObj(1, f.ch_id));
            available = jProgs.available == 1;
        } catch (Exception e) {
            available = false;
        }
        // Stored on the item so that code reading the item sees the availability shown in the row.
        f.available = available;
        String start = f.datestamp;
        ((TextView) view.findViewById(R.id.date)).setText(start);
        final TextView label = view.findViewById(R.id.label);
        label.setText(f.ptitle);

        // Unavailable wins over the action colors; then timeshift is gold, live is split by age,
        // and anything else is white.
        if (!available) {
            label.setTextColor(ContextCompat.getColor(mContext, R.color.red));
        } else if (f.action.equals("timeshift")) {
            label.setTextColor(ContextCompat.getColor(mContext, R.color.gold));
        } else if (f.action.equals("live")) {
            // A live result is treated as old when ts is at least 60 * 30 = 1800 below
            // Main.nowTs(); for example, with now 10000 a ts of 8200 gets colorPrimary and 8201
            // gets colorPrimarySelected.
            if (f.ts <= Main.nowTs() - (60 * 30)) {
                label.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
            } else {
                label.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimarySelected));
            }
        } else {
            label.setTextColor(Color.WHITE);
        }
        ImageView reminder = view.findViewById(R.id.reminderImageView);
        if (f.reminder) {
            reminder.setImageResource(R.drawable.bell);
        } else {
            reminder.setImageResource(R.drawable.transparent_img);
        }

        ImageView logo = view.findViewById(R.id.icon);
        // genre_id becomes 0 when group 0 has the channel and 1 otherwise, and the empty JProgs
        // fallback keeps prog.logo and prog.listpos readable.
        JProgs prog = Main.getProgObj(0, f.ch_id);
        if (prog != null) {
            f.genre_id = 0;
        } else {
            prog = Main.getProgObj(1, f.ch_id);
            if (prog == null) {
                prog = new JProgs();
            }
            f.genre_id = 1;
        }
        // Copies the channel's list position onto the result, taken from a default JProgs when no
        // channel was found.
        f.listpos = prog.listpos;

        // load channel logo
        Picasso.get()
                .load(Main.BASEURL + "images/channels/" + prog.logo)
                .resize(80, 60)
                .into(logo);

        return view;
    }

    // элемент по позиции
    private SearchData getElement(int position) {
        return ((SearchData) getItem(position));
    }

}
