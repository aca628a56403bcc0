/*
 * Maps each user action to a backend endpoint in NewServiceList and posts the given form through
 * one of three ServiceOperator methods, which hand the JSON reply to the caller's callback. The
 * register, verify and forgot-password calls each pick a phone or an e-mail endpoint from the
 * register type. Login posts e-mail itself and passes every other type to LoginProcess. No state
 * is kept, and each method makes a single forwarding call.
 */
package go.dev.newui.services;

import go.dev.newui.utility.NAppParameters;

import alsarex.callback.CallBackWithArgument;
import alsarex.utility.ServiceOperator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Register, verify, forgot-password and e-mail login use PostNotToken. Profile update, user info,
 * gift, contact and delete use Post. The refresh and the relation changes use PostNotWait.
 */
public class UserProcess {
    /**
     * The form values may be of any type; each is sent as its text.
     */
    public static void registerUserByRegisterType(NAppParameters.RegisterType registerType, Map<String, ?> postParameters, CallBackWithArgument<JSONObject> callBack) {
        // A new map is filled, so the caller's map is left as it is. For example, an Integer 25
        // becomes "25" and a null value becomes the text "null".
        Map<String, String> post = new HashMap<>();
        for (Map.Entry<String, ?> entry : postParameters.entrySet())
            post.put(entry.getKey(), String.valueOf(entry.getValue()));
        // Only phone and email are handled. For a null type or any other value, nothing is posted
        // and the callback is never called.
        if (registerType == NAppParameters.RegisterType.phone) {
            ServiceOperator.PostNotToken(post, NewServiceList.registerByPhone, callBack);
        } else if (registerType == NAppParameters.RegisterType.email) {
            ServiceOperator.PostNotToken(post, NewServiceList.registerByMail, callBack);
        }
    }

    /**
     * Same phone and email split as registration, with the same silence for other types.
     */
    public static void verifyRegisterByRegisterType(NAppParameters.RegisterType registerType, Map<String, String> post, CallBackWithArgument<JSONObject> callBack) {
        if (registerType == NAppParameters.RegisterType.phone) {
            ServiceOperator.PostNotToken(post, NewServiceList.verifyByPhone, callBack);
        } else if (registerType == NAppParameters.RegisterType.email) {
            ServiceOperator.PostNotToken(post, NewServiceList.verifyByMail, callBack);
        }
    }

    /**
     * Same phone and email split; other types post nothing and call nothing back.
     */
    public static void forgotPasswordByRegisterType(NAppParameters.RegisterType registerType, Map<String, String> post, CallBackWithArgument<JSONObject> callBack) {
        if (registerType == NAppParameters.RegisterType.phone) {
            ServiceOperator.PostNotToken(post, NewServiceList.forgotPasswordByPhone, callBack);
        } else if (registerType == NAppParameters.RegisterType.email) {
            ServiceOperator.PostNotToken(post, NewServiceList.forgotPasswordByMail, callBack);
        }
    }

    /**
     * E-mail logins are posted here; every other type goes through LoginProcess.
     */
    public static void loginUserByLoginType(NAppParameters.Loginype loginType, Map<String, String> post, CallBackWithArgument<JSONObject> callBack) {
        if (loginType == NAppParameters.Loginype.email) {
            ServiceOperator.PostNotToken(post, NewServiceList.loginByMail, callBack);
        } else {
            // The method reference to Invoke passes LoginProcess's reply on to this callback, so
            // the caller gets the reply on either path.
            LoginProcess.loginUserByLoginType(loginType, post, callBack::Invoke);
        }
    }

    public static void profileUpdate(Map<String, String> post, CallBackWithArgument<JSONObject> callBack) {
        ServiceOperator.Post(post, NewServiceList.profileUpdate, callBack);
    }

    public static void getUserInfoById(Map<String, String> post, CallBackWithArgument<JSONObject> callBack) {
        ServiceOperator.Post(post, NewServiceList.userInfo, callBack);
    }

    /**
     * Refreshes the signed-in user's data in the background.
     */
    public static void getLatestInfo(CallBackWithArgument<JSONObject> callBack) {
        // The form is sent as null, since the refresh takes no fields.
        ServiceOperator.PostNotWait(null, NewServiceList.serviceRefresh, callBack);
    }

    // The relation changes run in the background; callers may pass no callback.

    public static void addLike(Map<String, String> post, CallBackWithArgument<JSONObject> callBack) {
        // The relation endpoints come in add and remove pairs. addFavorite and removeFavorite use
        // the friend endpoints.
        ServiceOperator.PostNotWait(post, NewServiceList.relationAddLike, callBack);
    }

    public static void addFavorite(Map<String, String> post, CallBackWithArgument<JSONObject> callBack) {
        ServiceOperator.PostNotWait(post, NewServiceList.relationAddFriend, callBack);
    }

    public static void removeFavorite(Map<String, String> post, CallBackWithArgument<JSONObject> callBack) {
        ServiceOperator.PostNotWait(post, NewServiceList.relationRemoveFriend, callBack);
    }

    public static void addBlock(Map<String, String> post, CallBackWithArgument<JSONObject> callBack) {
        ServiceOperator.PostNotWait(post, NewServiceList.relationAddBlock, callBack);
    }

    public static void removeBlock(Map<String, String> post, CallBackWithArgument<JSONObject> callBack) {
        ServiceOperator.PostNotWait(post, NewServiceList.relationRemoveBlock, callBack);
    }

    public static void addNotifyMe(Map<String, String> post, CallBackWithArgument<JSONObject> callBack) {
        ServiceOperator.PostNotWait(post, NewServiceList.relationAddNotifyMe, callBack);
    }

    public static void removeNotifyMe(Map<String, String> post, CallBackWithArgument<JSONObject> callBack) {
        ServiceOperator.PostNotWait(post, NewServiceList.relationRemoveNotifyMe, callBack);
    }

    public static void giftSend(Map<String, String> post, CallBackWithArgument<JSONObject> callBack) {
        ServiceOperator.Post(post, NewServiceList.giftSend, callBack);
    }

    public static void contact(Map<String, String> post, CallBackWithArgument<JSONObject> callBack) {
        ServiceOperator.Post(post, NewServiceList.contact, callBack);
    }

    public static void deleteAccount(Map<String, String> post, CallBackWithArgument<JSONObject> callBack) {
        ServiceOperator.Post(post, NewServiceList.deleteAccount, callBack);
    }
}
