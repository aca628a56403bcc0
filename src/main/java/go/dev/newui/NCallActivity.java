/*
 * Shows an incoming call, rings until the call is answered, rejected or withdrawn, and hands an
 * accepted call to the voice or video call screen. onCreate wakes and unlocks the device, clears
 * earlier call notifications, and starts the ringtone plus a one-second loop that restarts it when
 * it is silent. On resume, until a call is confirmed, makeRequest asks the server through
 * CallProcess.poke. A positive reply fills OpenTokConfig with the call key and the caller, and
 * each positive reply sends the next poke at once. acceptCall and rejectCall act only after the
 * first positive reply and only once, and both close the screen. Two flags end the loops: isAccept
 * stops the poke chain, and isCancelRingToneControl stops the ring loop.
 */
package go.dev.newui;

import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;

import go.dev.matchandtalk.R;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.objects.NUserData;
import go.dev.newui.objects.RingToneManager;
import go.dev.newui.services.CallProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.OpenTokConfig;

import alsarex.callback.CallBackWithArgument;
import alsarex.utility.AppControl;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NCallActivity extends BaseActivity {

    /**
     * Set on accept, reject or destroy. While it is true, makeRequest returns at once, which ends
     * the poke chain.
     */
    private boolean isAccept;
    /**
     * True once the caller's name and photo are shown; after that, poke replies no longer reload
     * NUserData.
     */
    private boolean isUpdateViews;
    /**
     * Becomes true on the first positive poke reply. Until then, onResume polls and both buttons
     * do nothing.
     */
    private boolean isAvailableCalling;
    /**
     * Checked at the top of the ring loop in onCreate; once it is set, the next run stops the
     * loop.
     */
    private boolean isCancelRingToneControl;

    private String calltype, photo, userName, id;
    private MediaPlayer mediaPlayer;
    private ImageView imgPhoto;
    private TextView txtUserName;
    private Button btnAccept, btnReject;
    private Handler handler;
    private Runnable runnable;

    protected PowerManager.WakeLock mWakeLock;

    /**
     * Lets only the first tap on accept or reject act; it is never reset.
     */
    private boolean isClickSomeButton;

    public TextView reverseText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_ncall);

        Log.e("pushGeldi","NCallActivity");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the call rings; it is released in
        // onDestroy.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
        mWakeLock.acquire();

        Window window = this.getWindow();
        // These window flags let the screen show over the lock screen, dismiss a non-secure
        // keyguard and turn the display on.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        clearNotifications();

        init();
        // Ringing starts before the call type or the caller is known.
        RingToneManager.getInstance().playCalling(NCallActivity.this);

        isAccept = false;
        isUpdateViews = false;
        isAvailableCalling = false;
        isClickSomeButton = false;
        isCancelRingToneControl = false;

        calltype = getIntent().getStringExtra("call_type");
        // Without the extra the type stays empty until the poke reply gives it, and the voice
        // buttons show.
        if (StringUtils.isEmpty(calltype))
            calltype = "";
        // The button images are chosen only here, from the intent extra, and a call type that
        // arrives later in a poke reply does not change them. With no extra, the voice images show
        // even for a video call.
        if (calltype.equals("video")) {
            btnAccept.setBackgroundResource(R.mipmap.ic_call_video_accept);
            btnReject.setBackgroundResource(R.mipmap.ic_call_video_reject);
        } else {
            btnAccept.setBackgroundResource(R.mipmap.ic_call_voice_accept);
            btnReject.setBackgroundResource(R.mipmap.ic_call_voice_reject);
        }

        // A caller already stored by an earlier poke is shown at once.
        if(!StringUtils.isEmpty(OpenTokConfig.otherUsername))
            updateViews();

        handler = new Handler();

        // Restarts the ringtone every second until the call is answered or cancelled, or the screen
        // is destroyed
        handler.postDelayed(new Runnable() {
            public void run() {
                if(isCancelRingToneControl)
                    return;

                // The runnable keeps a reference to itself so it can post itself again; the first
                // run comes with no delay.
                runnable = this;

                if (!RingToneManager.getInstance().isPlaying())
                    RingToneManager.getInstance().playCalling(NCallActivity.this);
                // Posts itself again every 1000 ms. The check at the top is the only exit, so
                // isCancelRingToneControl must be set for the loop to end.
                handler.postDelayed(runnable, 1000);
            }
        }, 0);

    }

    VideoView vSurface;
    void prepareTheVideo(){
        vSurface = findViewById(R.id.surfaceView);

        vSurface.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.loginback_video_low));

        vSurface.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mPlayer) {
                mPlayer.setLooping(true);
                mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        return false;
                    }
                });
                mPlayer.setVolume(0, 0);
                mPlayer.seekTo(100);
                mPlayer.start();
            }
        });

        vSurface.setDrawingCacheEnabled(true);
        vSurface.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });
    }
    /**
     * Cancels every notification id stored under key "4" in AppParameters.PushControl, then
     * empties that list so the same ids are not cancelled twice.
     */
    private void clearNotifications() {
        if(AppParameters.PushControl.containsKey("4")) {
            for (int id : AppParameters.PushControl.get("4")) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(id);
            }

            AppParameters.PushControl.get("4").clear();
        }
        // Collapses the status bar through the hidden StatusBarManager API
        try {
            Object statusBarService = getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method collapse;
            // The hidden method is named collapsePanels from API 17 on and collapse before it. Any
            // reflection failure is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                collapse = statusbarManager.getMethod("collapsePanels");
            } else {
                collapse = statusbarManager.getMethod("collapse");
            }
            collapse.invoke(statusBarService);
        } catch (Exception ex) { }
    }
    private void init() {
        imgPhoto = findViewById(R.id.imgPhoto);
        txtUserName = findViewById(R.id.txtUserName);

        btnAccept = findViewById(R.id.btnAccept);
        btnReject = findViewById(R.id.btnReject);

        reverseText = findViewById(R.id.reverseText);
        reverseText.setVisibility(View.GONE);

        // Shows OpenTokConfig.callInfoText if the reversed flag is already set; a later poke reply
        // hides or replaces it.
        if(OpenTokConfig.isReversed) {
            reverseText.setText(OpenTokConfig.callInfoText);
            reverseText.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onResume() {
        // Each resume polls until a positive poke reply confirms the call; after that, resuming
        // does not poll again.
        if(!isAvailableCalling)
            makeRequest();

        super.onResume();
    }

    private void makeRequest() {

        System.out.println("CALL_STATUS_LOG : make request");
        // Polling stops once the call has been accepted or rejected, or the screen is destroyed.
        if(isAccept)
            return;

        // With no token in AppControl, the session is rebuilt from the stored user row. With no
        // stored user the app logs out, and the poke below is still sent.
        if(StringUtils.isEmpty(AppControl.Token)){
            DBModel.User currentUser = MatDB.getInstance(this).getUser();


            if(currentUser !=null){
                NUserData.getInstance().getInfo().setId(currentUser.id);
                NUserData.getInstance().getInfo().setUserName(currentUser.nickName);
                NUserData.getInstance().getInfo().setGender((byte) currentUser.gender);
                NUserData.getInstance().getAuth().setToken(currentUser.token);
            }
            else {
                AppUtil.logOut(this);
            }

        }

        // The poke carries no data. The reply carries result and, when result is true, callInfo.
        CallProcess.poke(null, arg -> {
            try {
                // Only until the views are filled does each reply reload the signed-in user's
                // data.
                if(!isUpdateViews)
                    NUserData.getInstance().loadUserInfo(arg);

                System.out.println("CALL_STATUS_LOG (ring tone)");


                if (arg.getBoolean("result")) {
                    JSONObject callInfo = arg.getJSONObject("callInfo");

                    // acceptCall and rejectCall send back the call key stored here.
                    OpenTokConfig.CALL_KEY = callInfo.getString("call_key");

                    // Replaces the intent's call type; acceptCall uses this value to choose the
                    // video or voice screen.
                    calltype = callInfo.getString("call_type");

                    // The reversed flag is cleared and set again only when the reply says so, and
                    // the hint text stays hidden unless it is.
                    OpenTokConfig.isReversed = false;

                    boolean isReversed = callInfo.getBoolean("is_reversed");

                    reverseText.setVisibility(View.GONE);
                    if(isReversed){
                        OpenTokConfig.isReversed = true;

                        reverseText.setText(callInfo.getString("incoming_call_info"));
                        reverseText.setVisibility(View.VISIBLE);
                    }

                    JSONObject userInfo = callInfo.getJSONObject("userInfo");

                    id = userInfo.getString("id");
                    userName = userInfo.getString("user_name");
                    photo = userInfo.getString("photo");

                    // Stores the caller in OpenTokConfig for the call screens; updateViews shows
                    // it only the first time.
                    OpenTokConfig.otherUserId = id;
                    OpenTokConfig.otherUsername = userName;
                    OpenTokConfig.otherUserPhoto = photo;

                    isAvailableCalling = true;

                    updateViews();

                    // Polls again at once, with no delay. The chain ends when isAccept is set or
                    // when a reply has result false.
                    makeRequest();

                } else {
                    // On a false result the screen closes, and the splash screen starts if
                    // NMainActivity.instance is null. The status is empty when absent, and only
                    // "no_reply" is logged to analytics.
                    String status = arg.has("status") ? arg.getString("status") : "";
                    if(status.equals("no_reply"))
                        AnalyticsController.getInstance().sendActionToFirebase("vip_call_decline");

                    isCancelRingToneControl = true;
                    finish();
                    if (NMainActivity.instance == null)
                        startActivity(NSplashActivity.class);
                }
            } catch (JSONException ex) {
                AppUtil.printError(ex);
            }
        });
    }

    public void acceptCall(View view) {
        System.out.println("CALL_STATUS_LOG : 1");

        // Both guards must pass: a poke must have confirmed the call, and no button may have been
        // tapped yet, so a double tap sends one request.
        if(!isAvailableCalling)
            return;

        System.out.println("CALL_STATUS_LOG : 2");
        if(isClickSomeButton)
            return;

        isClickSomeButton = true;

        if(OpenTokConfig.isReversed) {
            AnalyticsController.getInstance().sendActionToFirebase("vip_call_answer");
            AnalyticsController.getInstance().sendActionToFirebaseWithFirst("vip_call_first_answer");
        }

        if(instance.isLiveFake)
            AnalyticsController.getInstance().sendActionToFirebase("live_mod_male_call_open");

        System.out.println("CALL_STATUS_LOG : 3");

        // The ringtone stops before the request, and isAccept keeps any later poke reply from
        // sending another poke.
        RingToneManager.getInstance().closeRingtone();

        isAccept = true;

        System.out.println("CALL_STATUS_LOG : isAvailableCalling");

        Map<String, String> datas = new HashMap<String, String>();
        // The accept request carries only the key from the last positive poke.
        datas.put("call_key", OpenTokConfig.CALL_KEY);

        CallProcess.acceptCall(datas, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject arg) {
                try {
                    System.out.println("CALL_STATUS_LOG (accept call)");
                    // Only a true result opens a call screen; the session id and token from
                    // callInfo are stored in OpenTokConfig for it.
                    if (arg.getBoolean("result")) {

                        if(instance.isLiveFake)
                            instance.isLiveFakeHadCall = true;

                        JSONObject callInfo = arg.getJSONObject("callInfo");

                        OpenTokConfig.SESSION_ID = callInfo.getString("session_id");
                        OpenTokConfig.TOKEN = callInfo.getString("call_token");
                        OpenTokConfig.otherUserPhoto = photo;
                        // This side answers the call.
                        OpenTokConfig.whoCall = OpenTokConfig.WhoCall.other;

                        // A poke reply with call_type "video" opens NVideoCallActivity; any other
                        // value opens the voice screen.
                        if (calltype.equals("video")) {
                            startActivity(NVideoCallActivity.class);
                        } else {
                            startActivity(NVoiceCallActivity.class);
                        }
                    }
                    // Whatever the result, the ring loop stops and this screen closes.
                    isCancelRingToneControl = true;
                    finish();
                } catch (JSONException ex) {
                    AppUtil.printError(ex);
                    // A reply missing a key fails the accept: the screen closes all the same.
                    isCancelRingToneControl = true;
                    finish();
                }
            }
        });
    }

    public void rejectCall(View view) {
        System.out.println("CALL_STATUS_LOG : click reject");
        // Does nothing before the call is confirmed. Back calls this method with null, so Back
        // cannot close the ringing screen until then.
        if(!isAvailableCalling)
            return;

        if(isClickSomeButton)
            return;

        isClickSomeButton = true;

        AnalyticsController.getInstance().sendActionToFirebase("vip_call_decline");
        AnalyticsController.getInstance().sendActionToFirebaseWithFirst("vip_call_first_deny");
        if(instance.isLiveFake)
            AnalyticsController.getInstance().sendActionToFirebase("live_mod_male_call_decline");

        RingToneManager.getInstance().closeRingtone();

        // As in acceptCall: a poke reply still in flight starts no other poll, whose end would
        // start the splash screen again.
        isAccept = true;

        Map<String, String> datas = new HashMap<String, String>();
        datas.put("call_key", OpenTokConfig.CALL_KEY);
        // The reject request reuses the call key. The reply's result is read but not acted on.
        datas.put("action", AppParameters.CallActionTypes.reject.toString());

        CallProcess.updateCall(datas, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject arg) {
                try {
                    boolean result = arg.getBoolean("result");
                } catch (JSONException ex) {
                    AppUtil.printError(ex);
                }
            }
        });

        // The screen closes without waiting for the reply to the update.
        isCancelRingToneControl = true;
        finish();
        if (NMainActivity.instance == null)
            startActivity(NSplashActivity.class);
    }

    private void updateViews() {
        // Runs only once. Later calls, such as from each poke reply, leave the name and photo as
        // first shown.
        if(!isUpdateViews) {
            txtUserName.setText(OpenTokConfig.otherUsername);
            Glide.with(NCallActivity.this).load(OpenTokConfig.otherUserPhoto).into(imgPhoto);
            isUpdateViews = true;
        }
    }

    @Override
    protected void onStop() {
        // Stops the sound only: while isCancelRingToneControl is false, the ring loop starts the
        // ringtone again within a second.
        RingToneManager.getInstance().closeRingtone();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Ends the ringing loop and the poke chain, so they neither ring nor poll again, nor keep
        // this screen.
        isCancelRingToneControl = true;
        isAccept = true;
        RingToneManager.getInstance().closeRingtone();
        // Releases the wake lock acquired in onCreate.
        mWakeLock.release();
        reverseText.setVisibility(View.GONE);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back acts as a tap on reject.
        rejectCall(null);
    }
}
