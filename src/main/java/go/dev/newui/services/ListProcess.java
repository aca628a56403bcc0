/*
 * Fetches the user list and the call-record list, and clears records, through ServiceOperator. In
 * the two list methods the boolean wait picks ServiceOperator.Post when true and PostNotWait when
 * false, against the same endpoint. Either way the reply reaches callBack unchanged.
 */
package go.dev.newui.services;

import alsarex.callback.CallBackWithArgument;
import alsarex.utility.ServiceOperator;

import java.util.Map;

import org.json.JSONObject;

public class ListProcess {

    public static void userList(Map<String, String> post, boolean wait, final CallBackWithArgument<JSONObject> callBack) {
        if (wait)
            ServiceOperator.Post(post, NewServiceList.userList, new CallBackWithArgument<JSONObject>() {
                @Override
                public void Invoke(JSONObject argument) {
                    callBack.Invoke(argument);
                }
            });
        else
            ServiceOperator.PostNotWait(post, NewServiceList.userList, new CallBackWithArgument<JSONObject>() {
                @Override
                public void Invoke(JSONObject argument) {
                    callBack.Invoke(argument);
                }
            });
    }

    /**
     * Records come from NewServiceList.logList (/log/list). With wait false the same request goes
     * through PostNotWait instead of Post.
     */
    public static void recordList(Map<String, String> post, boolean wait, final CallBackWithArgument<JSONObject> callBack) {
        if (wait)
            ServiceOperator.Post(post, NewServiceList.logList, new CallBackWithArgument<JSONObject>() {
                @Override
                public void Invoke(JSONObject argument) {
                    callBack.Invoke(argument);
                }
            });
        else
            ServiceOperator.PostNotWait(post, NewServiceList.logList, new CallBackWithArgument<JSONObject>() {
                @Override
                public void Invoke(JSONObject argument) {
                    callBack.Invoke(argument);
                }
            });
    }

    public static void recordRemove(Map<String, String> post, final CallBackWithArgument<JSONObject> callBack) {
        // Removal posts to logClear (/log/clear) and has no wait option, so it always uses
        // PostNotWait.
        ServiceOperator.PostNotWait(post, NewServiceList.logClear, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject argument) {
                callBack.Invoke(argument);
            }
        });
    }

}
