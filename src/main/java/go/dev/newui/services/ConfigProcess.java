/*
 * Thin wrappers that fetch startup and information data. init and variables use
 * PostNotControlNotToken, faq and termOfUseAndPrivacy use PostNotToken, and getMessageCount posts
 * to the same init path through PostNotWait.
 */
package go.dev.newui.services;

import alsarex.callback.CallBackWithArgument;
import alsarex.utility.ServiceOperator;

import java.util.Map;

import org.json.JSONObject;

public class ConfigProcess {
    public static void init(Map<String, String> post, CallBackWithArgument<JSONObject> callBack) {
        ServiceOperator.PostNotControlNotToken(post, NewServiceList.init, callBack);
    }

    public static void variables(CallBackWithArgument<JSONObject> callBack) {
        ServiceOperator.PostNotControlNotToken(null, NewServiceList.variables, callBack);
    }

    public static void faq(CallBackWithArgument<JSONObject> callBack) {
        ServiceOperator.PostNotToken(null, NewServiceList.faq, callBack);
    }

    public static void termOfUseAndPrivacy(String type, CallBackWithArgument<JSONObject> callBack) {
        // type is used as the endpoint itself, so it must be a full path such as
        // NewServiceList.termsOfUse or NewServiceList.privacy.
        ServiceOperator.PostNotToken(null, type, callBack);
    }

    public static void getMessageCount(CallBackWithArgument<JSONObject> callBack) {
        ServiceOperator.PostNotWait(null, NewServiceList.init, callBack);
    }

}
