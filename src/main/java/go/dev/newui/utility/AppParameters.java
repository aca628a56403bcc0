package go.dev.newui.utility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide settings and shared state. The login and register enums stay in NAppParameters,
 * where every caller takes them from.
 */
public class AppParameters {

    /**
     * The setting that points the app at its backend. Set the system property
     * "matchandtalk.backend" to another base URL; the default is the backend stand-in on this
     * machine. Endpoint paths are appended directly (see NewServiceList).
     */
    public static String APP_NEW_SERVICE_TAG = System.getProperty("matchandtalk.backend", "http://127.0.0.1:8086");
    public static String APP_SERVICE_TAG = System.getProperty("matchandtalk.backend", "http://127.0.0.1:8086");

    /**
     * The store's licence key for purchase signatures. None is made here.
     */
    public static String PurchaseBase64EncodedPublicKey = "";

    /**
     * The signed-in user's dial code as text (NUserData sets it), e.g. "90". Null until then.
     */
    public static String defaultCountryCode;

    public static NAppParameters.Loginype currentLoginType;

    /**
     * The user id a "user available" push refers to.
     */
    public static String PushFromUserID;

    /**
     * Notification ids shown by push type ("4" holds those of calls).
     */
    public static Map<String, List<Integer>> PushControl = new HashMap<>();

    /**
     * Call actions, sent to the server by name.
     */
    public enum CallActionTypes {
        waiting,
        subscribed,
        ping,
        sendText,
        reject,
        callClosed,
        callerCancelled,
        streamDestroyed,
        noReply,
        maxTimeout,
        idle,
        liveAccept,
        liveClosed,
        liveNotFound
    }

    /**
     * Notification types, as the server's notification "type" strings.
     */
    public enum RecordStatusType {
        gift,
        like,
        missedcall,
        message,
        available
    }
}
