/*
 * Draws a user's live status as a single TextView whose text, background and leading dot are
 * picked from NUser.LiveStatus in setLiveStatus.
 */
package go.dev.newui.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import go.dev.matchandtalk.R;
import go.dev.newui.models.NUser;

/**
 * A user's live status badge in a list row: its text, background and dot, as the profile screen
 * shows them. Anything other than online or offline is shown as busy.
 */
public class NLiveLayout extends LinearLayout {
    private final TextView txtStatus;

    public NLiveLayout(Context context) {
        this(context, null);
    }

    public NLiveLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        txtStatus = new TextView(context);
        txtStatus.setGravity(Gravity.CENTER_VERTICAL);
        // The whole badge lives in this one TextView, so setLiveStatus only changes its text,
        // background and compound drawable.
        addView(txtStatus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLiveStatus(NUser.LiveStatus liveStatus) {
        int text, background, point;
        if (liveStatus == NUser.LiveStatus.online) {
            text = R.string.live_status_online;
            background = R.drawable.user_status_online;
            point = R.drawable.ic_user_status_point_online;
        } else if (liveStatus == NUser.LiveStatus.offline) {
            text = R.string.live_status_offline;
            background = R.drawable.user_status_offline;
            point = R.drawable.ic_user_status_point_offline;
        } else {
            text = R.string.live_status_busy;
            background = R.drawable.user_status_busy;
            point = R.drawable.ic_user_status_point_busy;
        }
        txtStatus.setText(text);
        txtStatus.setBackgroundResource(background);
        // The dot goes on the start side, so it is on the right in right-to-left layouts.
        txtStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(point, 0, 0, 0);
    }
}
