/*
 * Runs a one-on-one video call screen whose remote side is a recorded video played in a VideoView,
 * with the device camera as a local preview, a chat list, gift sending and call controls. onCreate
 * sets up views and window flags, then requestPermissions starts a 60-second connecting countdown
 * and prepares the video; once it is ready, the camera preview is built, a once-per-second timer
 * counts curTime and the server is told the call started. Most endings go through closeCall, which
 * runs its body at most once, and onDestroy reports curTime as the duration. OpenTok session,
 * publisher and subscriber callbacks are also implemented to publish, subscribe and tear down a
 * live session whenever mSession is set. Shared state lives in flags such as isSubscriber,
 * isClosed and isMessageScreen, and in static fields of OpenTokConfig.
 */
package go.dev.newui;

import android.content.Context;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.squareup.picasso.Picasso;

import go.dev.matchandtalk.R;
import go.dev.newui.adapters.NVideoMessageListAdapter;
import go.dev.newui.db.DBModel;
import go.dev.newui.models.NMessage;
import go.dev.newui.objects.GiftSliderManager;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.NUserData;
import go.dev.newui.objects.RingToneManager;
import go.dev.newui.permissions.AfterPermissionGranted;
import go.dev.newui.permissions.AppSettingsDialog;
import go.dev.newui.permissions.EasyPermissions;
import go.dev.newui.services.CallProcess;
import go.dev.newui.services.NewServiceList;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.MyPreference;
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

/**
 * Acts as its own listener for OpenTok session, publisher and subscriber video events and for
 * clicks on every control button, so all call state stays in the fields below.
 */
public class NVideoFCallActivity extends BaseActivity implements
        EasyPermissions.PermissionCallbacks, Session.SessionListener,
        PublisherKit.PublisherListener, SubscriberKit.VideoListener,
        View.OnClickListener {

    private static final String TAG = "NVideoCallActivity";
    // Delimiter wrapping a gift id inside a chat message
    private static final String REPLACE = "|~`§";
    /**
     * Request code given to the app-settings dialog shown when a permission is permanently denied.
     */
    private static final int RC_SETTINGS_SCREEN_PERM = 123;
    /**
     * Request code for the camera, microphone and internet request; requestPermissions carries it
     * in its annotation.
     */
    private static final int RC_VIDEO_APP_PERM = 124;
    /**
     * Stays null unless a session is set; onDisconnected clears it, and disconnectSession, onPause
     * and onResume check it before touching the session.
     */
    private Session mSession;
    /**
     * Camera publisher, built either in onConnected for a live session or in the video's prepared
     * callback as a local preview, and null until one of them runs.
     */
    private Publisher mPublisher;
    private Subscriber mSubscriber;
    private ImageView imgUser, btnSwapCamera, btnShowMessage, btnChangeMicrophone, btnCloseCamera, btnTurnMessageScreen, btnExit;
    private ImageButton btnSendGift;
    /**
     * Server id of the started call, filled from the fakeCallStart response; -1 means no id came
     * back, and videoEnded then sends nothing.
     */
    public int startedId = -1;
    public boolean sessionActive = false;
    private VideoView videoView;
    private RelativeLayout mPublisherViewContainer;
    private LinearLayout mSubscriberViewContainer, layoutCountDown, mlayoutConnecting, mLayoutTouchable,
            mLayoutMessageArea, txtTimerContainer;
    private TextView txtUserName, txtConnectingCountDown, txtAttentionMessage, txtTimer;
    private ImageView imgLoading;
    private ListView mListViewMessage;
    private EditText mEditMessage;
    /**
     * isSubscriber turns true once the remote video runs and stops the connecting countdown;
     * isClosed turns true in closeCall and stops the seconds timer; isMessageScreen is true while
     * the video views are shown; isSendLastMessage gates sendButtonClick.
     */
    private boolean isSendLastMessage, isSubscriber, isBeginCountDown, isShowMessage, isClosed, isMessageScreen;
    /**
     * curTime counts seconds since playback started and is sent as the duration; maxtTime is the
     * video length in whole seconds; curConnectTime counts countdown ticks up to maxtConnectTime.
     */
    private int curTime, maxtTime, curConnectTime, maxtConnectTime;
    private List<NMessage> messageList;
    private NVideoMessageListAdapter mMessageListAdapter;
    /**
     * lastMessageId starts at "0"; lastMessage holds the text being sent and is cleared by
     * sendMessage.
     */
    private String lastMessageId, lastMessage;
    private Animation rotate;
    private Toolbar toolbar;
    protected PowerManager.WakeLock mWakeLock;
    private GiftSliderManager giftSliderManager;
    /**
     * Publisher view visibility saved before the gift slider opens, so the slider's close callback
     * can restore it.
     */
    private int lastPublisherViewVisibility;
    /**
     * Dialog texts passed to closeCall, loaded once in onCreate.
     */
    private String closeMessageNoReply;
    private String closeMessageMaxTimeOut;
    private String closeMessageStreamDestoyed;
    private String closeMessageDeclined;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nvideof_call);
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // Keeps the screen on for the whole call; the partial wake lock below keeps the CPU
        // running and is released in onDestroy.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        mWakeLock.acquire();

        //Set the keyguard flags
        Window window = getWindow();
        // These flags let the call show over the lock screen and wake the display.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // The callback given here runs when the slider closes and puts the publisher view back to
        // the visibility saved when the gift button was pressed; it does nothing while there is no
        // publisher.
        giftSliderManager = new GiftSliderManager(findViewById(R.id.root), new CallBack() {
            @Override
            public void Invoke() {
                if (mPublisher != null) {
                    mPublisher.getView().setVisibility(lastPublisherViewVisibility);
                }
            }
        });

        videoView = findViewById(R.id.videoView);
        mPublisherViewContainer = findViewById(R.id.publisherview);
        mSubscriberViewContainer = findViewById(R.id.subscriberview);
        layoutCountDown = findViewById(R.id.layoutCountDown);
        // Initial layout: the connecting overlay and touch layer are shown, while countdown,
        // message area, chat list and timer stay hidden until the call runs.
        layoutCountDown.setVisibility(View.GONE);
        mlayoutConnecting = findViewById(R.id.layoutConnecting);
        mlayoutConnecting.setVisibility(View.VISIBLE);
        mLayoutTouchable = findViewById(R.id.layoutTouchable);
        mLayoutTouchable.setVisibility(View.VISIBLE);
        mLayoutMessageArea = findViewById(R.id.layoutMessageArea);
        mLayoutMessageArea.setVisibility(View.GONE);
        txtAttentionMessage = findViewById(R.id.txtAttentionMessage);
        txtAttentionMessage.setVisibility(View.GONE);
        txtConnectingCountDown = findViewById(R.id.txtConnectingCountDown);
        mListViewMessage = findViewById(R.id.listViewMessage);
        mListViewMessage.setVisibility(View.GONE);
        mEditMessage = findViewById(R.id.editMessage);
        txtTimerContainer = findViewById(R.id.txtTimerContainer);
        txtTimerContainer.setVisibility(View.GONE);
        txtTimer = findViewById(R.id.txtTimer);
        txtTimer.setVisibility(View.GONE);
        txtUserName = findViewById(R.id.txtUserName);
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
        // Microphone and camera toggles stay disabled until a publisher exists, since their
        // handlers call methods on mPublisher.
        btnChangeMicrophone.setEnabled(false);
        btnCloseCamera = findViewById(R.id.btnCloseCamera);
        btnCloseCamera.setOnClickListener(this);
        btnCloseCamera.setEnabled(false);
        btnExit = findViewById(R.id.btnExit);
        btnExit.setOnClickListener(this);
        imgUser = findViewById(R.id.imgUser);


        // isSendLastMessage starts true so the first message can be sent; isBeginCountDown true
        // lets the seconds timer count as soon as it starts.
        isSendLastMessage = true;
        isSubscriber = false;
        isClosed = false;
        isBeginCountDown = true;
        isShowMessage = true;
        isMessageScreen = true;
        curTime = 0;
        maxtTime = 0;
        // Both roles wait the same 60 seconds before the countdown ends the call with noReply.
        if (OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me) {
            maxtConnectTime = 60;
        } else {
            maxtConnectTime = 60;
        }
        curConnectTime = 0;
        lastMessageId = "0";
        lastMessage = "";
        messageList = new ArrayList<>();
        closeMessageNoReply = getString(R.string.closeMessageNoReply);
        closeMessageMaxTimeOut = getString(R.string.closeMessageMaxTimeOut);
        closeMessageStreamDestoyed = getString(R.string.closeMessageStreamDestoyed);
        closeMessageDeclined = getString(R.string.closeMessageDeclined);


        mMessageListAdapter = new NVideoMessageListAdapter(this, R.layout.row_video_message, messageList);
        mListViewMessage.setAdapter(mMessageListAdapter);

        // The loading image spins with an endless rotation until subscribeToStream clears it.
        rotate = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation_infinity);
        imgLoading = findViewById(R.id.imgLoading);
        imgLoading.setAnimation(rotate);

        txtUserName.setText(OpenTokConfig.otherUsername);


        // The other user's photo is loaded only when a URL is set.
        if (StringUtils.isNotEmpty(OpenTokConfig.otherUserPhoto)) {
            Picasso.get().load(OpenTokConfig.otherUserPhoto).into(imgUser);
        }

        // A sent gift is added to the local chat as the user's own message with isGift and giftId
        // set, and the list is opened to show it.
        giftSliderManager.addOnSendGiftCallback(new CallBackWithArgument<DBModel.Gift>() {
            @Override
            public void Invoke(DBModel.Gift gift) {
                NMessage nMessage = new NMessage();
                nMessage.userName = getString(R.string.video_message_me);
                nMessage.content = "(" + gift.toString() + ") " + getString(R.string.video_send_gift_message);
                nMessage.type = false;
                nMessage.isGift = true;
                nMessage.giftId = gift.id;
                messageList.add(nMessage);
                mMessageListAdapter.notifyDataSetChanged();
                openMessageList();
            }
        });

        // Returning true consumes every touch on this layer; a press toggles the chat list, but
        // only while the video screen rather than the message-only screen is up.
        mLayoutTouchable.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isMessageScreen) {
                        if (isShowMessage) {
                            closeMessageList();
                        } else {
                            openMessageList();
                        }
                    }
                }
                return true;
            }
        });


        // Tapping a chat row toggles the list the same way as touching the video area.
        mListViewMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if (isMessageScreen) {
                    if (isShowMessage) {
                        closeMessageList();
                    } else {
                        openMessageList();
                    }
                }
            }
        });
        // Any ringtone still playing is stopped before the call-waiting tone starts; it is stopped
        // again when the video starts or the call closes.
        RingToneManager.getInstance().closeRingtone();
        RingToneManager.getInstance().playCallWaiting(this);
        // Permissions gate everything else: the countdown and video start only from
        // requestPermissions once all three are granted.
        requestPermissions();

    }

    /**
     * Tells the server the call started, with the other user's id and video id, and keeps the
     * returned callInfo.id in startedId for videoEnded; a reply without callInfo or id leaves
     * startedId at -1, and a parse error is only printed.
     */
    private void videoStarted() {
        HashMap hashMap = new HashMap();
        hashMap.put("id", OpenTokConfig.otherUserId + "");
        hashMap.put("video_id", OpenTokConfig.otherUserVideoId + "");
        CustomRequest req = new CustomRequest().url(NewServiceList.fakeCallStart).parameters(hashMap);
        new RequestHandler(this).request(req, new CallbackHandler<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.out.println("response = " + response);
                if (response.has("callInfo")) {
                    try {
                        JSONObject info = response.getJSONObject("callInfo");
                        if (info.has("id")) {
                            startedId = info.getInt("id");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Reports the end of the call with curTime as the duration in seconds, for example "95" after
     * 95 timer ticks, under the id from videoStarted; the reply is ignored.
     */
    private void videoEnded() {
        if (startedId == -1) {
            return;
        }
        HashMap hashMap = new HashMap();
        hashMap.put("duration", curTime + "");
        hashMap.put("id", startedId + "");
        CustomRequest req = new CustomRequest().url(NewServiceList.fakeCallEnd).parameters(hashMap);
        new RequestHandler(this).request(req, new CallbackHandler<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        });
    }


    /**
     * Dispatches clicks by comparing the view with each stored button.
     */
    @Override
    public void onClick(View view) {
        if (view == btnSwapCamera) {
            swapCamera();
        } else if (view == btnCloseCamera) {
            onOffCamera();
        } else if (view == btnShowMessage) {
            try {
                // Switches between the video screen and a message-only screen: the video
                // containers are hidden and the chat opens, or the reverse. mPublisher is set only
                // once the video is prepared, so a tap before that throws on its view and the
                // catch logs it.
                if (isMessageScreen) {
                    mPublisherViewContainer.setVisibility(View.GONE);
                    mPublisher.getView().setVisibility(View.GONE);
                    mSubscriberViewContainer.setVisibility(View.GONE);
                    isMessageScreen = false;
                    openMessageList();
                } else {
                    mPublisherViewContainer.setVisibility(View.VISIBLE);
                    mPublisher.getView().setVisibility(View.VISIBLE);
                    mSubscriberViewContainer.setVisibility(View.VISIBLE);
                    isMessageScreen = true;
                    closeMessageList();
                }
            } catch (Exception e) {
                AppUtil.printError(e);
            }
        } else if (view == btnChangeMicrophone) {
            changeStateMicrophone();
        } else if (view == btnSendGift) {
            // The publisher view is drawn above the window, so it is hidden while the gift slider
            // shows, after saving its visibility for the slider's close callback.
            AppUtil.collapseKeyboard(mEditMessage);
            if (mPublisher != null) {
                lastPublisherViewVisibility = mPublisher.getView().getVisibility();
                mPublisher.getView().setVisibility(View.GONE);
            }
            giftSliderManager.show(OpenTokConfig.otherUserId);
        } else if (view == btnExit) {
            // Exit asks for confirmation first. A caller who never got a subscriber ends with
            // callerCancelled; every other case ends with callClosed.
            NDialog.show(getString(R.string.Closing), NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
                @Override
                public void Invoke() {
                    if (OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me) {
                        if (mSubscriber == null) {
                            closeCall(AppParameters.CallActionTypes.callerCancelled);
                        } else {
                            closeCall(AppParameters.CallActionTypes.callClosed);
                        }
                    } else {
                        closeCall(AppParameters.CallActionTypes.callClosed);
                    }
                }
            });

        }
    }

    /**
     * Toggles whether the publisher sends audio and swaps the icon to match; a null publisher
     * throws and is only logged.
     */
    private void changeStateMicrophone() {
        try {
            if (mPublisher.getPublishAudio()) {
                mPublisher.setPublishAudio(false);
                btnChangeMicrophone.setImageResource(R.mipmap.ic_call_mic_close);
            } else {
                mPublisher.setPublishAudio(true);
                btnChangeMicrophone.setImageResource(R.mipmap.ic_call_mic_open);
            }
        } catch (Exception e) {
            AppUtil.printError(e);
        }
    }

    /**
     * Switching camera takes effect only after the remote video runs, when isSubscriber is true.
     */
    private void swapCamera() {
        try {
            if (isSubscriber) {
                mPublisher.cycleCamera();
            }
        } catch (Exception e) {
            AppUtil.printError(e);
        }
    }

    /**
     * Toggles whether the publisher sends video and swaps the icon to match; a null publisher
     * throws and is only logged.
     */
    private void onOffCamera() {
        try {
            if (mPublisher.getPublishVideo()) {
                mPublisher.setPublishVideo(false);
                btnCloseCamera.setImageResource(R.mipmap.ic_call_cam_allow);
            } else {
                mPublisher.setPublishVideo(true);
                btnCloseCamera.setImageResource(R.mipmap.ic_call_cam_close);
            }
        } catch (Exception e) {
            AppUtil.printError(e);
        }
    }

    /**
     * Pulls a gift id out of a chat message of the form text, REPLACE, id, REPLACE. For
     * "Hi|~`§12|~`§", forReplace is "12|~`§", giftId is 12, the gift animation plays and the
     * result is {"Hi", "12"}. With one delimiter, or an id that doesn't parse, the first entry
     * becomes the generic gift text and the second stays empty.
     */
    private String[] parseGiftMessage(String message) {
        String[] retMessage = {"", ""};
        try {
            if (message.contains(REPLACE)) {
                // indexOf below lastIndexOf means the delimiter occurs at least twice.
                if (message.indexOf(REPLACE) < message.lastIndexOf(REPLACE)) {
                    String forReplace = message.substring(message.indexOf(REPLACE) + REPLACE.length());
                    int giftId = Integer.parseInt(forReplace.substring(0, forReplace.lastIndexOf(REPLACE)));
                    giftSliderManager.onlySendGiftAnimation(giftId);
                    message = message.replace(REPLACE + giftId + REPLACE, "");
                    retMessage[0] = message;
                    retMessage[1] = String.valueOf(giftId);
                } else {
                    retMessage[0] = getString(R.string.message_get_gift);
                }

            } else {
                retMessage[0] = message;
            }
        } catch (Exception e) {
            AppUtil.printError(e);
            retMessage[0] = getString(R.string.message_get_gift);
        }

        return retMessage;
    }

    /**
     * Returns at once after the call closed. Otherwise it builds the sendText parameters from the
     * call key, lastMessageId and lastMessage, then reopens sending by setting isSendLastMessage
     * and clearing lastMessage.
     */
    private void sendMessage() {
        if (isClosed) {
            return;
        }
        Map params = new HashMap();
        params.put("call_key", OpenTokConfig.CALL_KEY);
        params.put("action", AppParameters.CallActionTypes.sendText.toString());
        params.put("lid", lastMessageId);
        params.put("text", lastMessage);
        isSendLastMessage = true;
        lastMessage = "";
    }

    private void startTimerToCountDownForPublisher() {
        System.out.println("TAG = startTimerToCountDownForPublisher");
    }

    /**
     * Starts a main-thread loop that runs at once and then every second: while isBeginCountDown is
     * true it shows curTime as HH:MM:SS and adds one, so curTime 3725 shows 01:02:05. Each call
     * starts its own loop, and each loop adds one to curTime per tick.
     */
    private void startTimeCounterForScriber() {
        System.out.println("TAG = startTimeCounterForScriber");
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isBeginCountDown) {
                    // Minutes and seconds are the remainders left after whole hours and whole
                    // minutes are taken off.
                    final long millis = (curTime * 1000);
                    final String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis),
                            TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                            TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txtTimer.setText(hms);
                            txtTimer.setVisibility(View.VISIBLE);
                            txtTimerContainer.setVisibility(View.VISIBLE);
                            System.out.println("TAG = VISIBLE");
                        }
                    });
                    curTime++;
                }
                // The loop ends on the first tick after closeCall sets isClosed.
                if (!isClosed) {
                    handler.postDelayed(this, 1000);
                }
            }
        }, 0);
    }

    /**
     * Loads the other user's video into the VideoView; reaching its end closes the call with
     * maxTimeout and the max-timeout text, and the prepared callback starts the call.
     */
    private void prepareVideo() {
        videoView.setVideoPath(OpenTokConfig.otherUserVideo);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                closeCall(AppParameters.CallActionTypes.maxTimeout, closeMessageMaxTimeOut);
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(final MediaPlayer mp) {
                // Stretches only horizontally, by the larger aspect ratio over the smaller, so
                // scaleX is always at least 1. A 1280x720 video (1.78) in a 1080x1920 view
                // (0.5625) gives 3.16; equal ratios give 1.
                float vRatio = (float) mp.getVideoWidth() / (float) mp.getVideoHeight();
                float cRatio = ((float) videoView.getWidth()) / ((float) videoView.getHeight());
                if (vRatio / cRatio >= 1) {
                    videoView.setScaleX(vRatio / cRatio);
                } else {
                    videoView.setScaleX(cRatio / vRatio);
                }
                // Prepared again once the screen comes back: the call is already set up, so the
                // video only plays on.
                if (isSubscriber) {
                    mp.start();
                    return;
                }
                // The camera publisher here is only a local preview: it is added to its container
                // but not published to any session.
                mPublisher = new Publisher.Builder(getApplicationContext()).build();
                mPublisher.getRenderer().setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
                mPublisherViewContainer.addView(mPublisher.getView());
                // A GLSurfaceView is put above the window so the preview is not covered by the
                // video.
                if (mPublisher.getView() instanceof GLSurfaceView) {
                    ((GLSurfaceView) mPublisher.getView()).setZOrderOnTop(true);
                }

                mlayoutConnecting.setVisibility(View.GONE);

                // Duration comes in milliseconds and integer division drops the remainder, so
                // 95400 ms becomes 95 seconds.
                maxtTime = Math.round(mp.getDuration() / 1000);
                mp.start();

                // The steps below run once per call: the tone stops, the timer starts, the
                // controls enable, and setting isSubscriber ends the connecting countdown and
                // sends any later prepare to the early return above.
                RingToneManager.getInstance().closeRingtone();
                startTimeCounterForScriber();
                startTimerToCountDownForPublisher();
                btnCloseCamera.setEnabled(true);
                btnChangeMicrophone.setEnabled(true);
                isSubscriber = true;
                startWaiting();
                // The start is reported after playback begins; its id is needed later by
                // videoEnded.
                videoStarted();

            }
        });
        videoView.setDrawingCacheEnabled(true);
    }

    /**
     * Shows the countdown only to the caller but runs it for both roles. Each second before the
     * remote video starts it shows the seconds left modulo 60 as two digits: at curConnectTime 0
     * that is "00" (60 s), then 59, 58 and on. After the tick at 60 the counter reaches 61 and the
     * call closes with noReply.
     */
    private void startConnectingToCountDown() {
        if (OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me) {
            layoutCountDown.setVisibility(View.VISIBLE);
        } else {
            layoutCountDown.setVisibility(View.GONE);
        }
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once isSubscriber is true a tick does nothing and doesn't repost, so the
                // countdown stops.
                if (!isSubscriber) {
                    final long millis = ((maxtConnectTime - curConnectTime) * 1000);
                    final String hms = String.format("%02d",
                            TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txtConnectingCountDown.setText(hms);
                        }
                    });
                    curConnectTime++;
                    if (curConnectTime <= maxtConnectTime) {
                        handler.postDelayed(this, 1000);
                    } else {
                        // The caller sees the no-reply text and the callee the stream-ended text.
                        if (OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me) {
                            closeCall(AppParameters.CallActionTypes.noReply, closeMessageNoReply);
                        } else {
                            closeCall(AppParameters.CallActionTypes.noReply, closeMessageStreamDestoyed);
                        }
                    }
                }
            }
        }, 0);
    }

    /**
     * Closes without a dialog: the empty message makes closeCall finish at once.
     */
    private void closeCall(AppParameters.CallActionTypes callAction) {
        closeCall(callAction, "");
    }

    /**
     * Ends the call at most once. The two OpenTokConfig flags are reset before the isClosed guard,
     * so they are cleared on every call, including a repeat from onStop. The duration event is
     * sent, the session or preview is torn down and the ringtone stops. A non-empty message is
     * shown in an OK dialog, and only its button finishes the activity.
     */
    private void closeCall(AppParameters.CallActionTypes callAction, String message) {
        OpenTokConfig.fromPush = false;
        OpenTokConfig.isReversed = false;
        if (isClosed) {
            return;
        }
        AnalyticsController.getInstance().sendActionToFirebase("call_duration", "duration", curTime + "");
        // Runs before isClosed is set. On the video-playback path there is no session, and it only
        // destroys the camera publisher.
        disconnectSession();
        isClosed = true;
        System.out.println("CALL_STATUS_LOG (closeCall) = " + callAction.toString());
        Map params = new HashMap();
        params.put("call_key", OpenTokConfig.CALL_KEY);
        params.put("action", callAction.toString());
        RingToneManager.getInstance().closeRingtone();
        if (!StringUtils.isEmpty(message)) {
            NDialog.show(message, NDialog.DialogTypeMultiOptions.OK, () -> {
                // A video that played to its end leads to the purchase screen; the analytics event
                // name depends on whether the user already has a subscription.
                if (callAction == AppParameters.CallActionTypes.maxTimeout) {
                    AnalyticsController.getInstance().sendActionToFirebase(NUserData.getInstance().getFinance().isSubscription() ? "live_mod_male_to_iap_page" : "live_mod_male_to_subscription_page");
                    BaseActivity.instance.startActivity(NPurchaseActivity.class);
                }
                finish();
                if (NMainActivity.instance == null) {
                    this.startActivity(NSplashActivity.class);
                }
            });

        } else {
            finish();
            if (NMainActivity.instance == null) {
                this.startActivity(NSplashActivity.class);
            }
        }
    }

    /**
     * Throws JSONException when the response has no callInfo object; the caller catches it.
     */
    private void logCallStatus(JSONObject response, String desc) throws JSONException {
        JSONObject callInfo = response.getJSONObject("callInfo");
        System.out.println("CALL_STATUS_LOG (" + desc + ") : " + callInfo);
    }

    /**
     * Passes the result on to EasyPermissions with this activity as the callbacks.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Only logs; the call setup runs from requestPermissions, which carries the
     * AfterPermissionGranted tag for this request code.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // When a permission can no longer be requested, a dialog offers to open the app settings
        // under RC_SETTINGS_SCREEN_PERM; otherwise nothing happens and the screen stays on the
        // connecting view.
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


    @AfterPermissionGranted(RC_VIDEO_APP_PERM)
    private void requestPermissions() {
        // All three permissions must be granted together before the countdown and the video start.
        String[] perms = {android.Manifest.permission.INTERNET, android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(this, perms)) {
            startConnectingToCountDown();
            prepareVideo();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_video_app),
                    RC_VIDEO_APP_PERM, perms);
        }
    }

    /**
     * Live-session path: builds a publisher that reports to this activity, shows its view and
     * publishes it to mSession, then enables the camera and microphone buttons.
     */
    @Override
    public void onConnected(Session session) {
        Log.d(TAG, "onConnected: Connected to session " + session.getSessionId());


        mPublisher = new Publisher.Builder(getApplicationContext()).build();
        mPublisher.setPublisherListener(this);


        mPublisher.getRenderer().setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
        mPublisherViewContainer.addView(mPublisher.getView());

        if (mPublisher.getView() instanceof GLSurfaceView) {
            ((GLSurfaceView) mPublisher.getView()).setZOrderOnTop(true);
        }

        mSession.publish(mPublisher);
        btnCloseCamera.setEnabled(true);
        btnChangeMicrophone.setEnabled(true);

        System.out.println("OpenTokConfig.who");
        System.out.println("OpenTokConfig.whoCall = " + OpenTokConfig.whoCall);
        System.out.println("OpenTokConfig.whoCall.me = " + OpenTokConfig.WhoCall.me);

        startWaiting();
    }


    /**
     * Clearing mSession makes disconnectSession, onPause and onResume skip the session.
     */
    @Override
    public void onDisconnected(Session session) {
        Log.d(TAG, "onDisconnected: disconnected from session " + session.getSessionId());
        mSession = null;

    }


    /**
     * A session error finishes the activity directly; closeCall then runs only from onStop, and
     * only when fromPush is false.
     */
    @Override
    public void onError(Session session, OpentokError error) {
        Log.d(TAG, "onError: Error (" + error.getMessage() + ") in session " +
                session.getSessionId());

        finish();
    }


    /**
     * Only the first remote stream is subscribed, and later ones are ignored while mSubscriber is
     * set. With SUBSCRIBE_TO_SELF the own stream is used instead, from onStreamCreated.
     */
    @Override
    public void onStreamReceived(Session session, Stream stream) {
        Log.d(TAG, "onStreamReceived: New stream " + stream.getStreamId() +
                " in session " + session.getSessionId());
        if (OpenTokConfig.SUBSCRIBE_TO_SELF) {
            return;
        }
        if (mSubscriber != null) {
            return;
        }
        sessionActive = true;
        subscribeToStream(stream);

    }

    /**
     * Reacts only when the dropped stream is the subscribed one: its view is removed, the
     * subscriber destroyed, the drop logged and the call closed with the stream-ended text, as
     * callClosed for the caller and callerCancelled for the callee.
     */
    @Override
    public void onStreamDropped(final Session session, final Stream stream) {
        Log.d(TAG, "onStreamDropped: Stream " + stream.getStreamId() +
                " dropped from session " + session.getSessionId());
        if (OpenTokConfig.SUBSCRIBE_TO_SELF) {
            return;
        }
        if (mSubscriber == null) {
            return;
        }
        if (mSubscriber.getStream() == null) {
            return;
        }
        if (mSubscriber.getStream().equals(stream)) {

            mSubscriberViewContainer.removeView(mSubscriber.getView());
            mSubscriber.destroy();
            mSubscriber = null;

            Map params = new HashMap();
            params.put("closeCall", "onStreamDropped");
            params.put("closeCall_1", OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me ? "whome" : "whoother");
            CallProcess.logCall(params, param -> {
            });

            if (OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me) {
                closeCall(AppParameters.CallActionTypes.callClosed, closeMessageStreamDestoyed);
            } else {
                closeCall(AppParameters.CallActionTypes.callerCancelled, closeMessageStreamDestoyed);
            }
        }

    }


    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        Log.d(TAG, "onStreamCreated: Own stream " + stream.getStreamId() + " created");
        if (!OpenTokConfig.SUBSCRIBE_TO_SELF) {
            return;
        }
        subscribeToStream(stream);
    }

    /**
     * Losing the own stream ends the call with streamDestroyed, unless it is already closed.
     */
    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        Log.d(TAG, "onStreamDestroyed: Own stream " + stream.getStreamId() + " destroyed");
        closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageStreamDestoyed);
    }

    /**
     * A publisher error finishes the activity directly, like a session error.
     */
    @Override
    public void onError(PublisherKit publisherKit, OpentokError error) {
        Log.d(TAG, "onError: Error (" + error.getMessage() + ") in publisher");
        finish();
    }

    /**
     * The subscriber view is added once video data arrives; if it is already attached or
     * mSubscriber is null, the call throws and the catch logs it.
     */
    @Override
    public void onVideoDataReceived(SubscriberKit subscriberKit) {
        try {
            mSubscriber.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
            mSubscriberViewContainer.addView(mSubscriber.getView());
        } catch (Exception e) {
            AppUtil.printError(e);
        }
    }

    @Override
    public void onVideoDisabled(SubscriberKit subscriberKit, String reason) {
    }

    @Override
    public void onVideoEnabled(SubscriberKit subscriberKit, String reason) {
    }

    @Override
    public void onVideoDisableWarning(SubscriberKit subscriberKit) {
    }

    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
    }


    /**
     * Subscribes to the stream and, when video is subscribed, sets isSubscriber, which stops the
     * countdown, and reports "subscribed" to the server. The call UI switches to running only when
     * the reply's call_status is "running".
     */
    private void subscribeToStream(Stream stream) {
        mSubscriber = new Subscriber.Builder(this, stream).build();
        mSubscriber.setVideoListener(this);
        mSession.subscribe(mSubscriber);
        if (mSubscriber.getSubscribeToVideo()) {
            isSubscriber = true;
            Map params = new HashMap();
            params.put("call_key", OpenTokConfig.CALL_KEY);
            params.put("action", AppParameters.CallActionTypes.subscribed.toString());
            CallProcess.updateCall(params, param -> {
                try {
                    logCallStatus(param, "subscribed");
                    JSONObject jsonObject = param.getJSONObject("callInfo");
                    String call_status = jsonObject.getString("call_status");
                    System.out.println("CALL_STATUS_LOG (subscribed response) : " + call_status);
                    if (call_status.equals("running")) {
                        // The rate flag is set to 1 only if it was still 0.
                        if (MyPreference.getInstance().getInt(this, "is_app_rate_completed") == 0) {
                            MyPreference.getInstance().setInt(this, "is_app_rate_completed", 1);
                        }

                        mLayoutMessageArea.setVisibility(View.VISIBLE);

                        startPing();

                        txtAttentionMessage.setVisibility(View.VISIBLE);
                        // The attention text disappears after five seconds.
                        new Handler().postDelayed(() -> runOnUiThread(() -> txtAttentionMessage.setVisibility(View.GONE)), 5000);


                        // Picks the timer by role: a caller not reversed, or a callee reversed,
                        // gets the publisher countdown; a reversed caller, or a callee with
                        // WhoCall.other, gets the seconds counter. With whoCall none and not
                        // reversed, neither starts.
                        if ((OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me && !OpenTokConfig.isReversed) || (OpenTokConfig.whoCall != OpenTokConfig.WhoCall.me && OpenTokConfig.isReversed)) {
                            startTimerToCountDownForPublisher();
                        } else if ((OpenTokConfig.whoCall == OpenTokConfig.WhoCall.other) || (OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me && OpenTokConfig.isReversed)) {
                            startTimeCounterForScriber();
                        }

                        mlayoutConnecting.setVisibility(View.GONE);
                        imgLoading.setAnimation(null);
                    } else {
                        System.out.println("CALL_STATUS_LOG (belirsiz2) = " + call_status);
                    }
                } catch (JSONException e) {
                    AppUtil.printError(e);
                }
            });

        }
    }

    /**
     * Sends only when no earlier message is pending. Empty text is ignored; otherwise the field is
     * cleared, the text is added to the local list after the video_message_me string and a colon,
     * and sendMessage runs, which clears the pending flag again.
     */
    public void sendButtonClick(View v) {
        if (isSendLastMessage) {
            lastMessage = mEditMessage.getText().toString();
            if (StringUtils.isEmpty(lastMessage))
                return;
            mEditMessage.setText("");
            isSendLastMessage = false;
            NMessage nMessage = new NMessage();
            nMessage.userName = getString(R.string.video_message_me);
            nMessage.content = nMessage.userName + ": " + lastMessage;
            nMessage.type = false;
            messageList.add(nMessage);
            mMessageListAdapter.notifyDataSetChanged();
            openMessageList();
            sendMessage();
        }

    }

    /**
     * Makes the list fully opaque and visible, scrolls to the newest message and records
     * isShowMessage for the toggle handlers.
     */
    private void openMessageList() {
        mListViewMessage.setAlpha(1.0f);
        mListViewMessage.smoothScrollToPosition(mMessageListAdapter.getCount() - 1);
        mListViewMessage.setVisibility(View.VISIBLE);
        mLayoutMessageArea.setVisibility(View.VISIBLE);
        isShowMessage = true;
    }

    /**
     * Hides the keyboard, the list and the input area together and records isShowMessage as false.
     */
    private void closeMessageList() {
        AppUtil.collapseKeyboard(mEditMessage);
        mListViewMessage.setVisibility(View.GONE);
        mLayoutMessageArea.setVisibility(View.GONE);
        isShowMessage = false;
    }

    /**
     * Runs only while a session exists, so the duration analytics fire once. Subscriber and
     * publisher are torn down in separate try blocks so one failure doesn't block the other, and
     * the session is disconnected last. Without a session, the camera publisher of the video
     * playback is still destroyed.
     */
    private void disconnectSession() {
        if (mSession == null) {
            if (mPublisher != null) {
                mPublisherViewContainer.removeView(mPublisher.getView());
                mPublisher.destroy();
                mPublisher = null;
            }
            return;
        }
        // Duration events go out only on the session path; the VIP event is sent only when
        // isVipRandomCall is set.
        AnalyticsController.getInstance().sendActionToFirebaseWithFirst("first_call_duration", "first_call_duration", curTime + "");
        if (BaseActivity.instance.isVipRandomCall) {
            AnalyticsController.getInstance().sendActionToFirebase("vip_call_duration", "vip_call_duration", curTime + "");
        }

        if (mSubscriber != null) {
            try {
                mSubscriberViewContainer.removeView(mSubscriber.getView());
                mSession.unsubscribe(mSubscriber);
                mSubscriber.destroy();
                mSubscriber = null;
            } catch (Exception e) {
                AppUtil.printError(e);
            }
        }
        if (mPublisher != null) {
            try {
                mPublisherViewContainer.removeView(mPublisher.getView());
                mSession.unpublish(mPublisher);
                mPublisher.destroy();
                mPublisher = null;
            } catch (Exception e) {
                AppUtil.printError(e);
            }
        }

        mSession.disconnect();


    }

    /**
     * Back closes an open gift slider and shows the publisher view again; otherwise it acts like
     * the exit button and asks for confirmation.
     */
    @Override
    public void onBackPressed() {
        if (giftSliderManager != null) {
            if (GiftSliderManager.isOpen) {
                if (mPublisher != null) {
                    mPublisher.getView().setVisibility(View.VISIBLE);
                }
                giftSliderManager.hide();
            } else {
                btnExit.performClick();
            }
        } else {
            btnExit.performClick();
        }
    }


    private void startPing() {
    }

    private void startWaiting() {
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
     * Resumes the OpenTok session if there is one; errors are logged.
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
        } catch (Exception e) {
            AppUtil.printError(e);
        }
    }

    /**
     * Tears down the session only when the activity is finishing; a plain pause keeps the call.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        if (mSession == null) {
            return;
        }
        if (isFinishing()) {
            disconnectSession();
        }
    }

    /**
     * Leaving the screen ends the call unless it was opened from a push; a caller without a
     * subscriber cancels, every other case closes. closeCall clears fromPush, so after a
     * dialog-driven finish the next onStop also passes this check, finds isClosed set and returns
     * early, and whoCall is then reset to none.
     */
    @Override
    protected void onStop() {
        RingToneManager.getInstance().closeRingtone();
        Log.d(TAG, "onPause");
        if (!OpenTokConfig.fromPush) {
            if (OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me) {
                if (mSubscriber == null) {
                    closeCall(AppParameters.CallActionTypes.callerCancelled);
                } else {
                    closeCall(AppParameters.CallActionTypes.callClosed);
                }
            } else {
                closeCall(AppParameters.CallActionTypes.callClosed);
            }
            OpenTokConfig.whoCall = OpenTokConfig.WhoCall.none;
        }
        super.onStop();
    }

    /**
     * Final cleanup: stops the tone, clears the VIP flag, releases the wake lock from onCreate,
     * tears down any publisher or session, resets isReversed and reports the duration through
     * videoEnded.
     */
    @Override
    protected void onDestroy() {
        RingToneManager.getInstance().closeRingtone();
        Log.d(TAG, "onDestroy");
        BaseActivity.instance.isVipRandomCall = false;
        mWakeLock.release();
        disconnectSession();
        OpenTokConfig.isReversed = false;
        sessionActive = false;
        videoEnded();
        super.onDestroy();
    }
}
