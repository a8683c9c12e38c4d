/*
 * ListView adapter that draws each bookmark row with its date, title and channel logo. Besides
 * drawing, getView writes two values back into the bookmark: which of Main's two program lists
 * (index 0 or 1) holds its channel, and that channel's listpos. Those fields are therefore only
 * filled once a row has been shown.
 */
package net.brinotec.wp_iptv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import net.brinotec.wp_iptv.Main;
import net.brinotec.wp_iptv.R;
import net.brinotec.wp_iptv.gsonClasses.BookmarksData;
import net.brinotec.wp_iptv.gsonClasses.JProgs;

public class BookmarksAdapter extends BaseAdapter {

    private final LayoutInflater lInflater;
    private final ArrayList<BookmarksData> objects;

    public BookmarksAdapter(Context context, ArrayList<BookmarksData> data) {
        objects = data;
        lInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) { view = lInflater.inflate(R.layout.bookmarks_list_item, parent, false); }

        BookmarksData p = getElement(position);

        Locale myLocale = Locale.getDefault();
        Calendar c = Calendar.getInstance(myLocale);
        // ts holds seconds; multiplying by 1000L gives milliseconds in long arithmetic, so large
        // timestamps don't overflow int.
        c.setTimeInMillis(p.ts * 1000L);

        // Builds day of month, the month's short name in the default locale, then a 24-hour H:mm
        // time, separated by spaces.
        String ndate = c.get(Calendar.DAY_OF_MONTH) + " " + c.getDisplayName(Calendar.MONTH, Calendar.SHORT_FORMAT, myLocale) + " " + new SimpleDateFormat("H:mm", Locale.getDefault()).format(c.getTime());

        ((TextView) view.findViewById(R.id.date)).setText(ndate);
        ((TextView) view.findViewById(R.id.label)).setText(p.ptitle);

        ImageView icon = view.findViewById(R.id.icon);

        // The channel lookup tries list 0 first, then list 1. If neither has it, an empty JProgs
        // supplies the default listpos and logo, while genre_id is still set to 1.
        JProgs cObj = Main.getProgObj(0, p.ch_id);

        if ( cObj != null) {
            p.genre_id = 0;
        } else {
            cObj = Main.getProgObj(1, p.ch_id);
            if (cObj == null) { cObj = new JProgs(); }
            p.genre_id = 1;
        }

        p.listpos = cObj.listpos;

        Picasso.get().load(Main.BASEURL + "images/channels/" + cObj.logo).resize(80, 60).into(icon);

        return view;
    }

    private BookmarksData getElement(int position) {
        return ((BookmarksData) getItem(position));
    }

}
