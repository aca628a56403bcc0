/*
 * Applies setting changes, and lists, removes or marks read the user's notifications, through
 * ServiceOperator. notificationList's wait flag chooses Post when true or PostNotWait when false
 * against one endpoint; the other three always use PostNotWait. The wrappers forward the reply
 * unchanged, so callers see the raw JSONObject.
 */
package go.dev.newui.services;

import alsarex.callback.CallBackWithArgument;
import alsarex.utility.ServiceOperator;

import java.util.Map;

import org.json.JSONObject;

public class NotificationProcess {
    public static void applyToChangingSetting(Map<String, String> post, final CallBackWithArgument<JSONObject> callBack) {
        // Setting changes post to NewServiceList.settings (/settings), not to a notification path.
        ServiceOperator.PostNotWait(post, NewServiceList.settings, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject argument) {
                callBack.Invoke(argument);
            }
        });
    }

    public static void notificationList(Map<String, String> post, boolean wait, final CallBackWithArgument<JSONObject> callBack) {
        if (wait)
            ServiceOperator.Post(post, NewServiceList.notificationList, new CallBackWithArgument<JSONObject>() {
                @Override
                public void Invoke(JSONObject argument) {
                    callBack.Invoke(argument);
                }
            });
        else
            ServiceOperator.PostNotWait(post, NewServiceList.notificationList, new CallBackWithArgument<JSONObject>() {
                @Override
                public void Invoke(JSONObject argument) {
                    callBack.Invoke(argument);
                }
            });
    }

    public static void removeNotification(Map<String, String> post, CallBackWithArgument<JSONObject> callBack) {
        // Passes callBack directly and posts to the /notification/update/delete path.
        ServiceOperator.PostNotWait(post, NewServiceList.notificationRemove, callBack);
    }

    public static void readAllNotification(Map<String, String> post, CallBackWithArgument<JSONObject> callBack) {
        // Marking all notifications read posts to /notification/update/read through PostNotWait.
        ServiceOperator.PostNotWait(post, NewServiceList.notificationAllRead, callBack);
    }
}
