/*
 * Feeds a ListView with message rows, each showing the message's date and subject. Each row's date
 * is drawn gold while the message is unviewed and white once it is viewed. getView reuses a
 * recycled row view when one is given, so every field is reset on each call.
 */
package net.brinotec.wp_iptv.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import net.brinotec.wp_iptv.R;
import net.brinotec.wp_iptv.gsonClasses.MessagesData;

public class MessagesAdapter extends BaseAdapter {
    private final ArrayList<MessagesData> objects;
    private final LayoutInflater lInflater;
    private final Context mContext;

    public MessagesAdapter(Context context, ArrayList<MessagesData> data) {
        mContext = context;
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
        // Row ids are list positions, so they are not stable if the list changes.
        return position;
    }

    /**
     * Returns the mid field of the message at position.
     */
    public int getMid(int position) {
        return getElement(position).mid;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.messages_list_item, parent, false);
        }

        MessagesData p = getElement(position);

        Locale locale = Locale.getDefault();
        Calendar cal = Calendar.getInstance(locale);

        SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm", locale);

        // ts is in seconds. A value of 0 or less yields an empty date, otherwise it is shown as
        // day, short month and 24-hour time, such as "3 Mar 9:05".
        cal.setTimeInMillis(p.ts * 1000L);

        String ts =
                (p.ts > 0) ?
                cal.get(Calendar.DAY_OF_MONTH) + " " +
                        cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale) + " " +
                        timeFormat.format(cal.getTime()):""
               ;
        TextView tv = view.findViewById(R.id.date);
        // Both branches set a colour because a recycled view may carry the other message's colour.
        if (!p.viewed){
            tv.setTextColor(ContextCompat.getColor(mContext, R.color.gold));
        }else{
            tv.setTextColor(Color.WHITE);
        }
        tv.setText(ts);
        ((TextView) view.findViewById(R.id.subject)).setText(p.subject);

        return view;
    }

    // message at position
    private MessagesData getElement(int position) {
        return ((MessagesData) getItem(position));
    }

}
