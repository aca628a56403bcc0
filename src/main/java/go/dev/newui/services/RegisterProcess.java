/*
 * Posts the caller's parameters to the /accountcheck endpoint (NewServiceList.checkRegister)
 * through PostNotControlNotWait and returns the reply to callBack unchanged.
 */
package go.dev.newui.services;

import alsarex.callback.CallBackWithArgument;
import alsarex.utility.ServiceOperator;

import java.util.Map;

import org.json.JSONObject;

public class RegisterProcess {
    public static void registerUserByLoginType(Map<String, String> postParameters, CallBackWithArgument<JSONObject> callBack) {
        ServiceOperator.PostNotControlNotWait(postParameters, NewServiceList.checkRegister, callBack);
    }
}
