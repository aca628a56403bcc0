/*
 * Receives push data messages and turns each into a notification. Data with call_type fills
 * OpenTokConfig's static caller fields, posts a notification, records its id under "4" and starts
 * the call screen at once. Any other message needs a type: message also sends an in-app broadcast,
 * available stores the sender id, and each type opens the start screen with an action chosen from
 * it. show builds each notification and takes its id from a counter.
 */
package go.dev.newui.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import go.dev.matchandtalk.R;
import go.dev.newui.NCallActivity;
import go.dev.newui.NSplashActivity;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.OpenTokConfig;

import alsarex.utility.AppControl;

import java.util.ArrayList;
import java.util.Map;

/**
 * The app's push receiver. Its token goes out with every request as pushToken. A call push sets
 * the caller in OpenTokConfig and opens the ringing screen; its notification is listed under "4"
 * in AppParameters.PushControl. A notice push shows a notification whose tap opens the app at the
 * start screen, which hands its action on to the main screen.
 */
public class NFirebaseMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL = "pushes";
    /**
     * The counter starts at 0 in each process, so the first id is 1; it goes back to 0 when the
     * process restarts.
     */
    private static int lastNotificationId;

    @Override
    public void onNewToken(String token) {
        AppControl.PushToken = token;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // A call push is handled entirely here and returns before the type check, so its "type"
        // key is never read.
        if (data.containsKey("call_type")) {
            OpenTokConfig.fromPush = true;
            OpenTokConfig.otherUserId = data.get("id");
            OpenTokConfig.otherUsername = data.get("user_name");
            OpenTokConfig.otherUserPhoto = data.get("photo");

            Intent intent = new Intent(this, NCallActivity.class);
            intent.putExtra("call_type", data.get("call_type"));
            // This flag is needed because a service has no task of its own to start an activity
            // in.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            int id = show(intent, data.get("user_name"), data.get("user_name") + " " + getString(R.string.call_calling));
            // The list for "4" is created on first use, and each call push then appends its
            // notification id.
            if (!AppParameters.PushControl.containsKey("4")) AppParameters.PushControl.put("4", new ArrayList<>());
            AppParameters.PushControl.get("4").add(id);
            startActivity(intent);
            return;
        }
        String type = data.get("type");
        if (type == null)
            return;

        // This fallback action serves gift, like, missedcall and any type string other than
        // message or available.
        String action = "com.matchandtalk.action.notification";
        if (type.equals(AppParameters.RecordStatusType.message.name())) {
            action = "com.matchandtalk.action.message";
            // setPackage limits the broadcast to receivers inside this app.
            sendBroadcast(new Intent("message.reciver").setPackage(getPackageName()).putExtra("user_id", data.get("id")));
        } else if (type.equals(AppParameters.RecordStatusType.available.name())) {
            action = "com.matchandtalk.action.available";
            AppParameters.PushFromUserID = data.get("id");
        }
        show(new Intent(this, NSplashActivity.class).setAction(action), data.get("user_name"), data.get("text"));
    }

    /** Posts a notification from the member, whose tap starts the intent; returns its id. */
    private int show(Intent tap, String member, String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from Android 8.0 on. Creating a channel that already exists with this id
        // changes nothing, so it runs for each notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_HIGH));
        int id = ++lastNotificationId;
        // Using the id as the request code keeps each PendingIntent distinct. With one shared
        // code, FLAG_UPDATE_CURRENT would give an earlier notification with the same target the
        // latest intent's extras.
        PendingIntent pending = PendingIntent.getActivity(this, id, tap, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(id, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(member)
                .setContentText(text)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build());
        return id;
    }
}
