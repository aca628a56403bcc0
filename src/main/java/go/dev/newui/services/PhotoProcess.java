/*
 * Posts a profile photo update to /profile/update/photo through ServiceOperator.Post and hands the
 * JSON reply straight to callBack.
 */
package go.dev.newui.services;

import alsarex.callback.CallBackWithArgument;
import alsarex.utility.ServiceOperator;

import java.util.Map;

import org.json.JSONObject;

public class PhotoProcess {
    public static void updatePhoto(Map<String, String> post, CallBackWithArgument<JSONObject> callBack) {
        ServiceOperator.Post(post, NewServiceList.updatePhoto, callBack);
    }
}
