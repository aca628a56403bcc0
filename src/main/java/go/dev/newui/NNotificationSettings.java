/*
 * Lets the user toggle notification categories: switches start from the NUserData singleton, and
 * each change updates a local flag, sends the new setting to the server and reapplies all
 * switches. The master switch enables or disables the four category switches while keeping their
 * checked state. Requests go out only after some switch has been touched, so the setChecked calls
 * made during init do not reach the server.
 */
package go.dev.newui;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import go.dev.matchandtalk.R;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.NewServiceList;
import go.dev.newui.services.NotificationProcess;

import alsarex.callback.CallBackWithArgument;

import java.util.HashMap;

import org.json.JSONObject;

public class NNotificationSettings extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnTouchListener, View.OnClickListener {
    private NUserData nUser;
    /**
     * Set by the first touch on any switch and never cleared, it separates user changes from the
     * startup setup.
     */
    private boolean isTouched;

    private Toolbar toolbar;
    private Switch swNotifyAll;
    private Switch swNotifyLike;
    private Switch swNotifyGift;
    private Switch swNotifyMissedCall;
    private Switch swNotifyMessage;

    /**
     * Mirror the switch states; updateSwitchs copies them back into the views.
     */
    private boolean notifyAll;
    private boolean notifyLike;
    private boolean notifyGift;
    private boolean notifyMissedCall;
    private boolean notifyMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nnotification_settings);

        init();
    }

    private void init() {
        setCurrentBackButton(findViewById(R.id.btnBack));

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getString(R.string.notify_setting_title));

        swNotifyAll = findViewById(R.id.swNotifyAll);
        swNotifyAll.setOnCheckedChangeListener(this);
        swNotifyAll.setOnTouchListener(this);

        swNotifyLike = findViewById(R.id.swNotifyLike);
        swNotifyLike.setOnCheckedChangeListener(this);
        swNotifyLike.setOnTouchListener(this);

        swNotifyGift = findViewById(R.id.swNotifyGift);
        swNotifyGift.setOnCheckedChangeListener(this);
        swNotifyGift.setOnTouchListener(this);

        swNotifyMissedCall = findViewById(R.id.swNotifyMissedCall);
        swNotifyMissedCall.setOnCheckedChangeListener(this);
        swNotifyMissedCall.setOnTouchListener(this);

        swNotifyMessage = findViewById(R.id.swNotifyMessage);
        swNotifyMessage.setOnCheckedChangeListener(this);
        swNotifyMessage.setOnTouchListener(this);

        isTouched = false;
        nUser = NUserData.getInstance();

        // Values come from NUserData before any touch, so the updateSwitchs call here only updates
        // views.
        notifyAll = nUser.getNotify().isAll();
        notifyLike = nUser.getNotify().isLike();
        notifyGift = nUser.getNotify().isGift();
        notifyMissedCall = nUser.getNotify().isMissedCall();
        notifyMessage = nUser.getNotify().isMessage();
        updateSwitchs();
    }

    /**
     * Enabled state depends only on notifyAll. setChecked fires onCheckedChanged only when the
     * state really changes, so reapplying the same values does not loop.
     */
    private void updateSwitchs() {
        if (notifyAll) {
            swNotifyLike.setEnabled(true);
            swNotifyGift.setEnabled(true);
            swNotifyMessage.setEnabled(true);
            swNotifyMissedCall.setEnabled(true);
        } else {
            swNotifyLike.setEnabled(false);
            swNotifyGift.setEnabled(false);
            swNotifyMessage.setEnabled(false);
            swNotifyMissedCall.setEnabled(false);
        }

        swNotifyAll.setChecked(notifyAll);
        swNotifyLike.setChecked(notifyLike);
        swNotifyGift.setChecked(notifyGift);
        swNotifyMessage.setChecked(notifyMessage);
        swNotifyMissedCall.setChecked(notifyMissedCall);
    }

    private void makeRequestApplyToChanged(NewServiceList.NotificationType type, Switch swButton) {
        // Only user-initiated changes are sent to the server
        if (!isTouched) {
            return;
        }

        HashMap<String, String> inputs = new HashMap<>();
        inputs.put("type", type.toString());
        // action is 1 for checked and 0 for unchecked, read from the switch after the change.
        inputs.put("action", swButton.isChecked() ? "1" : "0");

        NotificationProcess.applyToChangingSetting(inputs, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject object) {
                // The server reply reloads the shared user data, keeping it in step with this
                // screen.
                NUserData.getInstance().loadUserInfo(object);
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Each switch sets its own flag and sends its own notification type; updateSwitchs then
        // runs after every change, so turning off the master switch at once greys out the other
        // four.
        if (buttonView == swNotifyAll) {
            notifyAll = isChecked;
            makeRequestApplyToChanged(NewServiceList.NotificationType.notification_all, swNotifyAll);
        } else if (buttonView == swNotifyGift) {
            notifyGift = isChecked;
            makeRequestApplyToChanged(NewServiceList.NotificationType.notification_gift, swNotifyGift);
        } else if (buttonView == swNotifyLike) {
            notifyLike = isChecked;
            makeRequestApplyToChanged(NewServiceList.NotificationType.notification_like, swNotifyLike);
        } else if (buttonView == swNotifyMissedCall) {
            notifyMissedCall = isChecked;
            makeRequestApplyToChanged(NewServiceList.NotificationType.notification_missedcall, swNotifyMissedCall);
        } else if (buttonView == swNotifyMessage) {
            notifyMessage = isChecked;
            makeRequestApplyToChanged(NewServiceList.NotificationType.notification_message, swNotifyMessage);
        }
        updateSwitchs();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the switch still handle the touch and toggle.
        isTouched = true;
        return false;
    }
}
