/*
 * Renders chat messages in an ArrayAdapter list, reusing row views through a MessageHolder stored
 * as each view's tag. Each row gets its text, plus a background and text color chosen by the
 * message's type flag. It also shows a gift icon when the message is a gift with an id.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import go.dev.matchandtalk.R;
import go.dev.newui.BaseActivity;
import go.dev.newui.models.NMessage;
import go.dev.newui.utility.AppUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NVideoMessageListAdapter extends ArrayAdapter<NMessage> {

    /**
     * Layout id given to the constructor. It must contain txtMessage inside a LinearLayout, along
     * with layout and imgGiftIcon.
     */
    private int resourceId;


    public NVideoMessageListAdapter(Context context, int viewID, List<NMessage> objects) {
        super(context, viewID, objects);
        resourceId = viewID;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageHolder holder;

        // On first use of a row, inflates the layout and looks up the children once. It keeps
        // txtMessage's LayoutParams for later edits and stores the holder in the view's tag for
        // reuse.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resourceId, parent, false);
            holder = new MessageHolder();

            holder.txtMessage = convertView.findViewById(R.id.txtMessage);
            holder.imgGiftIcon = convertView.findViewById(R.id.imgGiftIcon);
            holder.layout = convertView.findViewById(R.id.layout);

            holder.params = (LinearLayout.LayoutParams) holder.txtMessage.getLayoutParams();
            convertView.setTag(holder);

        } else {
            // view already defined, retrieve view holder
            holder = (MessageHolder) convertView.getTag();
        }

        // A null item returns the row unchanged, still showing whatever it last held.
        if(getItem(position) == null || position >= getCount())
            return convertView;

        NMessage message = getItem(position);

        // Both branches set left gravity, so type only switches the background drawable and text
        // color. The params object is the view's own, and it is reapplied below.
        if (message.type) {
            holder.params.gravity = Gravity.LEFT;
            holder.layout.setBackgroundResource(R.drawable.row_video_message_bg_left);
            holder.txtMessage.setTextColor(Color.parseColor("#f1f1f1"));
        } else {
            holder.params.gravity = Gravity.LEFT;
            holder.layout.setBackgroundResource(R.drawable.row_video_message_bg);
            holder.txtMessage.setTextColor(Color.parseColor("#454545"));
        }
        holder.txtMessage.setLayoutParams(holder.params);
        holder.txtMessage.setText(message.content);

        // The icon appears only for gift messages with a non-empty id. Its drawable is looked up
        // by name, so giftId "12" loads "gift_12".
        if(message.isGift && !StringUtils.isEmpty(message.giftId)) {
            holder.imgGiftIcon.setVisibility(View.VISIBLE);
            holder.imgGiftIcon.setImageResource(AppUtil.getDrawableByName(BaseActivity.instance, "gift_" + message.giftId));
        } else {
            holder.imgGiftIcon.setVisibility(View.GONE);
        }

        return convertView;
    }


    static class MessageHolder {
        public TextView txtMessage;
        public LinearLayout layout;
        public LinearLayout.LayoutParams params;
        public ImageView imgGiftIcon;

    }
}
