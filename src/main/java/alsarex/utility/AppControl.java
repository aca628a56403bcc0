/*
 * Holds application-wide static state and small device queries used by the utility classes.
 * ActiveActivity is the context that the dialog, message, database and device helpers read, so it
 * has to be assigned before any of them is used. The remaining fields are global settings that no
 * method here reads.
 */
package alsarex.utility;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import alsarex.callback.CallBackWithArgument;

import java.util.HashMap;

import org.json.JSONObject;

public class AppControl {
    public static Activity ActiveActivity;
    public static boolean isShowAfterRatePopup;
    public static boolean tutorial;
    public static String Token = "";
    public static String VersionInfo = "1";
    public static String PushToken = "";
    public static String CurrentLanguage = "";
    public static int userInfoBackCount = 0;
    public static int packBackCount = 0;
    public static boolean IsConnected = false;
    public static String errorText = "";
    public static String ApplicationServer = "";
    /**
     * Maps keys to handlers that receive a JSONObject; it starts empty.
     */
    public static HashMap<String, CallBackWithArgument<JSONObject>> CustomizedErrors = new HashMap<String, CallBackWithArgument<JSONObject>>();

    /**
     * Returns the installed package's versionCode, or -1 if the package lookup fails.
     */
    public static int getVersionCode(){
        try {
            PackageInfo pInfo = AppControl.ActiveActivity.getPackageManager().getPackageInfo(AppControl.ActiveActivity.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * Returns the Settings.Secure ANDROID_ID, or an empty string when no activity is set.
     */
    public static String GetDeviceID() {
        Activity am = ActiveActivity;
        if(am == null) return "";
        Context context = am.getBaseContext();
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    /**
     * Returns true as soon as any network from getAllNetworkInfo is CONNECTED; a missing manager
     * or list yields false.
     */
    public static boolean InternetConnectionListener(Activity act){
        boolean connectionOK= false;
        ConnectivityManager conManager=(ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(conManager!=null){
            NetworkInfo[] infos=conManager.getAllNetworkInfo();
            if(infos!=null){
                for(int i=0;i<infos.length;i++){
                    if(infos[i].getState()== NetworkInfo.State.CONNECTED){
                        connectionOK=true;
                        break;
                    }
                }
            }
        }
        return connectionOK;
    }
}
