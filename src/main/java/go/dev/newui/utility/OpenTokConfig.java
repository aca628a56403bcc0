/*
 * Process-wide mutable call state kept in static fields. CustomDialog.randomCall fills the
 * session, token, call key and the other user's id, name and photo from the server reply. It also
 * sets whoCall to me before opening a call screen.
 */
package go.dev.newui.utility;

public class OpenTokConfig {
    // Replace with your OpenTok API key
    public static final String API_KEY = "YOUR_OPENTOK_API_KEY";
    public static String SESSION_ID = "";
    public static String TOKEN = "";
    public static String CALL_KEY = "";
    public static String LIVE_ID = "";
    /**
     * Starts as none; CustomDialog sets me for calls it starts.
     */
    public static WhoCall whoCall = WhoCall.none;

    public static String otherUserId = "";
    public static String otherUsername = "";
    public static String otherUserPhoto = "";
    public static String otherUserVideo = "";
    public static int otherUserVideoId = 0;

    public static String stratus = "";

    public static boolean fromPush = false;
    public static boolean SUBSCRIBE_TO_SELF = false;
    public static int newUser = 0;

    public static int waitingCallStatus = 0;
    public static int pingCallStatus = 0;

    public static boolean isReversed = false;
    public static String callInfoText = "";

    public static int lid = 0;


    public enum WhoCall{
        none, me, other
    }
}
