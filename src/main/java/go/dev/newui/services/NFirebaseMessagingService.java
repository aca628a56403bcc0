package go.dev.newui.services;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import go.dev.newui.NCallActivity;
import go.dev.newui.utility.OpenTokConfig;

import alsarex.utility.AppControl;

import java.util.Map;

/**
 * The app's push receiver. Its token goes out with every request as pushToken. A call push sets
 * the caller in OpenTokConfig and opens the ringing screen.
 */
public class NFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        AppControl.PushToken = token;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if (!data.containsKey("call_type"))
            return;

        OpenTokConfig.fromPush = true;
        OpenTokConfig.otherUserId = data.get("id");
        OpenTokConfig.otherUsername = data.get("user_name");
        OpenTokConfig.otherUserPhoto = data.get("photo");

        Intent intent = new Intent(this, NCallActivity.class);
        intent.putExtra("call_type", data.get("call_type"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
