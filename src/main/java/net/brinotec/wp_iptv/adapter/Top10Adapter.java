/*
 * Feeds a list view with Top10Data rows, each showing its rank, the program name in white and a
 * channel logo loaded by Picasso. The rows share the caller's Top10Data objects, and getView
 * writes into them as it binds each row. genre_id gets the index of the list where the channel was
 * looked up, and listpos gets the channel's listpos, or 0 when it was not found. After a row is
 * drawn, those two fields reflect this lookup rather than the server reply.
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
import net.brinotec.wp_iptv.gsonClasses.Top10Data;

public class Top10Adapter extends BaseAdapter {

    private final ArrayList<Top10Data> objects;

    private final LayoutInflater lInflater;


    public Top10Adapter(Context context, ArrayList<Top10Data> objs) {
        // The list is kept by reference, so changes the caller makes to it show up on the next
        // getCount or getView.
        objects = objs;
        lInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return objects.size();
    }
    public Object getItem(int position) {
        return objects.get(position);
    }
    public long getItemId(int position) {
        // Position doubles as the id, so an item's id changes if the list is reordered.
        return position;
    }



    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Reuses a recycled row when the list view offers one, and inflates a new row only when it
        // does not.
        if (view == null) {
            view = lInflater.inflate(R.layout.top10_list_item, parent, false);
        }
        Top10Data p = getElement(position);
        TextView tview = view.findViewById(R.id.npp);
        // Rank is 1-based, so position 0 shows "1".
        tview.setText(String.valueOf(position+1));
        tview = view.findViewById(R.id.label);
        tview.setText(p.program_name);
        tview.setTextColor(Color.WHITE);
        ImageView iv = view.findViewById(R.id.icon);
        // look the channel up in list 0 first, then in list 1
        JProgs jp = Main.getProgObj(0, p.channel_id);
        if(jp != null) {
            p.genre_id = 0;
        } else {
            jp = Main.getProgObj(1, p.channel_id);
            // genre_id becomes 1 whether or not list 1 holds the channel; a miss there is handled
            // by the null branch below.
            p.genre_id = 1;
        }
        if(jp != null) {
            p.listpos = jp.listpos;
            String logo_url = Main.BASEURL + "images/channels/" + jp.logo;
            Picasso.get().load(logo_url).resize(120,90).into(iv);
        } else {
            p.listpos = 0;
            String logo_url = Main.BASEURL + "images/channels/default.png";
            Picasso.get().load(logo_url).resize(120,90).into(iv);
        }
        return view;
    }

    private Top10Data getElement(int position) {
        return (Top10Data) getItem(position);
    }

}
