/*
 * Requests payment lists, subscription info, purchases and click logs through ServiceOperator.
 * paymentList builds its own parameters; the other methods take a caller's map or send none.
 */
package go.dev.newui.services;

import alsarex.callback.CallBackWithArgument;
import alsarex.utility.ServiceOperator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SubscribeProcess {
    /**
     * A reply callback in the form that names its method success.
     */
    public interface listCallback extends CallBackWithArgument<JSONObject> {
        /**
         * Invoke is a default that forwards to success. So an implementation supplies only success
         * and can be passed wherever a CallBackWithArgument<JSONObject> is taken.
         */
        void success(JSONObject jsonObject);

        @Override
        default void Invoke(JSONObject jsonObject) {
            success(jsonObject);
        }
    }

    public static void paymentList(boolean credit, CallBackWithArgument<JSONObject> callBack) {
        // A fresh map per call holds the single fixed pv parameter. credit true asks for
        // paymentCredit, and false asks for paymentSubscribe.
        Map<String, String> post = new HashMap<>();
        post.put("pv", "2");
        ServiceOperator.PostNotWait(post, credit ? NewServiceList.paymentCredit : NewServiceList.paymentSubscribe, callBack);
    }

    public static void subscriptionInfo(CallBackWithArgument<JSONObject> callBack) {
        // The post map is null, so no caller parameters are sent.
        ServiceOperator.Post(null, NewServiceList.subscribeInfo, callBack);
    }

    public static void paymentPurchase(Map<String, String> post, CallBackWithArgument<JSONObject> callBack) {
        ServiceOperator.Post(post, NewServiceList.paymentPurchase, callBack);
    }

    public static void paymentClickLog(Map<String, String> post, CallBackWithArgument<JSONObject> callBack) {
        ServiceOperator.PostNotWait(post, NewServiceList.paymentClickLog, callBack);
    }
}
