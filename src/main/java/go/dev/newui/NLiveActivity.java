/*
 * Runs a live video-call screen that waits for incoming calls, joins each call's OpenTok session,
 * and lets the user accept, chat, send gifts and leave. A one-second idle loop posts "idle"
 * updates through CallProcess.updateCall until a reply carries a new call key, which opens a
 * Session. onStreamReceived then subscribes and publishes, and a "running" reply to "subscribed"
 * starts the one-second ping loop, the call timer and a ten-tick accept countdown. The flags
 * isClosed and isSubscriber, reset by loadActivity, decide which loop keeps going;
 * loadActivity(false) with disconnectSession returns the screen to waiting, and closeCall reports
 * the end once and finishes the activity.
 */
package go.dev.newui;

import android.Manifest;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

import go.dev.matchandtalk.R;
import go.dev.newui.adapters.NVideoMessageListAdapter;
import go.dev.newui.db.DBModel;
import go.dev.newui.models.NMessage;
import go.dev.newui.objects.GiftSliderManager;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.RingToneManager;
import go.dev.newui.permissions.AfterPermissionGranted;
import go.dev.newui.permissions.AppSettingsDialog;
import go.dev.newui.permissions.EasyPermissions;
import go.dev.newui.services.CallProcess;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.OpenTokConfig;

import alsarex.callback.CallBack;
import alsarex.callback.CallBackWithArgument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NLiveActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks, Session.SessionListener, PublisherKit.PublisherListener, SubscriberKit.VideoListener, View.OnClickListener {

    /**
     * Call key of the last session opened by the idle loop; an idle reply with the same key only
     * polls again instead of opening another session. It starts empty and loadActivity does not
     * reset it.
     */
    public String lastCallKey = "";

    private static final String TAG = "NVideoLiveActivity";
    private Session mSession;
    private Publisher mPublisher, mPublisherPreview;
    private Subscriber mSubscriber;
    private RelativeLayout mPublisherViewContainer, mPublisherPreviewContainer;
    protected PowerManager.WakeLock mWakeLock;
    private LinearLayout mSubscriberViewContainer;

    private LinearLayout mlayoutConnecting, publisherpreviewcontainer, mLayoutTouchable, mLayoutMessageArea;
    private TextView txtAttentionMessage;
    private TextView callingPerson;
    private String callingPersonText;
    private EditText mEditMessage;
    private ListView mListViewMessage;
    private NVideoMessageListAdapter mMessageListAdapter;
    private ImageView btnSwapCamera, btnShowMessage, btnTurnMessageScreen, btnChangeMicrophone, btnCloseCamera, btnExit;
    private ImageButton btnSendGift;
    private Button btnEndLiveMode, btnHere;

    private TextView txtTimer;

    private ImageView imgLoading;
    private Animation rotate;

    /**
     * curTime counts the seconds shown by the call timer; maxtConnectTime (set to 10 by
     * loadActivity) bounds curConnectTime in the accept countdown; lastPublisherViewVisibility
     * holds the publisher view's visibility saved when the gift slider opens.
     */
    private int maxtTime, curTime, maxtConnectTime, curConnectTime, lastPublisherViewVisibility;

    /**
     * isClosed guards every network loop and closeCall; isSubscriber stops the idle loop once a
     * stream is subscribed, and ends the ping loop once reset. loadActivity resets both to false.
     */
    private boolean isBeginCountDown, isSubscriber, isClosed, isShowMessage, isMessageScreen;
    private String lastMessageId;
    private String lastMessage;
    private List<NMessage> messageList;

    /**
     * Marker that encloses a gift id inside chat text; parseGiftMessage skips 4 characters past
     * its first occurrence, which is this marker's length.
     */
    private static final String REPLACE = "|~`§";

    private String closeMessageNoReply, closeMessageMaxTimeOut;
    private String closeMessageStreamDestoyed;
    private String closeMessageDeclined;

    /**
     * Request code given to the app-settings dialog shown when a permission has been permanently
     * denied.
     */
    private static final int RC_SETTINGS_SCREEN_PERM = 123;

    /**
     * Request code of the camera and microphone request; requestPermissions carries the same code
     * in its AfterPermissionGranted annotation.
     */
    private static final int RC_VIDEO_APP_PERM = 124;

    /**
     * Call timer created by startTimeCounterForScriber; loadActivity cancels it when the screen
     * goes back to waiting.
     */
    Handler handlerScriber;
    Runnable runnableScriber;

    /**
     * Accept countdown created by startAcceptButtonTimer; cancelled by btnHere's reply and by
     * loadActivity.
     */
    Handler handlerAcceptButton;
    Runnable runnableAcceptButton;

    /**
     * idleHandler reschedules startIdleLoop and pingHandler reschedules startPing; loadActivity
     * removes every pending ping callback from pingHandler.
     */
    public Handler idleHandler;
    public Handler pingHandler;

    private Toolbar toolbar;
    private GiftSliderManager giftSliderManager;

    /**
     * Gate for sendButtonClick: closed while a typed line is being handed to sendMessage and
     * reopened by sendMessage or loadActivity.
     */
    boolean isSendLastMessage;

    /**
     * True while an idle request awaits its reply, so another startIdleLoop call in that time
     * sends nothing.
     */
    public boolean idleRequestActive = false;

    public int screenHeight;
    public int screenWidth;

    /**
     * Builds the UI, keeps the device awake, enters the waiting state and asks for camera
     * permissions. Both handlers must exist before loadActivity(true), because it clears
     * pingHandler and starts the idle loop that reposts on idleHandler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nlive);

        // init toolbar
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // Keep the screen on and hold a partial wake lock
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        // The wake lock is held for the activity's whole life and released in onDestroy.
        mWakeLock.acquire();

        // Show over the lock screen and turn the screen on
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // gift slider manager
        giftSliderManager = new GiftSliderManager(findViewById(R.id.root), new CallBack() {
            // Runs when the gift slider closes and restores the visibility the gift button saved
            // before hiding the publisher view.
            @Override
            public void Invoke() {
                // show own camera
                if (mPublisher != null){
                    mPublisher.getView().setVisibility(lastPublisherViewVisibility);
                }
            }
        });

        // initialize view objects from your layout
        mPublisherViewContainer = findViewById(R.id.publisherview);
        mPublisherPreviewContainer = findViewById(R.id.publisherpreview);
        mSubscriberViewContainer = findViewById(R.id.subscriberview);
        publisherpreviewcontainer = findViewById(R.id.publisherpreviewcontainer);
        publisherpreviewcontainer.setVisibility(View.VISIBLE);
        mlayoutConnecting = findViewById(R.id.layoutConnecting);
        mLayoutTouchable = findViewById(R.id.layoutTouchable);
        mLayoutMessageArea = findViewById(R.id.layoutMessageArea);

        txtAttentionMessage = findViewById(R.id.txtAttentionMessage);
        callingPerson = findViewById(R.id.callingPerson);
        callingPerson.setVisibility(View.GONE);
        callingPerson.setText("");

        mListViewMessage = findViewById(R.id.listViewMessage);
        mEditMessage = findViewById(R.id.editMessage);
        txtTimer = findViewById(R.id.txtTimer);

        // toolbar buttons listeners
        btnSwapCamera = findViewById(R.id.btnSwapCamera);
        btnSwapCamera.setOnClickListener(this);
        btnSendGift = findViewById(R.id.btnSendGift);
        btnSendGift.setOnClickListener(this);
        btnShowMessage = findViewById(R.id.btnShowMessage);
        btnShowMessage.setOnClickListener(this);
        btnTurnMessageScreen = findViewById(R.id.btnTurnMessageScreen);
        btnTurnMessageScreen.setOnClickListener(this);
        btnChangeMicrophone = findViewById(R.id.btnChangeMicrophone);
        btnChangeMicrophone.setOnClickListener(this);
        // The microphone and camera toggles stay disabled until onConnected enables the toolbar.
        btnChangeMicrophone.setEnabled(false);
        btnCloseCamera = findViewById(R.id.btnCloseCamera);
        btnCloseCamera.setOnClickListener(this);
        btnCloseCamera.setEnabled(false);
        btnExit = findViewById(R.id.btnExit);
        btnExit.setOnClickListener(this);
        btnEndLiveMode = findViewById(R.id.btnEndLiveMode);
        btnEndLiveMode.setOnClickListener(this);
        btnHere = findViewById(R.id.btnHere);
        btnHere.setOnClickListener(this);

        // init
        idleHandler = new Handler();
        pingHandler = new Handler();

        // Needs every view above already found, since loadActivity hides them and binds a fresh
        // adapter to mListViewMessage.
        loadActivity(true);

        // Each gift sent from the slider is added to the chat as the user's own line (type false)
        // with its gift id, then the list is opened.
        giftSliderManager.addOnSendGiftCallback(new CallBackWithArgument<DBModel.Gift>() {
            @Override
            public void Invoke(DBModel.Gift gift) {

                NMessage m = new NMessage();
                m.userName = getString(R.string.video_message_me);
                m.content = "(" + gift.toString() + ") " + getString(R.string.video_send_gift_message);
                m.type = false;
                m.isGift = true;
                m.giftId = gift.id;
                messageList.add(m);
                mMessageListAdapter.notifyDataSetChanged();
                openMessageList();
            }
        });

        // A press on the video area toggles the chat list, only while isMessageScreen is true;
        // returning true consumes every touch event.
        mLayoutTouchable.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    if (isMessageScreen) {
                        if(isShowMessage) {
                            closeMessageList();
                        } else {
                            openMessageList();
                        }
                    }
                }
                return true;
            }
        });

        mListViewMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (isMessageScreen) {
                    if(isShowMessage) {
                        closeMessageList();
                    } else {
                        openMessageList();
                    }
                }
            }
        });

        // Every finish() in this class is paired with isLive = false, so the flag marks the time
        // this screen is up.
        isLive = true;

        // request permissions
        requestPermissions();

        // Screen size is measured last, after the permission request has been started.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
    }


    /**
     * Dispatches by the identity of the clicked view; each button is handled in its own branch.
     */
    @Override
    public void onClick(View v) {

        if(v == btnSwapCamera) {

            swapCamera();
        } else if(v == btnCloseCamera) {

            onOffCamera();
        } else if(v == btnShowMessage) {

            // With isMessageScreen true the video is showing, so a press hides both video
            // containers and shows the chat alone; a second press brings the video back and closes
            // the list.
            if(isMessageScreen) {
                mPublisherViewContainer.setVisibility(RelativeLayout.GONE);
                mSubscriberViewContainer.setVisibility(RelativeLayout.GONE);
                isMessageScreen = false;
                openMessageList();
            } else {
                mPublisherViewContainer.setVisibility(RelativeLayout.VISIBLE);
                mSubscriberViewContainer.setVisibility(RelativeLayout.VISIBLE);
                isMessageScreen = true;
                closeMessageList();
            }
        } else if(v == btnChangeMicrophone) {

            changeStateMicrophone();
        } else if(v == btnSendGift) {

            AppUtil.collapseKeyboard(mEditMessage);
            // The own camera is hidden while the slider is open; its previous visibility is kept
            // so the slider's close callback can restore it.
            giftSliderManager.show(OpenTokConfig.otherUserId);
            // hide own camera
            if(mPublisher != null){
                lastPublisherViewVisibility = mPublisher.getView().getVisibility();
                mPublisher.getView().setVisibility(View.GONE);
            }
        } else if (v == btnEndLiveMode) {
            // After confirmation the local preview is dropped; callerCancelled is reported only
            // when this side placed the call and no stream was subscribed yet, otherwise
            // liveClosed. closeCall then finishes the activity.
            NDialog.show((getString(R.string.Closing)), NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
                @Override
                public void Invoke() {
                    if (mPublisherPreview != null) {
                        mPublisherPreviewContainer.removeView(mPublisherPreview.getView());
                        mPublisherPreview.destroy();
                        mPublisherPreview = null;
                    }

                    if(OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me) {

                        if (mSubscriber == null) {
                            closeCall(AppParameters.CallActionTypes.callerCancelled);
                        }
                        else {
                            closeCall(AppParameters.CallActionTypes.liveClosed);
                        }
                    }
                    else {
                        closeCall(AppParameters.CallActionTypes.liveClosed);
                    }
                }});
        } else if(v == btnExit) {

            System.out.println("action_clicked");
            // Reports callClosed, then goes back to the waiting state on the UI thread and tears
            // the session down.
            Map postDataParamsForCheckStatus = new HashMap();
            // Sends live_id, call_key and callClosed; on the reply the reset and teardown run
            // through runOnUiThread because they touch views, and the ringtone is stopped.
            postDataParamsForCheckStatus.put("live_id", OpenTokConfig.LIVE_ID);
            postDataParamsForCheckStatus.put("call_key", OpenTokConfig.CALL_KEY);
            postDataParamsForCheckStatus.put("action", AppParameters.CallActionTypes.callClosed.toString());

            CallProcess.updateCall(postDataParamsForCheckStatus, new CallBackWithArgument<JSONObject>() {
                @Override
                public void Invoke(JSONObject response) {
                    NLiveActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            loadActivity(false);
                            disconnectSession();
                        }
                    });
                    RingToneManager.getInstance().closeRingtone();
                }

            });
        } else if(v ==btnHere) {

            // Accepting sends liveAccept with only the live id; the reply hides the accept UI,
            // stops the ring and cancels the countdown so it never reports liveNotFound.
            Map postDataParamsForCheckStatus = new HashMap();
            postDataParamsForCheckStatus.put("live_id", OpenTokConfig.LIVE_ID);
            postDataParamsForCheckStatus.put("action", AppParameters.CallActionTypes.liveAccept.toString());

            CallProcess.updateCall(postDataParamsForCheckStatus, new CallBackWithArgument<JSONObject>() {
                @Override
                public void Invoke(JSONObject response) {

                    btnHere.setVisibility(View.GONE);
                    callingPerson.setVisibility(View.GONE);
                    // Undoes the mute applied in subscribeToStream's running branch, so the caller
                    // is heard only after accepting.
                    mSubscriber.setSubscribeToAudio(true);
                    RingToneManager.getInstance().closeRingtone();

                    handlerAcceptButton.removeCallbacks(runnableAcceptButton);
                }
            });
        }
    }

    /**
     * Flips whether audio is published and swaps the icon to match; with no publisher yet the call
     * throws and the exception is only printed.
     */
    private void changeStateMicrophone() {

        try {
            if(mPublisher.getPublishAudio()){
                mPublisher.setPublishAudio(false);
                btnChangeMicrophone.setImageResource(R.mipmap.ic_call_mic_close);

            }else{
                mPublisher.setPublishAudio(true);
                btnChangeMicrophone.setImageResource(R.mipmap.ic_call_mic_open);
            }
        }
        catch (Exception e)
        {
            AppUtil.printError(e);
        }
    }

    /**
     * The publisher exists only after subscribeToStream, which also sets isSubscriber, so the
     * local preview is never cycled here.
     */
    private void swapCamera() {

        try {
            // sadece subscriber (diger kullanicinin videosunu gosterirken) kamerayi cevirebilir
            if(isSubscriber) {
                mPublisher.cycleCamera();
            }
        }catch (Exception e) {AppUtil.printError(e);}
    }

    /**
     * Flips whether video is published and swaps the icon; disconnectSession later resets this
     * icon to its default.
     */
    private void onOffCamera() {

        try
        {
            if(mPublisher.getPublishVideo()){
                mPublisher.setPublishVideo(false);
                btnCloseCamera.setImageResource(R.mipmap.ic_call_cam_allow);
            }else{
                mPublisher.setPublishVideo(true);
                btnCloseCamera.setImageResource(R.mipmap.ic_call_cam_close);
            }
        }
        catch (Exception e) {AppUtil.printError(e);}
    }

    /**
     * Sends one "idle" request and schedules the next poll from its reply, so at most one idle
     * request is in flight. Returns at once after a stream is subscribed or the call is closed.
     */
    private void startIdleLoop() {

        if(isSubscriber || isClosed) {
            return;
        }

        if(idleRequestActive) {
            return;
        }

        idleRequestActive = true;

        Map postDataParamsForCheckStatus = new HashMap();
        postDataParamsForCheckStatus.put("live_id", OpenTokConfig.LIVE_ID);
        postDataParamsForCheckStatus.put("action", AppParameters.CallActionTypes.idle.toString());
        final NLiveActivity activity = this;

        CallProcess.updateCall(postDataParamsForCheckStatus, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject response) {

                // Cleared before parsing, so a reply that throws JSONException still allows a
                // later call; no repoll is scheduled then, and polling resumes only when
                // loadActivity calls this again.
                idleRequestActive = false;

                try {
                    logCallStatus(response, "waiting");
                    JSONObject callInfo = response.getJSONObject("callInfo");

                        // Reply shapes: "waiting" keeps polling, "declined" closes with the
                        // declined message, any other status finishes the screen, and a missing
                        // call_status closes as streamDestroyed.
                        if(callInfo.has("call_status")) {
                            String callStatus = callInfo.getString("call_status");
                            if(callStatus.equals("waiting")) {
                                // Only waiting replies flagged live_call carry a token, session
                                // and key to join; other waiting replies simply poll again.
                                if(callInfo.has("live_call") && callInfo.getBoolean("live_call")){ // this is only for live call idle

                                    // These values are written to OpenTokConfig on every such
                                    // reply, even when the key matches and no new session is
                                    // opened.
                                    OpenTokConfig.TOKEN = callInfo.getString("call_token");
                                    OpenTokConfig.SESSION_ID = callInfo.getString("session_id");
                                    OpenTokConfig.CALL_KEY = callInfo.getString("call_key");

                                    JSONObject caller_info = callInfo.getJSONObject("caller");

                                    callingPersonText = "";

                                    // Example: lastCallKey is empty, a reply with key A opens a
                                    // session; the next reply with A only repolls; a reply with B
                                    // replaces the session with a new one.
                                    if(lastCallKey.equals("") || !lastCallKey.equals(OpenTokConfig.CALL_KEY)) {

                                        // call started from another side
                                        callingPersonText = caller_info.getString("user_name") + " " + getResources().getString(R.string.call_calling);
                                        OpenTokConfig.otherUsername = caller_info.getString("user_name");

                                        // initialize and connect to the session, in place of one
                                        // left by an earlier call that never came through
                                        disconnectSession();
                                        mSession = new Session.Builder(NLiveActivity.this, "YOUR_OPENTOK_API_KEY", OpenTokConfig.SESSION_ID).build();
                                        mSession.setSessionListener(activity);
                                        mSession.connect(OpenTokConfig.TOKEN);
                                        lastCallKey = OpenTokConfig.CALL_KEY;
                                        // Polling goes on until the stream is subscribed, so a caller who leaves
                                        // first does not leave the screen waiting for nothing.
                                        idleHandler.postDelayed(() -> startIdleLoop(), 1000);
                                    } else {
                                        // isClosed can turn true while the request is pending;
                                        // then the call is closed with the stream-destroyed
                                        // message instead of polling again.
                                        if(isClosed) {
                                            closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageStreamDestoyed);
                                        } else {
                                            idleHandler.postDelayed(new Runnable() {
                                                public void run() {
                                                    startIdleLoop();
                                                }
                                            }, 1000);
                                        }
                                    }
                                }
                                else {
                                    // Same rule as above for waiting replies that are not flagged
                                    // as live calls.
                                    if(isClosed) {
                                        closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageStreamDestoyed);
                                    } else {
                                        idleHandler.postDelayed(new Runnable() {
                                            public void run() {
                                                startIdleLoop();
                                            }
                                        }, 1000);
                                    }
                                }
                            } else if(callStatus.equals("declined")) {
                                // red edilmis cagri
                                closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageDeclined);
                            } else {
                                // cagri kapali, daha fazla handle edilmesine gerek yok
                                isLive = false;
                                // Any status other than waiting or declined ends the screen, and
                                // the splash screen is started when NMainActivity.instance is
                                // null.
                                finish();

                                if(NMainActivity.instance == null) {

                                    startActivity(NSplashActivity.class);
                                }
                            }
                        }
                        else {
                            System.out.println("CALL_STATUS_LOG (waiting) = there isnt call_status");

                            // A reply without call_status is treated as a lost stream.
                            closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageStreamDestoyed);
                        }

                } catch (JSONException e) {
                    AppUtil.printError(e);
                }

            }
        });
    }

    /**
     * Heartbeat during a running call, sent every 1000 ms. It sends lid (the id of the last
     * received chat line) so the reply can carry the next chat line. The loop ends on close, on a
     * return to waiting, on "stopped", on a reply without call_status, on any other status, or on
     * a JSON error.
     */
    private void startPing() {

        // A ping left from a call that has gone back to waiting ends its loop here.
        if(isClosed || !isSubscriber) {
            return;
        }

        // lid starts at "0" after loadActivity and follows the id of each received chat line, so
        // every ping asks for the line after it.
        Map postDataParamsForCheckStatus = new HashMap();
        postDataParamsForCheckStatus.put("call_key", OpenTokConfig.CALL_KEY);
        postDataParamsForCheckStatus.put("action", AppParameters.CallActionTypes.ping.toString());
        postDataParamsForCheckStatus.put("lid", lastMessageId);
        postDataParamsForCheckStatus.put("live_id", OpenTokConfig.LIVE_ID);

        CallProcess.updateCall(postDataParamsForCheckStatus, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject response) {

                // yanitta hala isClosed false ise ping gonderilebilir
                if(isClosed) {

                } else {

                    // logCallStatus throws when callInfo is missing, which skips the rest of this
                    // block and ends the loop.
                    try {
                        logCallStatus(response, "ping");
                        JSONObject callInfo = response.getJSONObject("callInfo");

                        if(callInfo.has("call_status")) {
                            String callStatus = callInfo.getString("call_status");

                            // max_time, when present, replaces maxtTime on every ping reply.
                            if(callInfo.has("max_time")) {
                                maxtTime = callInfo.getInt("max_time");
                            }

                            // The first reply with a call_status makes the call timer start
                            // showing and counting.
                            if(!isBeginCountDown) {
                                isBeginCountDown = true;
                            }

                            if(callStatus.equals("running")) {
                                // Chat thread

                                if(callInfo.has("chat") && callInfo.getString("chat").length() > 0) {

                                    // Newlines are dropped before parsing, and lastMessageId moves
                                    // forward so the next ping does not return this line again.
                                    String message = callInfo.getString("chat").replace("\n", "");

                                    lastMessageId = callInfo.getString("lid");

                                    // Any marker marks the line as a gift, even a single one;
                                    // parseGiftMessage then returns an empty gift id.
                                    boolean isGift = message.contains(REPLACE);
                                    String messageAndGiftId[] = parseGiftMessage(message);
                                    String messageParsed = messageAndGiftId[0];
                                    String giftId = messageAndGiftId[1];


                                    NMessage m = new NMessage();
                                    m.userName = OpenTokConfig.otherUsername;
                                    m.content = m.userName + ": " + messageParsed;
                                    // type true marks a line from the other user; own lines use
                                    // false.
                                    m.type = true;
                                    m.isGift = isGift;
                                    m.giftId = giftId;

                                    messageList.add(m);
                                    mMessageListAdapter.notifyDataSetChanged();
                                    openMessageList();
                                }

                                // continue pinging
                                pingHandler.postDelayed(new Runnable() {
                                    // Only a running reply reschedules the ping; every other
                                    // outcome lets the loop stop.
                                    public void run() {
                                        startPing();
                                    }
                                }, 1000);
                            } else if(callStatus.equals("stopped")) {
                                // kapatilmis call
                                // yine de idle (bekleme) moduna sokuyor
                                if(callInfo.has("message")) {
                                    String message = callInfo.getString("message");
                                }

                                // A stopped call goes back to waiting; loadActivity clears
                                // pingHandler and resets isSubscriber, which also ends this loop.
                                loadActivity(false);
                            }
                        }
                        else {
                            System.out.println("CALL_STATUS_LOG (ping) = there isnt call_status");

                            closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageStreamDestoyed);
                        }

                    } catch (JSONException e) {
                        AppUtil.printError(e);
                    }
                }
            }
        });
    }

    /**
     * Resets the screen and per-call state to waiting and restarts the idle loop. Called with true
     * once from onCreate and with false after a call ends; four of its five later callers follow
     * it with disconnectSession.
     */
    private void loadActivity(boolean isAppStart) {

        mLayoutMessageArea.setVisibility(View.GONE);
        txtAttentionMessage.setVisibility(View.GONE);
        mListViewMessage.setVisibility(View.GONE);
        txtTimer.setVisibility(View.INVISIBLE);

        btnHere.setVisibility(View.VISIBLE);
        btnHere.setEnabled(false);
        btnExit.setEnabled(false);

        mlayoutConnecting.setVisibility(View.VISIBLE);
        // Reopens sending, lets the idle loop run again (isSubscriber false), clears the closed
        // state, and shows the video screen with the list flagged open.
        isSendLastMessage = true;
        isSubscriber = false;
        isClosed = false;
        isBeginCountDown = false;
        isShowMessage = true;
        isMessageScreen = true;
        curTime = 0;
        maxtTime = 0;

        // The accept window is 10 ticks of one second each.
        maxtConnectTime = 10;
        curConnectTime = 0;

        // "0" is the lid sent before any chat line has been received.
        lastMessageId = "0";
        lastMessage = "";

        // A new list and adapter per reset drop the previous call's chat.
        messageList = new ArrayList<>();

        // Close messages are loaded here so they exist before any closeCall that shows them.
        closeMessageNoReply = getString(R.string.closeMessageNoReply);
        closeMessageMaxTimeOut = getString(R.string.closeMessageMaxTimeOut);
        closeMessageStreamDestoyed = getString(R.string.closeMessageStreamDestoyed);
        closeMessageDeclined = getString(R.string.closeMessageDeclined);
        mMessageListAdapter = new NVideoMessageListAdapter(this, R.layout.row_video_message, messageList);
        mListViewMessage.setAdapter(mMessageListAdapter);

        // Restarts the spinner shown with the connecting layout; subscribeToStream removes it when
        // the call runs.
        rotate = AnimationUtils.loadAnimation(this,R.anim.clockwise_rotation_infinity);
        imgLoading = findViewById(R.id.imgLoading);
        imgLoading.setAnimation(rotate);

        txtTimer.setText("");
        txtTimer.setVisibility(View.INVISIBLE);

        // disable camera and microphone buttons when reloading
        if(!isAppStart) {
            // On a reload the toggles go back to disabled; on first start onCreate already
            // disabled them.
            btnCloseCamera.setEnabled(false);
            btnChangeMicrophone.setEnabled(false);
        }

        // Stops the call timer, accept countdown and ping loop left from a previous call, so they
        // don't keep running in the waiting state.
        pingHandler.removeCallbacksAndMessages(null);
        // Null checks are needed because these timers exist only once a call has reached the
        // running state.
        if(handlerScriber != null && runnableScriber != null) {
            handlerScriber.removeCallbacks(runnableScriber);
        }

        if(handlerAcceptButton != null && runnableAcceptButton != null) {
            handlerAcceptButton.removeCallbacks(runnableAcceptButton);
        }

        // Started last, after the flags are reset, since startIdleLoop returns at once while
        // isSubscriber or isClosed is true.
        startIdleLoop();
    }

    /**
     * Shows a local-only camera preview, building it once; calls from permission grant,
     * onDisconnected and onStreamDropped reuse an existing preview through the null check.
     */
    private void openFaceCamera() {

        if (mPublisherPreview == null) {
            try {
                mPublisherPreview = new Publisher.Builder(this).build();
                mPublisherPreview.setPublisherListener(this);
                mPublisherPreview.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");
                mPublisherPreviewContainer.addView(mPublisherPreview.getView());
            }
            catch (Exception e)
            {
                System.out.println("openFaceCamera e.getMessage() = "+e.getMessage());
            }
        }
        // Runs even when building the preview failed, so the ring stops and the toolbar is
        // disabled either way.
        openPreview();
    }

    // parsed gift message, giftId
    // Codes used to send gifts.
    // |~`§75|~`§, |~`§83|~`§, |~`§84|~`§,
    // 75, 83, 84 are numbers showing the ID of the gift
    private String[] parseGiftMessage(String message) {

        // Returns {text, giftId} and plays the gift animation as a side effect. Example:
        // "hi|~`§75|~`§" gives temp "75|~`§", id 75 and {"hi", "75"}; a single marker, or a
        // non-number between markers (via the catch), gives the gift text with an empty id.
        String[] messageAndGiftId = new String[]{"",""};

        try {
            if (message.contains(REPLACE)) {

                // gift code is enclosed by two markers
                if (message.indexOf(REPLACE) < message.lastIndexOf(REPLACE)) {

                    // skip the first occurrence
                    String temp = message.substring(message.indexOf(REPLACE) + 4);

                    // get the gift id
                    int giftId = Integer.parseInt(temp.substring(0, temp.lastIndexOf(REPLACE)));

                    // play sending gift animation only
                    giftSliderManager.onlySendGiftAnimation(giftId);

                    // remove it from the received message
                    messageAndGiftId[0] = (message.replace(REPLACE + giftId + REPLACE, ""));
                    // The id is returned as text so it can be stored directly in NMessage.giftId.
                    messageAndGiftId[1] = String.valueOf(giftId);
                } else {

                    // only a single marker
                    messageAndGiftId[0] = getString(R.string.message_get_gift);
                }
            } else {
                // Text without a marker passes through unchanged with an empty gift id.
                messageAndGiftId[0] = message;
            }
        } catch (Exception ex) {
            AppUtil.printError(ex);
            messageAndGiftId[0] = getString(R.string.message_get_gift);
        }

        // Both slots are always non-null, since the array starts as two empty strings.
        return messageAndGiftId;
    }

    /**
     * Sends lastMessage as sendText with the current lid. The gate is reopened and lastMessage
     * cleared before the request, so the next send does not wait for the reply; when isClosed is
     * true it returns first, leaving the gate shut until loadActivity.
     */
    private void sendMessage() {

        if(isClosed) {
            return;
        }

        Map postDataParamsForCheckStatus = new HashMap();
        postDataParamsForCheckStatus.put("call_key", OpenTokConfig.CALL_KEY);
        postDataParamsForCheckStatus.put("action", AppParameters.CallActionTypes.sendText.toString());
        postDataParamsForCheckStatus.put("lid", lastMessageId);
        postDataParamsForCheckStatus.put("text", lastMessage);
        isSendLastMessage = true;
        // The map already holds the text, so clearing the field here does not change what is sent.
        lastMessage="";

        CallProcess.updateCall(postDataParamsForCheckStatus, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject response) {
                if(isClosed) {
                } else {
                    try {
                        logCallStatus(response, "send_message");
                    } catch (JSONException e) {
                        AppUtil.printError(e);
                    }
                }
            }
        });
    }

    /**
     * Ticks every second; while isBeginCountDown is true it shows curTime as hh:mm:ss and adds
     * one, and it stops rescheduling once isClosed is true. Example: curTime 3725 gives 1 hour, 62
     * − 60 = 2 minutes and 3725 − 3720 = 5 seconds, shown as "01:02:05".
     */
    private void startTimeCounterForScriber() {

        System.out.println("TAG = startTimeCounterForScriber");

        handlerScriber = new Handler();
        runnableScriber = new Runnable() {
            public void run() {

                if(isBeginCountDown == true) {

                    // Seconds are turned into milliseconds so TimeUnit can split them into hours,
                    // minutes and seconds.
                    long millis = curTime * 1000;

                    String hms = String.format("%02d:%02d:%02d",  TimeUnit.MILLISECONDS.toHours(millis),
                            TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                            TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));

                    // The text is set through runOnUiThread because it changes a view.
                    NLiveActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            txtTimer.setText(hms);
                            txtTimer.setVisibility(View.VISIBLE);
                            System.out.println("TAG = VISIBLE");
                        }
                    });

                    curTime++;
                }

                if(!isClosed) {
                    // continue counting
                    handlerScriber.postDelayed(this, 1000);
                }
                // aksi halde zaman sayimini durduruyoruz
            }
        };
        // The first tick runs at once rather than after a second.
        handlerScriber.postDelayed(runnableScriber, 0);
    }

    /**
     * Counts one tick per second; ticks 1 to 10 repost, and the eleventh, about ten seconds after
     * the first, reports liveNotFound when nobody accepted.
     */
    private void startAcceptButtonTimer() {

        // Each call gets the whole window.
        curConnectTime = 0;
        handlerAcceptButton = new Handler();
        runnableAcceptButton = new Runnable() {
            public void run() {

                // The counter is raised before the check, so the limit of 10 is reached on the
                // tenth tick and exceeded on the eleventh.
                curConnectTime++;

                if(curConnectTime <= maxtConnectTime) {

                    handlerAcceptButton.postDelayed(this, 1000);
                } else {

                    // do logic when passed on the set time
                    // means that accept button is not tapped

                    Map postDataParamsForCheckStatus = new HashMap();
                    // Tells the server the offered call was not taken, using both the live id and
                    // the call key.
                    postDataParamsForCheckStatus.put("live_id", OpenTokConfig.LIVE_ID);
                    postDataParamsForCheckStatus.put("call_key", OpenTokConfig.CALL_KEY);
                    postDataParamsForCheckStatus.put("action", AppParameters.CallActionTypes.liveNotFound.toString());

                    CallProcess.updateCall(postDataParamsForCheckStatus, new CallBackWithArgument<JSONObject>() {
                        @Override
                        public void Invoke(JSONObject response) {

                            // Back to waiting for the next call, with the untaken call's session
                            // torn down.
                            isSubscriber = false;
                            // Cleared here as well as in loadActivity, so the idle loop can resume
                            // on the reset below.
                            isClosed = false;
                            RingToneManager.getInstance().closeRingtone();
                            loadActivity(false);
                            disconnectSession();
                        }
                    });
                }
            }
        };
        handlerAcceptButton.postDelayed(runnableAcceptButton, 0);
    }

    /**
     * With no message closeCall finishes the activity at once, without a dialog.
     */
    private void closeCall(AppParameters.CallActionTypes userAction) {

        closeCall(userAction, "");
    }

    /**
     * Runs at most once until loadActivity clears isClosed: tears down the session, reports the
     * action, stops the ring and finishes the activity, after a dialog when a message is given.
     */
    private void closeCall(AppParameters.CallActionTypes userAction, String closeMessage) {

        if(isClosed) {
            return;
        }

        disconnectSession();

        // Set before the report goes out, so ping, idle and timer callbacks arriving afterwards
        // see the call as closed and stop.
        isClosed = true;

        System.out.println("CALL_STATUS_LOG (closeCall) = " + userAction.toString());

        Map postDataParamsForCheckStatus = new HashMap();
        postDataParamsForCheckStatus.put("call_key", OpenTokConfig.CALL_KEY);
        postDataParamsForCheckStatus.put("live_id", OpenTokConfig.LIVE_ID);
        postDataParamsForCheckStatus.put("action", userAction.toString());

        CallProcess.updateCall(postDataParamsForCheckStatus, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject response) {

                try {
                    logCallStatus(response, "closeCall");
                } catch (JSONException e) {
                    AppUtil.printError(e);
                }
            }
        });

        RingToneManager.getInstance().closeRingtone();


        // With a message the activity stays until the dialog's OK; a maxTimeout close opens the
        // purchase screen first.
        if(!StringUtils.isEmpty(closeMessage)) {
            NDialog.show(closeMessage, NDialog.DialogTypeMultiOptions.OK, new CallBack() {
                @Override
                public void Invoke() {

                    if (userAction == AppParameters.CallActionTypes.maxTimeout) {
                        BaseActivity.instance.startActivity(NPurchaseActivity.class);
                    }

                    isLive = false;
                    NLiveActivity.this.finish();

                    if (NMainActivity.instance == null) {
                        NLiveActivity.this.startActivity(NSplashActivity.class);
                    }
                }
            });
        } else {
            // The splash screen is started only when NMainActivity.instance is null.
            isLive = false;
            finish();

            if (NMainActivity.instance == null) {
                startActivity(NSplashActivity.class);
            }
        }
    }

    /**
     * Prints the reply's callInfo; it throws JSONException when callInfo is missing, so callers'
     * later reads in the same try are skipped.
     */
    private void logCallStatus(JSONObject response, String desc) throws JSONException {
        JSONObject callInfo = response.getJSONObject("callInfo");
        System.out.println("CALL_STATUS_LOG (" + desc + ") : " + callInfo);
    }

    /**
     * Puts the screen into preview mode: stops any ring, hides the caller's name and disables the
     * toolbar until onConnected.
     */
    public void openPreview(){
        RingToneManager.getInstance().closeRingtone();
        callingPerson.setVisibility(View.GONE);
        enableDisableToolbar(false);
    }

    /**
     * Sets six toolbar buttons together; the gift, accept and end-live buttons are not touched.
     */
    public void enableDisableToolbar(boolean mode){

        btnSwapCamera.setEnabled(mode);
        btnShowMessage.setEnabled(mode);
        btnTurnMessageScreen.setEnabled(mode);
        btnChangeMicrophone.setEnabled(mode);
        btnCloseCamera.setEnabled(mode);
        btnExit.setEnabled(mode);
    }

    /**
     * Hands the result to EasyPermissions, which calls back onPermissionsGranted or
     * onPermissionsDenied on this activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * A grant opens the preview; a second call finds the preview built and only repeats
     * openPreview.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
        openFaceCamera();
    }

    /**
     * Only a permanent denial leads to the settings dialog; a plain denial does nothing further
     * here.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this, getString(R.string.rationale_ask_again))
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setPositiveButton(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel), null /* click listener */)
                    .setRequestCode(RC_SETTINGS_SCREEN_PERM)
                    .build()
                    .show();
        }
    }

    /**
     * Called from onCreate: opens the preview at once when all three permissions are held,
     * otherwise asks for them with a rationale under request code 124.
     */
    @AfterPermissionGranted(RC_VIDEO_APP_PERM)
    private void requestPermissions() {
        String[] perms = { Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
        if (EasyPermissions.hasPermissions(this, perms)) {
            openFaceCamera();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_video_app), RC_VIDEO_APP_PERM, perms);
        }
    }

    /**
     * Enabling the toolbar here reverses openPreview, so the call buttons work only while a
     * session is connected.
     */
    @Override
    public void onConnected(Session session) {
        Log.d(TAG, "onConnected: Connected to session " + session.getSessionId());
        enableDisableToolbar(true);
    }

    @Override
    public void onDisconnected(Session session) {
        Log.d(TAG, "onDisconnected: disconnected from session " + session.getSessionId());
        // A late report of a session that a newer call has replaced leaves the newer one alone.
        if (session != mSession) {
            return;
        }
        // Clearing the field makes disconnectSession, onResume and onPause treat the screen as
        // having no session, and makes back press end live mode.
        mSession = null;
        // Publish to the local preview even when the Publisher & Subscriber are removed.
        openFaceCamera();
    }

    /**
     * A session error closes the call as liveClosed, which finishes the activity.
     */
    @Override
    public void onError(Session session, OpentokError opentokError) {
        Log.d(TAG, "onError: Error (" + opentokError.getMessage() + ") in session " + session.getSessionId());
        AppUtil.printError(opentokError.getMessage());
        closeCall(AppParameters.CallActionTypes.liveClosed);
        isLive = false;
        finish();
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        Log.d(TAG, "onStreamReceived: New stream " + stream.getStreamId() + " in session " + session.getSessionId());
        // With SUBSCRIBE_TO_SELF on, subscription goes through onStreamCreated with the own stream
        // instead.
        if (OpenTokConfig.SUBSCRIBE_TO_SELF) {
            return;
        }
        // Only the first remote stream is subscribed; later streams are ignored while a subscriber
        // exists.
        if (mSubscriber != null) {
            return;
        }
        subscribeToStream(stream);
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        Log.d(TAG, "onStreamDropped: Stream " + stream.getStreamId() + " dropped from session " + session.getSessionId());

        // A dropped stream sends the screen back to waiting, tears the session down and brings the
        // preview back.
        loadActivity(false);

        disconnectSession();
        openFaceCamera();
        if (OpenTokConfig.SUBSCRIBE_TO_SELF) {
            return;
        }
        if (mSubscriber == null) {
        }
    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, com.opentok.android.Stream stream) {
        Log.d(TAG, "onStreamCreated: Own stream " + stream.getStreamId() + " created");
        // This path subscribes only when SUBSCRIBE_TO_SELF is on.
        if (!OpenTokConfig.SUBSCRIBE_TO_SELF) {
            return;
        }
        subscribeToStream(stream);
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, com.opentok.android.Stream stream) {
        Log.d(TAG, "onStreamDestroyed: Own stream " + stream.getStreamId() + " destroyed");
    }

    /**
     * A publisher error finishes the screen directly; onStop then runs closeCall.
     */
    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        Log.d(TAG, "onError: Error (" + opentokError.getMessage() + ") in publisher");
        isLive = false;
        finish();
    }

    /**
     * Only logs; the other video callbacks below do nothing.
     */
    @Override
    public void onVideoDataReceived(SubscriberKit subscriberKit) {
        System.out.println("subscriberKit = " + subscriberKit);
    }

    @Override
    public void onVideoDisabled(SubscriberKit subscriberKit, String s) {
    }

    @Override
    public void onVideoEnabled(SubscriberKit subscriberKit, String s) {
    }

    @Override
    public void onVideoDisableWarning(SubscriberKit subscriberKit) {
    }

    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
    }

    /**
     * Subscribes to the remote stream, starts publishing this camera, then reports subscribed. A
     * running reply switches the screen to an incoming call with a ring and the accept countdown;
     * any other status goes back to waiting. Returns without effect when the session is gone.
     */
    private void subscribeToStream(Stream stream) {

        // The subscriber view goes in before subscribing, and the publisher is built and published
        // before the preview is dropped.
        if (mSession == null) {
            return;
        }

        mSubscriber = new Subscriber.Builder(NLiveActivity.this, stream).build();
        mSubscriber.setVideoListener(this);
        mSubscriber.setSubscribeToVideo(true);
        // Audio starts on here and is muted again in the running branch until the call is
        // accepted.
        mSubscriber.setSubscribeToAudio(true);
        mSubscriber.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");

        if (mSubscriber.getView() instanceof GLSurfaceView) {
        }

        mSubscriberViewContainer.addView(mSubscriber.getView());
        mSession.subscribe(mSubscriber);

        // The call's publisher is separate from the preview publisher, which is destroyed below.
        mPublisher = new Publisher.Builder(NLiveActivity.this).build();
        mPublisher.setPublisherListener(this);
        mPublisher.setPublishVideo(true);
        mPublisher.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");

        // keep own camera above the subscriber view
        if (mPublisher.getView() instanceof GLSurfaceView) {

            ((GLSurfaceView) mPublisher.getView()).setZOrderOnTop(true);
        }

        mPublisherViewContainer.addView(mPublisher.getView());
        mSession.publish(mPublisher);

        // The preview is removed only after the real publisher is in place, so a camera view stays
        // on screen.
        if (mPublisherPreview != null) {

            mPublisherPreviewContainer.removeView(mPublisherPreview.getView());
            mPublisherPreview.destroy();
            mPublisherPreview = null;
        }

        if(mSubscriber.getSubscribeToVideo()) {

            // Setting this ends the idle loop at its next turn and allows startPing and
            // swapCamera.
            isSubscriber = true;

            // subscribed

            Map postDataParamsForCheckStatus = new HashMap();
            postDataParamsForCheckStatus.put("call_key", OpenTokConfig.CALL_KEY);
            postDataParamsForCheckStatus.put("live_id", OpenTokConfig.LIVE_ID);
            postDataParamsForCheckStatus.put("action", AppParameters.CallActionTypes.subscribed.toString());

            CallProcess.updateCall(postDataParamsForCheckStatus, new CallBackWithArgument<JSONObject>() {
                @Override
                public void Invoke(JSONObject response) {

                    try {
                        NLiveActivity.this.logCallStatus(response, "subscribed");
                        JSONObject callInfo = response.getJSONObject("callInfo");
                        String callStatus = callInfo.getString("call_status");
                        String callKey = callInfo.getString("call_key");

                        System.out.println("CALL_STATUS_LOG (subscribed response) : " + callStatus);

                        // A running call switches to the incoming-call view: chat area, ping loop,
                        // attention text, timer, accept button with the caller's name, ring and
                        // countdown.
                        if(callStatus.equals("running")) {

                            mLayoutMessageArea.setVisibility(View.VISIBLE);
                            // The key from this reply replaces the one from the idle loop for
                            // later pings and reports.
                            OpenTokConfig.CALL_KEY = callKey;

                            startPing();

                            txtAttentionMessage.setVisibility(View.VISIBLE);
                            // The attention text stays for 5 seconds, then is hidden on the UI
                            // thread.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            txtAttentionMessage.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }, 5 * 1000);
                            startTimeCounterForScriber();
                            mlayoutConnecting.setVisibility(View.GONE);

                            imgLoading.setAnimation(null);

                            btnHere.setVisibility(View.VISIBLE);
                            callingPerson.setVisibility(View.VISIBLE);
                            callingPerson.setText(callingPersonText);
                            btnHere.setEnabled(true);
                            btnExit.setEnabled(true);

                            RingToneManager.getInstance().closeRingtone();

                            // The caller is muted while ringing; btnHere's reply turns audio back
                            // on.
                            mSubscriber.setSubscribeToAudio(false);
                            RingToneManager.getInstance().playCalling(getApplicationContext());
                            // Starts after the ring, so an unanswered call reports liveNotFound
                            // about ten seconds later.
                            startAcceptButtonTimer();
                        } else {
                            System.out.println("CALL_STATUS_LOG (belirsiz2) = " + callStatus);
                            // The call ended before it ran: back to waiting for the next one.
                            loadActivity(false);
                            // Torn down after loadActivity, matching the other return-to-waiting
                            // paths.
                            disconnectSession();
                        }
                    } catch (JSONException e) {
                        AppUtil.printError(e);
                    }
                }
            });
        }
    }

    /**
     * Adds the typed line to the chat as the user's own and sends it; does nothing while the gate
     * is shut or the field is empty, and an empty field leaves the gate open.
     */
    public void sendButtonClick(View v) {

        if(isSendLastMessage) {
            lastMessage = mEditMessage.getText().toString();

            if(StringUtils.isEmpty(lastMessage)) {
                return;
            }

            mEditMessage.setText("");
            // Shut before sendMessage, which reopens it unless the call is closed.
            isSendLastMessage = false;

            NMessage m = new NMessage();
            m.userName = getString(R.string.video_message_me);
            m.content = m.userName + ": " + lastMessage;
            m.type = false;
            messageList.add(m);
            mMessageListAdapter.notifyDataSetChanged();
            openMessageList();

            sendMessage();
        }
    }

    /**
     * Shows the chat list fully opaque and scrolls to its last line.
     */
    private void openMessageList() {

        mListViewMessage.setAlpha((float) 1.0);
        mListViewMessage.smoothScrollToPosition(mMessageListAdapter.getCount() - 1);
        mListViewMessage.setVisibility(View.VISIBLE);
        mLayoutMessageArea.setVisibility(View.VISIBLE);
        isShowMessage = true;
    }

    /**
     * Hides the keyboard along with the list so the video area is clear.
     */
    private void closeMessageList() {

        AppUtil.collapseKeyboard(mEditMessage);
        mListViewMessage.setVisibility(View.GONE);
        mLayoutMessageArea.setVisibility(View.GONE);
        isShowMessage = false;
    }

    /**
     * Removes the subscriber, then the publisher, then disconnects; mSession stays set until
     * onDisconnected clears it, and the local preview is not touched.
     */
    private void disconnectSession() {

        if (mSession == null) {
            return;
        }

        if (mSubscriber != null) {
            mSubscriberViewContainer.removeView(mSubscriber.getView());
            mSession.unsubscribe(mSubscriber);
            mSubscriber.destroy();
            mSubscriber = null;
        }

        if (mPublisher != null) {

            // Icons go back to camera-on and mic-open, the state of the next publisher built in
            // subscribeToStream.
            btnCloseCamera.setImageResource(R.mipmap.ic_call_cam_close);
            btnChangeMicrophone.setImageResource(R.mipmap.ic_call_mic_open);

            mPublisherViewContainer.removeView(mPublisher.getView());
            mSession.unpublish(mPublisher);
            mPublisher.destroy();
            mPublisher = null;
        }

        mSession.disconnect();
    }

    /**
     * The slider branch shows the publisher view again directly rather than restoring the saved
     * visibility.
     */
    @Override
    public void onBackPressed() {
        // if the gift slider is open, close it; else if a session exists, close the stream; otherwise end the live mode.
        if (giftSliderManager != null && GiftSliderManager.isOpen) {
            // show own camera
            if(mPublisher != null){
                mPublisher.getView().setVisibility(View.VISIBLE);
            }
            giftSliderManager.hide();
        } else if (mSession != null) {
            // end call
            btnExit.performClick();
        } else {
            // end live mode
            btnEndLiveMode.performClick();
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart");
        super.onRestart();
    }

    /**
     * Forwards resume to the session when one exists; exceptions are only printed.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        try {

            if (mSession == null) {
                return;
            }

            mSession.onResume();

        } catch (Exception ex) {
            AppUtil.printError(ex);
        }
    }

    /**
     * Forwards pause to the session when one exists.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        if (mSession == null) {
            return;
        }
        mSession.onPause();

        // When finishing, the session is torn down here rather than waiting for onDestroy.
        if (isFinishing()) {
            disconnectSession();
        }
    }

    /**
     * Leaving the foreground stops the ring and closes the call as liveClosed, which finishes the
     * activity unless it was already closed.
     */
    @Override
    protected void onStop() {
        
        RingToneManager.getInstance().closeRingtone();

        Log.d(TAG, "onStop");

        closeCall(AppParameters.CallActionTypes.liveClosed);

        // Resets who placed the call so the next screen starts with no caller side set.
        OpenTokConfig.whoCall = OpenTokConfig.WhoCall.none;

        // Drops the countdown runnable; loadActivity's null check then skips removing it.
        runnableAcceptButton = null;

        super.onStop();
    }

    /**
     * closeCall is a no-op here when onStop already closed the call, since isClosed is still set.
     */
    @Override
    protected void onDestroy() {
        
        RingToneManager.getInstance().closeRingtone();
        
        Log.d(TAG, "onDestroy");

        closeCall(AppParameters.CallActionTypes.liveClosed);

        // Releases the wake lock acquired in onCreate.
        mWakeLock.release();

        disconnectSession();
        isLive = false;

        super.onDestroy();

    }
}
