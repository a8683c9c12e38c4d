/*
 * Adapter that shows a list of reminders in a ListView, with the date and programme title in each
 * row, drawn in yellow once the reminder's time is not later than Main.nowTs() and in white before
 * that. For each row it looks up the channel in group 0 first and then group 1 through
 * Main.getProgObj, writes which group applied into the item's genre_id, and loads that channel's
 * logo from Main.BASEURL.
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

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.brinotec.wp_iptv.Main;
import net.brinotec.wp_iptv.R;
import net.brinotec.wp_iptv.gsonClasses.JProgs;
import net.brinotec.wp_iptv.gsonClasses.RemindsData;

public class RemindsAdapter extends BaseAdapter {
    private final ArrayList<RemindsData> objects;
    private final LayoutInflater lInflater;

    public RemindsAdapter(Context context, ArrayList<RemindsData> state) {
        // The caller's list is kept by reference, so removeItem also shrinks that list.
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

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids change when items above are removed.
        return position;
    }

    // пункт
    public void removeItem(int position) {
        objects.remove(position);
        notifyDataSetChanged();
    }

    // пункт
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Recycled views are reused; every field is set again below, so no state from an
            // earlier row remains.
            view = lInflater.inflate(R.layout.reminds_list_item, parent, false);
        }
        RemindsData f = getElement(position);
        String time = f.datestamp;
        // A reminder whose ts equals the current time already counts as past.
        int textColor = (f.ts > Main.nowTs()) ? Color.WHITE : Color.YELLOW; // past reminders are shown in yellow
        ((TextView) view.findViewById(R.id.date)).setTextColor(textColor);
        ((TextView) view.findViewById(R.id.date)).setText(time);
        ((TextView) view.findViewById(R.id.label)).setTextColor(textColor);
        ((TextView) view.findViewById(R.id.label)).setText(f.ptitle);

        ImageView logo = view.findViewById(R.id.icon);
        // genre_id is set as a side effect of drawing the row: 0 when group 0 has the channel,
        // otherwise 1, even if neither group has it.
        JProgs prog = Main.getProgObj(0, f.ch_id);
        if (prog != null) {
            f.genre_id = 0;
        } else {
            prog = Main.getProgObj(1, f.ch_id);
            if (prog == null) {
                // An empty JProgs stands in for a missing channel so that prog.logo can be read
                // without a null check.
                prog = new JProgs();
            }
            f.genre_id = 1;
        }
        // load channel logo
        Picasso.get()
                .load(Main.BASEURL + "images/channels/" + prog.logo)
                .resize(80, 60)
                .into(logo);

        return view;
    }

    // элемент по позиции
    private RemindsData getElement(int position) {
        return ((RemindsData) getItem(position));
    }

}
