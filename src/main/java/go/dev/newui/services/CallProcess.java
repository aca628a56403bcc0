/*
 * Wraps each call-related server endpoint in a static method that hands the caller's post map and
 * callback to a ServiceOperator variant. poke, logCall, updateCall, eventLog and acceptCall use
 * PostNotWait; randomCall, callToUser and liveMode use Post. Most wrappers pass the JSON reply on
 * unchanged. callToUser also sets OpenTokConfig.whoCall to WhoCall.me before it forwards the
 * reply. Endpoint paths come from NewServiceList, and the class keeps no state of its own.
 */
package go.dev.newui.services;

import go.dev.newui.utility.OpenTokConfig;

import alsarex.callback.CallBackWithArgument;
import alsarex.utility.ServiceOperator;

import java.util.Map;

import org.json.JSONObject;

public class CallProcess {
    public static void poke(Map<String, String> post, final CallBackWithArgument<JSONObject> callBack) {
        // The anonymous callback only passes the reply on, so callBack receives exactly the
        // JSONObject that ServiceOperator delivers.
        ServiceOperator.PostNotWait(post, NewServiceList.poke, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject argument) {
                callBack.Invoke(argument);
            }
        });
    }

    public static void logCall(Map<String, String> post, final CallBackWithArgument<JSONObject> callBack) {
        // logCall posts to NewServiceList.logCall, whose path is /logme rather than a /call/...
        // path like the other methods here.
        ServiceOperator.PostNotWait(post, NewServiceList.logCall, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject argument) {
                callBack.Invoke(argument);
            }
        });
    }

    public static void updateCall(Map<String, String> post, final CallBackWithArgument<JSONObject> callBack) {
        ServiceOperator.PostNotWait(post, NewServiceList.updateCall, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject argument) {
                callBack.Invoke(argument);
            }
        });
    }

    public static void eventLog(Map<String, String> post, final CallBackWithArgument<JSONObject> callBack) {
        ServiceOperator.PostNotWait(post, NewServiceList.eventLog, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject argument) {
                callBack.Invoke(argument);
            }
        });
    }

    public static void acceptCall(Map<String, String> post, final CallBackWithArgument<JSONObject> callBack) {
        ServiceOperator.PostNotWait(post, NewServiceList.acceptCall, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject argument) {
                callBack.Invoke(argument);
            }
        });
    }

    public static void randomCall(CallBackWithArgument<JSONObject> callBack) {
        // A null post map is sent, so the request carries no caller-supplied parameters.
        ServiceOperator.Post(null, NewServiceList.randomCall, callBack);
    }

    public static void callToUser(Map<String, String> post, String call, final CallBackWithArgument<JSONObject> callBack) {
        // Only the exact string "video" selects callVideo. "voice", any other value and a
        // different case such as "Video" all go to callVoice. A null call throws
        // NullPointerException before any request is made.
        if (call.equals("video"))
            ServiceOperator.Post(post, NewServiceList.callVideo, new CallBackWithArgument<JSONObject>() {
                @Override
                public void Invoke(JSONObject argument) {
                    // whoCall is set inside the reply callback, so it changes only when a reply
                    // arrives, just before callBack runs. It is a static field, so the value
                    // outlives this call.
                    OpenTokConfig.whoCall = OpenTokConfig.WhoCall.me;
                    callBack.Invoke(argument);
                }
            });
        else
            ServiceOperator.Post(post, NewServiceList.callVoice, new CallBackWithArgument<JSONObject>() {
                @Override
                public void Invoke(JSONObject argument) {
                    OpenTokConfig.whoCall = OpenTokConfig.WhoCall.me;
                    callBack.Invoke(argument);
                }
            });
    }

    public static void liveMode(CallBackWithArgument<JSONObject> callBack) {
        ServiceOperator.Post(null, NewServiceList.liveMode, callBack);
    }
}
