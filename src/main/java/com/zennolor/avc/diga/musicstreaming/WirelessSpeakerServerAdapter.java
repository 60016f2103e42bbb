/*
 * Fills dms_dmr_row rows from BrowseData items, showing each item's name next to a radio button
 * that starts unchecked on every bind. Clicking the radio button forwards the click to the parent
 * ListView as an item click at that row's position, so the list's item listener handles a tap on
 * the button the same way as a tap on the row.
 */
package com.zennolor.avc.diga.musicstreaming;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zennolor.avc.diga.chmusicstreaming.R;

import java.util.ArrayList;

public class WirelessSpeakerServerAdapter extends ArrayAdapter<BrowseData>
{
    private LayoutInflater mLayoutInflater = null;

    /**
     * コンストラクタ
     * 
     * @param context
     * @param items
     */
    public WirelessSpeakerServerAdapter(Context context, ArrayList<BrowseData> items)
    {
        super(context, R.layout.dms_dmr_row, items);
        mLayoutInflater = LayoutInflater.from(context);
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.widget.ArrayAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        ViewHolder holder;
        // The holder is created with a new row and read back from the tag when a row is recycled.
        if (convertView == null)
        {
            convertView = mLayoutInflater.inflate(R.layout.dms_dmr_row, null);
            holder = new ViewHolder();
            holder.serverName = (TextView) convertView.findViewById(R.id.TextViewServerName);
            holder.LastServer = (RadioButton) convertView.findViewById(R.id.ImageViewCheck);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        BrowseData data = getItem(position);
        holder.serverName.setText((data.getName()));
        // A recycled row keeps no check from the item it showed before.
        holder.LastServer.setChecked(false);

        // A new listener is set on every bind, so it captures the position this row shows now and
        // not the one from its earlier use.
        holder.LastServer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click on an unchecked radio button checks it, so the click is forwarded. The
                // parent must be a ListView for the cast to hold.
                if (holder.LastServer.isChecked()) {
                    ((ListView)parent).performItemClick(v, position, v.getId());
                }

            }
        });

        return convertView;
    }

    public static class ViewHolder {
        TextView serverName;
        RadioButton LastServer;
    }
}
