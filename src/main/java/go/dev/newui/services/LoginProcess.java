/*
 * Sends a login request to the endpoint that matches the chosen login type and hands the server's
 * JSON reply to an OnLoginProcessListener. Every branch uses ServiceOperator.PostNotToken with the
 * same post map; only the path differs.
 */
package go.dev.newui.services;

import go.dev.newui.utility.NAppParameters;

import alsarex.callback.CallBackWithArgument;
import alsarex.utility.ServiceOperator;

import java.util.Map;

import org.json.JSONObject;

public class LoginProcess {
    /**
     * Receives the login reply.
     */
    public interface OnLoginProcessListener {
        void onFinish(JSONObject user);
    }

    public static void loginUserByLoginType(NAppParameters.Loginype currentLoginType, Map<String, String> postParameters, OnLoginProcessListener listener) {
        // The method reference adapts the listener to the CallBackWithArgument type that
        // ServiceOperator takes, so onFinish receives the reply as it is.
        CallBackWithArgument<JSONObject> callBack = listener::onFinish;
        // The chain compares with ==. A login type that matches none of the six branches,
        // including null, sends no request, and the listener is never called.
        if (currentLoginType == NAppParameters.Loginype.phone) {
            ServiceOperator.PostNotToken(postParameters, NewServiceList.loginByPhone, callBack);
        } else if (currentLoginType == NAppParameters.Loginype.facebook) {
            ServiceOperator.PostNotToken(postParameters, NewServiceList.loginByFacebook, callBack);
        } else if (currentLoginType == NAppParameters.Loginype.google) {
            ServiceOperator.PostNotToken(postParameters, NewServiceList.loginByGoogle, callBack);
        } else if (currentLoginType == NAppParameters.Loginype.twitter) {
            ServiceOperator.PostNotToken(postParameters, NewServiceList.loginByTwitter, callBack);
        } else if (currentLoginType == NAppParameters.Loginype.facebook_sms) {
            ServiceOperator.PostNotToken(postParameters, NewServiceList.loginByFacebookSMS, callBack);
        } else if (currentLoginType == NAppParameters.Loginype.guest) {
            ServiceOperator.PostNotToken(postParameters, NewServiceList.loginByGuest, callBack);
        }
    }
}
