/*
 * Feeds chat messages to a sticky-header list. Every row inflates row_message_coming, which holds
 * both an incoming and an outgoing part, and type picks which part is shown. Outgoing messages
 * also show a single or double check for their read flag. Headers show the message date;
 * consecutive rows with the same getUniqId are grouped under one header, so that id must be equal
 * within a date group.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import go.dev.matchandtalk.R;
import go.dev.newui.models.NMessage;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class NMessageAdapter extends ArrayAdapter<NMessage> implements StickyListHeadersAdapter {

    public NMessageAdapter(Context context, int resource, List<NMessage> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // For a position at or past the count, the given convertView is returned unchanged, and it
        // may be null.
        if (position < getCount()) {
            View row = convertView;
            MessageHolder holder;
            NMessage item = getItem(position);

            // One layout serves both directions, so any reused row can show either kind of
            // message.
            if (row == null) {
                LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                row = inflater.inflate(R.layout.row_message_coming, parent, false);

                holder = new MessageHolder();

                holder.txtContent = row.findViewById(R.id.txtContent);
                holder.txtTime = row.findViewById(R.id.txtTime);

                holder.txtContentOut = row.findViewById(R.id.txtContentOut);
                holder.txtTimeOut = row.findViewById(R.id.txtTimeOut);

                holder.layoutIn = row.findViewById(R.id.layoutIn);
                holder.layoutOut = row.findViewById(R.id.layoutOut);
                holder.imgReadStatus = row.findViewById(R.id.imgReadStatus);

                row.setTag(holder);
            } else {
                holder = (MessageHolder) row.getTag();
            }

            if (item != null) {
                // true means incoming: the outgoing part is hidden and the incoming fields filled.
                // Both parts are set every time, because a reused row may have shown the other
                // direction.
                if (item.type) {
                    holder.layoutIn.setVisibility(View.VISIBLE);
                    holder.layoutOut.setVisibility(View.GONE);

                    holder.txtContent.setText(item.content);
                    holder.txtTime.setText(item.time);
                } else {
                    holder.layoutIn.setVisibility(View.GONE);
                    holder.layoutOut.setVisibility(View.VISIBLE);

                    holder.txtContentOut.setText(item.content);
                    holder.txtTimeOut.setText(item.time);

                    // Set in both cases so a reused row does not keep the icon of its earlier
                    // message.
                    if (item.isRead) {
                        holder.imgReadStatus.setImageResource(R.mipmap.ic_message_double_check);
                    } else {
                        holder.imgReadStatus.setImageResource(R.mipmap.ic_message_check);
                    }
                }

                // Runs after setText, since links are found in the text the view holds at that
                // moment; only txtContent is processed.
                Linkify.addLinks(holder.txtContent, Linkify.WEB_URLS);
            }

            return row;
        }

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;

        // Header rows are reused the same way, with the date view kept in a holder in the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.row_message_date_header, parent, false);
            holder.txtDate = convertView.findViewById(R.id.txtDate);
            convertView.setTag(holder);
        } else
            holder = (HeaderViewHolder) convertView.getTag();

        // The header text comes from the date of the item at this position.
        holder.txtDate.setText(getItem(position).date);

        return convertView;
    }

    @Override
    public long getHeaderId(int i) {
        // The sticky list starts a new header wherever this value changes between neighbouring
        // rows.
        return getItem(i).getUniqId();
    }

    class HeaderViewHolder {
        TextView txtDate;
    }

    static class MessageHolder {
        public TextView txtContent, txtTime;
        public TextView txtContentOut, txtTimeOut;
        public LinearLayout layoutIn, layoutOut;
        public ImageView imgReadStatus;
    }
}
