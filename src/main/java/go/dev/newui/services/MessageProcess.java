/*
 * Requests message sessions and messages, removes sessions and sends messages, passing callBack
 * straight to ServiceOperator with no wrapper. In the two list methods wait true uses Post and
 * false uses PostNotWait, on the same endpoint.
 */
package go.dev.newui.services;

import alsarex.callback.CallBackWithArgument;
import alsarex.utility.ServiceOperator;

import java.util.Map;

import org.json.JSONObject;

public class MessageProcess {
    public static void messageSessionList(Map<String, String> post, boolean wait, CallBackWithArgument<JSONObject> callBack) {
        if (wait)
            ServiceOperator.Post(post, NewServiceList.sessionList, callBack);
        else
            ServiceOperator.PostNotWait(post, NewServiceList.sessionList, callBack);
    }

    public static void removeSession(Map<String, String> post, CallBackWithArgument<JSONObject> callBack) {
        // Session removal posts to /message/remove and always uses PostNotWait.
        ServiceOperator.PostNotWait(post, NewServiceList.removeMessageSession, callBack);
    }

    public static void messageList(Map<String, String> post, boolean wait, CallBackWithArgument<JSONObject> callBack) {
        if (wait)
            ServiceOperator.Post(post, NewServiceList.messageList, callBack);
        else
            ServiceOperator.PostNotWait(post, NewServiceList.messageList, callBack);
    }

    public static void sendMessage(Map<String, String> post, CallBackWithArgument<JSONObject> callBack) {
        // Sending uses the PostNotControlNotWait variant, unlike the other methods here, and posts
        // to /message/send.
        ServiceOperator.PostNotControlNotWait(post, NewServiceList.sendMessage, callBack);
    }

}
