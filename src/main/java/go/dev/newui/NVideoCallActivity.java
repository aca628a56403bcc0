/*
 * Runs a one-to-one OpenTok video call screen. It asks for network, camera and microphone
 * permissions, connects the session, publishes the local camera and subscribes to the first remote
 * stream. Alongside the media, it drives the call state through CallProcess.updateCall requests
 * keyed by OpenTokConfig.CALL_KEY: a repeating "waiting" request until a subscriber exists, one
 * "subscribed" request, then a repeating "ping" that also carries chat text and gifts, and a final
 * close action. The fields isClosed, isSubscriber and isBeginCountDown are shared by those request
 * loops and by the Handler-driven timers, and closeCall sets isClosed once so that every loop
 * stops and later close paths return early.
 */
package go.dev.newui;

import android.Manifest;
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

import androidx.appcompat.widget.Toolbar;

import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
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
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.CustomDialog;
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
 * Implements the session, publisher and subscriber-video listeners itself, so all OpenTok
 * callbacks arrive on this instance, and routes every button click through the single onClick
 * below.
 */
public class NVideoCallActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks,
        com.opentok.android.Session.SessionListener, PublisherKit.PublisherListener, SubscriberKit.VideoListener,
        View.OnClickListener {

    /**
     * Marker that wraps a gift id inside chat text, as marker, id, marker; parseGiftMessage skips
     * 4 characters after the first occurrence, which is this marker's length.
     */
    private static final String REPLACE = "|~`§";
    private String closeMessageNoReply;
    private String closeMessageMaxTimeOut;
    private String closeMessageStreamDestoyed;
    private String closeMessageDeclined;
    private Toolbar toolbar;
    private ImageButton btnSendGift;
    private ImageView btnShowMessage;
    private ImageView btnTurnMessageScreen;
    private ImageView btnChangeMicrophone;
    private ImageView btnCloseCamera;
    private ImageView imgUser;
    private ImageView imgLoading;
    private ImageView btnExit;
    private ImageView btnSwapCamera;
    private EditText mEditMessage;
    private TextView txtUserName;
    private LinearLayout mLayoutTouchable;
    private LinearLayout mLayoutMessageArea;
    private TextView txtAttentionMessage;
    private ListView mListViewMessage;
    private RelativeLayout mPublisherViewContainer;
    private LinearLayout mSubscriberViewContainer;
    private LinearLayout mlayoutConnecting;
    private LinearLayout layoutCountDown;
    private TextView txtTimer;
    private TextView txtConnectingCountDown;
    private NVideoMessageListAdapter mMessageListAdapter;
    /**
     * True when no outgoing text is pending; sendButtonClick clears it and sendMessage sets it
     * back before its request, so it stays false only if sendMessage returned early because the
     * call was closed.
     */
    boolean isSendLastMessage;
    /**
     * Set in subscribeToStream once the subscriber takes video; it ends the waiting loop and the
     * connect countdown, gates swapCamera, and picks the close action in onStop.
     */
    private boolean isSubscriber;
    /**
     * Set by closeCall and onDestroy; every request loop and timer checks it before scheduling
     * again.
     */
    private boolean isClosed;
    /**
     * Set by the first ping response that has a call_status; both call timers keep rescheduling
     * before that but count only after it.
     */
    private boolean isBeginCountDown;
    private LinearLayout txtTimerContainer;
    /**
     * True while the message list is visible; the tap handlers use it to toggle the list.
     */
    private boolean isShowMessage;
    /**
     * True while the video views are shown; only then do taps on the screen or the list toggle the
     * message list.
     */
    private boolean isMessageScreen;
    /**
     * Seconds counted by whichever call timer runs; also reported as the call duration on close
     * and in disconnectSession.
     */
    private int curTime;
    /**
     * Call limit in seconds taken from a ping's "max_time"; it stays 0 until a ping carries it.
     */
    private int maxtTime;
    /**
     * Seconds allowed for a subscriber to appear before the call closes as noReply.
     */
    private int maxtConnectTime;
    private int curConnectTime;
    /**
     * Sent as "lid" with each ping and sendText request and replaced by the "lid" of each received
     * chat; starts at "0".
     */
    private String lastMessageId;
    /**
     * Text handed from sendButtonClick to sendMessage, which clears it after building its request.
     */
    private String lastMessage;
    private List<NMessage> messageList;
    private GiftSliderManager giftSliderManager;
    /**
     * Publisher view visibility saved when the gift slider opens; the slider's close callback
     * restores it.
     */
    private int lastPublisherViewVisibility;
    private Publisher mPublisher;
    private Subscriber mSubscriber;
    /**
     * Partial wake lock acquired in onCreate and released in onDestroy.
     */
    protected PowerManager.WakeLock mWakeLock;
    private static final String TAG = "NVideoCallActivity";
    /**
     * Request code for the app settings dialog opened after a permission is permanently denied.
     */
    private static final int RC_SETTINGS_SCREEN_PERM = 123;
    /**
     * Request code for the camera/audio request; it also ties requestPermissions to its
     * AfterPermissionGranted annotation.
     */
    private static final int RC_VIDEO_APP_PERM = 124;
    private com.opentok.android.Session mSession;
    private Animation rotate;
    public boolean sessionActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nvideo_call);
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // Keeps the display on for the whole call, while the partial wake lock below keeps the CPU
        // running.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        mWakeLock.acquire();

        Window window = getWindow();
        // These flags let the call screen appear over the lock screen and turn the display on.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // The slider's close callback restores the publisher view saved in onClick; the null check
        // covers a slider closed before onConnected has created the publisher.
        giftSliderManager = new GiftSliderManager(findViewById(R.id.root), new CallBack() {
            @Override
            public void Invoke() {
                if (mPublisher != null)
                    mPublisher.getView().setVisibility(lastPublisherViewVisibility);
            }
        });

        mPublisherViewContainer = findViewById(R.id.publisherview);
        mSubscriberViewContainer = findViewById(R.id.subscriberview);
        layoutCountDown = findViewById(R.id.layoutCountDown);
        // Countdown, message area, attention text, list and timer start hidden; the connect
        // countdown, openMessageList, the subscribed response and the call timers show them later.
        layoutCountDown.setVisibility(View.GONE);
        mlayoutConnecting = findViewById(R.id.layoutConnecting);
        mLayoutTouchable = findViewById(R.id.layoutTouchable);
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
        // Microphone and camera buttons stay disabled until onConnected creates the publisher,
        // because their handlers call mPublisher directly.
        btnChangeMicrophone.setEnabled(false);

        btnCloseCamera = findViewById(R.id.btnCloseCamera);
        btnCloseCamera.setOnClickListener(this);
        btnCloseCamera.setEnabled(false);

        btnExit = findViewById(R.id.btnExit);
        btnExit.setOnClickListener(this);
        imgUser = findViewById(R.id.imgUser);


        isSendLastMessage = true;
        isSubscriber = false;
        isClosed = false;
        isBeginCountDown = false;
        isShowMessage = true;
        isMessageScreen = true;
        curTime = 0;
        maxtTime = 0;
        // Both branches set 60, so caller and callee wait the same 60 seconds for a subscriber.
        if (OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me) {
            maxtConnectTime = 60;
        } else {
            maxtConnectTime = 60;
        }
        curConnectTime = 0;
        // Starting chat id sent with the first ping, before any chat has arrived.
        lastMessageId = "0";
        lastMessage = "";
        messageList = new ArrayList<NMessage>();
        closeMessageNoReply = getString(R.string.closeMessageNoReply);
        closeMessageMaxTimeOut = getString(R.string.closeMessageMaxTimeOut);
        closeMessageStreamDestoyed = getString(R.string.closeMessageStreamDestoyed);
        closeMessageDeclined = getString(R.string.closeMessageDeclined);

        mMessageListAdapter = new NVideoMessageListAdapter(this, R.layout.row_video_message, messageList);
        mListViewMessage.setAdapter(mMessageListAdapter);


        // Spinner animation on imgLoading, cleared by the "running" response in subscribeToStream.
        rotate = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation_infinity);
        imgLoading = findViewById(R.id.imgLoading);
        imgLoading.setAnimation(rotate);

        txtUserName.setText(OpenTokConfig.otherUsername);
        // The photo is loaded only when a URL is set; otherwise imgUser keeps its layout image.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(OpenTokConfig.otherUserPhoto)) {
            Picasso.get().load(OpenTokConfig.otherUserPhoto).into(imgUser);
        }

        // Adds a local line for each gift sent from the slider; type false marks the user's own
        // lines, as in sendButtonClick, while received lines use true.
        giftSliderManager.addOnSendGiftCallback(new CallBackWithArgument<DBModel.Gift>() {
            @Override
            public void Invoke(DBModel.Gift gift) {
                NMessage l_message = new NMessage();
                l_message.userName = getString(R.string.video_message_me);
                // Content reads "(" plus the gift's toString, ") " and the sent-gift text.
                l_message.content = "(" + gift.toString() + ") " + getString(R.string.video_send_gift_message);
                l_message.type = false;
                l_message.isGift = true;
                l_message.giftId = gift.id;
                messageList.add(l_message);
                mMessageListAdapter.notifyDataSetChanged();
                openMessageList();
            }
        });

        // Any touch-down on the video area toggles the message list when the video views are
        // shown; returning true consumes every touch event on this layout.
        mLayoutTouchable.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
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
        // Tapping a message toggles the list the same way as the touch area.
        mListViewMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                if (isMessageScreen) {
                    if (isShowMessage) {
                        closeMessageList();
                    } else {
                        openMessageList();
                    }
                }
            }
        });

        // Stops any ringing tone and plays the call-waiting tone; startPing, closeCall, onStop and
        // onDestroy stop it again.
        RingToneManager.getInstance().closeRingtone();
        RingToneManager.getInstance().playCallWaiting(this);
        // Connects at once when permissions are already held; otherwise the request is shown and
        // this method carries AfterPermissionGranted with the same request code.
        requestPermissions();
    }

    @Override
    public void onClick(View p_view) {
        // Each branch is a separate if test, and a view matches at most one of them.
        if (p_view == btnSwapCamera) {
            swapCamera();
        }
        if (p_view == btnCloseCamera) {
            onOffCamera();
        }
        // Switches between the video layout and a message-only layout; hiding the publisher view
        // as well as its container keeps its surface from drawing over the list.
        if (p_view == btnShowMessage) {
            try {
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
            } catch (Exception ex) {
                AppUtil.printError(ex);
            }
        }
        if (p_view == btnChangeMicrophone)
            changeStateMicrophone();
        // The publisher surface is set on top in onConnected, so it is hidden while the gift
        // slider is open and its previous visibility is saved for the close callback.
        if (p_view == btnSendGift) {
            AppUtil.collapseKeyboard(mEditMessage);
            if (mPublisher != null) {
                lastPublisherViewVisibility = mPublisher.getView().getVisibility();
                mPublisher.getView().setVisibility(View.GONE);
            }
            giftSliderManager.show(OpenTokConfig.otherUserId);
        }
        // After confirmation, a caller whose call has no subscriber yet reports callerCancelled;
        // every other case reports callClosed with no message, so the screen finishes without a
        // second dialog.
        if (p_view == btnExit) {
            NDialog.show(getString(R.string.Closing), NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
                @Override
                public void Invoke() {
                    if (OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me) {
                        if (mSubscriber == null)
                            closeCall(AppParameters.CallActionTypes.callerCancelled);
                        else
                            closeCall(AppParameters.CallActionTypes.callClosed);
                    } else {
                        closeCall(AppParameters.CallActionTypes.callClosed);
                    }
                }
            });
        }
    }

    /**
     * Toggles audio publishing, and the icon follows the new state: ic_call_mic_close after
     * muting, ic_call_mic_open after unmuting.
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
        } catch (Exception ex) {
            AppUtil.printError(ex);
        }
    }

    /**
     * Switches to the next camera only once a subscriber exists; before that the click does
     * nothing.
     */
    private void swapCamera() {
        try {
            if (isSubscriber)
                mPublisher.cycleCamera();
        } catch (Exception ex) {
            AppUtil.printError(ex);
        }
    }

    /**
     * Toggles video publishing; the ic_call_cam_allow icon is shown while video is off, and
     * ic_call_cam_close while it is on.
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
        } catch (Exception ex) {
            AppUtil.printError(ex);
        }
    }

    // START /// CALL PROCESS /////////////////////// CALL PROCESS(START)
    private void startWaiting() {
        // Sends "waiting" and, when the answer is still "waiting", calls itself again, so the loop
        // is paced only by the response time; it ends once isSubscriber or isClosed is set at this
        // check.
        if (!isSubscriber && !isClosed) {
            Map<String, String> l_params = new HashMap<>();
            l_params.put("call_key", OpenTokConfig.CALL_KEY);
            l_params.put("action", AppParameters.CallActionTypes.waiting.toString());
            CallProcess.updateCall(l_params, new CallBackWithArgument<JSONObject>() {
                @Override
                public void Invoke(JSONObject p_object) {
                    try {
                        logCallStatus(p_object, "waiting");
                        JSONObject l_jbCallInfo = p_object.getJSONObject("callInfo");
                        // The message value is read but not used.
                        if (l_jbCallInfo.has("message"))
                            l_jbCallInfo.getString("message");
                        if (l_jbCallInfo.has("call_status")) {
                            String l_current_status = l_jbCallInfo.getString("call_status");
                            // "waiting" continues the loop, "declined" closes with the declined
                            // text, and any other status such as "running" ends the loop with no
                            // action.
                            if (l_current_status.equals("waiting")) {
                                if (!isClosed)
                                    startWaiting();
                                else {
                                    // Reached when the activity closed while the request was
                                    // pending; closeCall then only clears fromPush and isReversed
                                    // and returns at its isClosed guard.
                                    closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageStreamDestoyed);
                                }
                            } else if (l_current_status.equals("declined")) {
                                closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageDeclined);
                            }
                        } else {
                            System.out.println("CALL_STATUS_LOG" + " (waiting) = " + "there isnt call_status");
                            closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageStreamDestoyed);
                        }
                    } catch (JSONException ex) {
                        AppUtil.printError(ex);
                    }
                }
            });
        }
    }

    /**
     * Runs one ping request; it calls itself again only on a "running" answer, so the ping loop
     * stops on "stopped", on an error or once the call is closed.
     */
    private void startPing() {
        if (isClosed)
            return;

        // Stops the call-waiting tone started in onCreate once pings begin.
        RingToneManager.getInstance().closeRingtone();

        Map<String, String> l_params = new HashMap<>();
        l_params.put("call_key", OpenTokConfig.CALL_KEY);
        l_params.put("action", AppParameters.CallActionTypes.ping.toString());
        l_params.put("lid", lastMessageId);
        CallProcess.updateCall(l_params, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject p_object) {
                // Responses that arrive after closing are dropped.
                if (!isClosed) {
                    try {
                        logCallStatus(p_object, "ping");
                        JSONObject l_jbCallInfo = p_object.getJSONObject("callInfo");
                        if (l_jbCallInfo.has("call_status")) {
                            String l_current_status = l_jbCallInfo.getString("call_status");
                            // The limit is re-read on every ping that carries it, so the countdown
                            // follows the server's latest value.
                            if (l_jbCallInfo.has("max_time"))
                                maxtTime = l_jbCallInfo.getInt("max_time");
                            // Set on any status, including "stopped", so timers begin counting
                            // with the first valid ping answer.
                            if (!isBeginCountDown)
                                isBeginCountDown = true;
                            if (l_current_status.equals("running")) {
                                if (l_jbCallInfo.has("chat")) {
                                    // Each ping answer can carry at most one chat string; an empty
                                    // one adds nothing, and lastMessageId is only replaced when
                                    // text is present.
                                    String _message = l_jbCallInfo.getString("chat");
                                    if (_message.length() > 0) {
                                        // Newlines are removed before parsing, so a gift marker
                                        // split across lines still matches.
                                        _message = _message.replace("\n", "");
                                        lastMessageId = l_jbCallInfo.getString("lid");
                                        // isGift follows the raw marker, so a malformed gift is
                                        // still shown as a gift line, but with an empty giftId.
                                        boolean isGift = _message.contains(REPLACE);
                                        String[] msgGift = parseGiftMessage(_message);
                                        String message_activity = msgGift[0];
                                        String giftId = msgGift[1];
                                        NMessage l_message = new NMessage();
                                        l_message.userName = OpenTokConfig.otherUsername;
                                        l_message.content = l_message.userName + ": " + message_activity;
                                        l_message.type = true;
                                        l_message.isGift = isGift;
                                        l_message.giftId = giftId;
                                        messageList.add(l_message);
                                        mMessageListAdapter.notifyDataSetChanged();
                                        openMessageList();
                                    }
                                }
                                // The next ping starts only after this answer is handled, so only
                                // one ping is in flight at a time.
                                startPing();
                            } else if (l_current_status.equals("stopped")) {
                                // Before closing, the "stopped" answer is reported through logCall
                                // with the caller/callee side and whether a subscriber exists; the
                                // log response is ignored.
                                Map<String, String> l_params2 = new HashMap<>();
                                l_params2.put("closeCall", "response_stopped");
                                l_params2.put("closeCall_1", OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me ? "whome" : "whoother");
                                l_params2.put("closeCall_2", mSubscriber == null ? "mSubscribernull" : "mSubscribernotnull");
                                CallProcess.logCall(l_params2, new CallBackWithArgument<JSONObject>() {
                                    @Override
                                    public void Invoke(JSONObject p_object) {
                                    }
                                });
                                String l_response_text = "";
                                if (l_jbCallInfo.has("message"))
                                    l_response_text = l_jbCallInfo.getString("message");
                                // A caller without a subscriber reports callerCancelled with no
                                // text and finishes at once; otherwise the server's message, or an
                                // empty one, decides whether the OK dialog appears.
                                if (OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me) {
                                    if (mSubscriber == null)
                                        closeCall(AppParameters.CallActionTypes.callerCancelled);
                                    else
                                        closeCall(AppParameters.CallActionTypes.callClosed, l_response_text);
                                } else {
                                    closeCall(AppParameters.CallActionTypes.callClosed, l_response_text);
                                }
                            }
                        } else {
                            // A response with no call_status ends the call as streamDestroyed.
                            System.out.println("CALL_STATUS_LOG" + " (ping) = " + "there isnt call_status");
                            closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageStreamDestoyed);
                        }
                    } catch (JSONException ex) {
                        AppUtil.printError(ex);
                    }
                }
            }
        });
    }

    /**
     * Returns {display text, gift id}. With marker M, "Hi" M "12" M gives {"Hi","12"} and plays
     * the gift 12 animation; a single M, or a failed parse such as M "ab" M, gives {gift-received
     * text, ""}; text without M is returned unchanged with an empty id.
     */
    private String[] parseGiftMessage(String p_message) {
        String[] result = new String[]{"", ""};
        try {
            if (p_message.contains(REPLACE)) {
                // Two different occurrences are needed; a lone marker has equal first and last
                // indexes.
                if (p_message.indexOf(REPLACE) < p_message.lastIndexOf(REPLACE)) {
                    String tmpMessage = p_message.substring(p_message.indexOf(REPLACE) + 4);
                    int giftId = Integer.parseInt(tmpMessage.substring(0, tmpMessage.lastIndexOf(REPLACE)));
                    giftSliderManager.onlySendGiftAnimation(giftId);

                    // The whole marker-id-marker run is removed from the original text, leaving
                    // any text around it.
                    result[0] = p_message.replace(REPLACE + giftId + REPLACE, "");
                    result[1] = String.valueOf(giftId);
                } else {
                    result[0] = getString(R.string.message_get_gift);
                }
            } else {
                result[0] = p_message;
            }
        } catch (Exception e) {
            AppUtil.printError(e);
            result[0] = getString(R.string.message_get_gift);
        }
        return result;
    }

    /**
     * Posts lastMessage as sendText with the current lid; it clears lastMessage and re-enables
     * sending before the request, and the answer is only logged.
     */
    private void sendMessage() {
        if (isClosed)
            return;
        Map<String, String> l_params = new HashMap<>();
        l_params.put("call_key", OpenTokConfig.CALL_KEY);
        l_params.put("action", AppParameters.CallActionTypes.sendText.toString());
        l_params.put("lid", lastMessageId);
        l_params.put("text", lastMessage);
        isSendLastMessage = true;
        lastMessage = "";
        CallProcess.updateCall(l_params, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject p_object) {
                if (!isClosed) {
                    try {
                        logCallStatus(p_object, "send_message");
                    } catch (JSONException ex) {
                        AppUtil.printError(ex);
                    }
                }
            }
        });
    }

    /**
     * Shows the remaining time once a second and closes the call as maxTimeout when curTime
     * reaches maxtTime; the first run is immediate and it keeps rescheduling until isClosed.
     */
    private void startTimerToCountDownForPublisher() {
        System.out.println("TAG = startTimerToCountDownForPublisher");

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isBeginCountDown) {
                    // Example: maxtTime 3725 and curTime 0 give 3725000 ms, shown as 01:02:05; a
                    // negative remainder is clamped to 00:00:00.
                    long millis = (maxtTime - curTime) * 1000;
                    if (millis < 0)
                        millis = 0;
                    final String hms = getString(R.string.txt_time_remaining) + "  " + String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis), TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)), TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txtTimer.setText(hms);
                            txtTimer.setVisibility(View.VISIBLE);
                            txtTimerContainer.setVisibility(View.VISIBLE);
                            System.out.println("TAG = VISIBLE");
                        }
                    });
                    curTime = curTime + 1;
                    // If the first ping had no max_time, maxtTime is still 0, so the first counted
                    // tick (curTime 1) already closes the call.
                    if (curTime >= maxtTime) {
                        AnalyticsController.getInstance().sendActionToFirebase("max_time");
                        AnalyticsController.getInstance().sendActionToFirebase("max_time_duration", "duration", curTime + "");
                        closeCall(AppParameters.CallActionTypes.maxTimeout, closeMessageMaxTimeOut);
                    }
                }
                if (!isClosed)
                    handler.postDelayed(this, 1000);
            }
        }, 0);
    }

    /**
     * Shows the elapsed call time once a second with no limit; for example curTime 75 is shown as
     * 00:01:15.
     */
    private void startTimeCounterForScriber() {
        System.out.println("TAG = startTimeCounterForScriber");
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isBeginCountDown) {
                    long millis = curTime * 1000;
                    final String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis), TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)), TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txtTimer.setText(hms);
                            txtTimer.setVisibility(View.VISIBLE);
                            txtTimerContainer.setVisibility(View.VISIBLE);
                            System.out.println("TAG = VISIBLE");
                        }
                    });
                    curTime = curTime + 1;
                }
                if (!isClosed)
                    handler.postDelayed(this, 1000);
            }
        }, 0);
    }

    /**
     * The caller sees the 60-second countdown, while the callee's countdown runs hidden; both
     * close the call if no subscriber appears.
     */
    private void startConnectingToCountDown() {
        if (OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me)
            layoutCountDown.setVisibility(View.VISIBLE);
        else
            layoutCountDown.setVisibility(View.GONE);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once isSubscriber is set, the runnable returns without rescheduling, so the
                // countdown stops for good.
                if (!isSubscriber) {
                    long millis = (maxtConnectTime - curConnectTime) * 1000;
                    // The remaining seconds: 60 at the start, then 59 ... 00.
                    final String hms = String.format("%02d", TimeUnit.MILLISECONDS.toSeconds(millis));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txtConnectingCountDown.setText(hms);
                        }
                    });
                    curConnectTime = curConnectTime + 1;
                    // curConnectTime runs 0 to 60 while 60 down to 00 is shown; after the 00 tick
                    // it becomes 61 and the call closes, about 60 seconds after the start.
                    if (curConnectTime <= maxtConnectTime)
                        handler.postDelayed(this, 1000);
                    else {
                        // The caller is told there was no reply; the callee gets the
                        // stream-destroyed text.
                        if (OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me)
                            closeCall(AppParameters.CallActionTypes.noReply, closeMessageNoReply);
                        else
                            closeCall(AppParameters.CallActionTypes.noReply, closeMessageStreamDestoyed);
                    }
                }
            }
        }, 0);
    }

    /**
     * Closes with an empty message, which skips the dialog and finishes immediately.
     */
    private void closeCall(AppParameters.CallActionTypes p_action) {
        this.closeCall(p_action, "");
    }

    private void closeCall(AppParameters.CallActionTypes p_action, String p_responseMessage) {
        // These two flags are cleared on every call, including repeated ones that then return at
        // the guard.
        OpenTokConfig.fromPush = false;
        OpenTokConfig.isReversed = false;
        if (isClosed)
            return;

        // Order: report the duration, tear down the media, mark closed, tell the server the
        // action, stop the ringtone, then show the dialog or finish.
        AnalyticsController.getInstance().sendActionToFirebase("call_duration", "duration", curTime + "");

        disconnectSession();

        isClosed = true;
        System.out.println("CALL_STATUS_LOG" + " (closeCall) = " + p_action.toString());
        Map<String, String> l_params = new HashMap<>();
        l_params.put("call_key", OpenTokConfig.CALL_KEY);
        l_params.put("action", p_action.toString());
        // The answer refreshes user data and may show a random-call popup on
        // BaseActivity.instance, since this activity can already be finishing when the answer
        // arrives.
        CallProcess.updateCall(l_params, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject p_object) {
                System.out.println("call_ended = " + p_object);
                NUserData.getInstance().loadUserInfo(p_object);

                try {
                    JSONObject l_jbCallInfo = p_object.getJSONObject("callInfo");
                    if (l_jbCallInfo.has("random_popup")) {
                        if (l_jbCallInfo.getBoolean("random_popup")) {
                            JSONObject l_popupOptions = new JSONObject();
                            l_popupOptions.put("random_text", l_jbCallInfo.get("random_text"));
                            l_popupOptions.put("call_key", OpenTokConfig.CALL_KEY);
                            new CustomDialog(BaseActivity.instance, R.layout.dialog_random, "randomCall", l_popupOptions).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });

        RingToneManager.getInstance().closeRingtone();

        // With a message, the screen stays open until the user presses OK; without one, it
        // finishes at once.
        if (!StringUtils.isEmpty(p_responseMessage)) {
            NDialog.show(p_responseMessage, NDialog.DialogTypeMultiOptions.OK, new CallBack() {
                @Override
                public void Invoke() {
                    // A call ended by the time limit opens the purchase screen, logging one of two
                    // event names depending on whether the user already has a subscription.
                    if (p_action == AppParameters.CallActionTypes.maxTimeout) {
                        AnalyticsController.getInstance().sendActionToFirebase(NUserData.getInstance().getFinance().isSubscription() ? "live_mod_male_to_iap_page" : "live_mod_male_to_subscription_page");
                        BaseActivity.instance.startActivity(NPurchaseActivity.class);
                    }

                    finish();

                    // When the main screen is not alive, the splash screen is started so the app
                    // is not left without a screen.
                    if (NMainActivity.instance == null)
                        startActivity(NSplashActivity.class);
                }
            });
        } else {
            finish();
            if (NMainActivity.instance == null)
                startActivity(NSplashActivity.class);
        }
    }

    /**
     * Prints the callInfo object; a response without callInfo throws here, and the callers' catch
     * then ends their handling without a further request.
     */
    private void logCallStatus(JSONObject p_object, String p_func_name) throws JSONException {
        JSONObject l_jbCallInfo = p_object.getJSONObject("callInfo");
        System.out.println("CALL_STATUS_LOG" + " (" + p_func_name + ") : " + l_jbCallInfo);
    }
    // END /// CALL PROCESS /////////////////////// CALL PROCESS(END)

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The results go to EasyPermissions, which reports back through onPermissionsGranted or
        // onPermissionsDenied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // When a permission was denied with "don't ask again", the settings dialog is offered
        // under RC_SETTINGS_SCREEN_PERM; other denials are only logged.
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
        // INTERNET is a normal permission and is granted at install, so in practice the check
        // depends on the camera and microphone.
        String[] perms = {Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

        if (EasyPermissions.hasPermissions(this, perms)) {
            // The connect countdown starts before the session connects, so slow connections also
            // count against the 60 seconds.
            startConnectingToCountDown();

            // initialize and connect to the session
            mSession = new com.opentok.android.Session.Builder(this, "YOUR_OPENTOK_API_KEY", OpenTokConfig.SESSION_ID).build();
            mSession.setSessionListener(this);
            mSession.connect(OpenTokConfig.TOKEN);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_video_app), RC_VIDEO_APP_PERM, perms);
        }
    }

    /**
     * Builds and publishes the local stream once the session is connected, then enables the media
     * buttons and starts the waiting loop.
     */
    @Override
    public void onConnected(com.opentok.android.Session session) {
        Log.d(TAG, "onConnected: Connected to session " + session.getSessionId());

        // initialize Publisher and set this object to listen to Publisher events
        mPublisher = new Publisher.Builder(getApplicationContext()).build();
        mPublisher.setPublisherListener(this);
        // A voice call (NVoiceCallActivity) publishes sound alone.
        mPublisher.setPublishVideo(!(this instanceof NVoiceCallActivity));
        // set publisher video style to fill view
        mPublisher.getRenderer().setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
                BaseVideoRenderer.STYLE_VIDEO_FILL);
        // The publisher view fills its container, and a GLSurfaceView is put on top so the small
        // local view stays visible over the remote video.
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

    @Override
    public void onDisconnected(com.opentok.android.Session session) {
        Log.d(TAG, "onDisconnected: disconnected from session " + session.getSessionId());
        // Clearing the session makes disconnectSession, onResume and onPause skip session calls
        // afterwards.
        mSession = null;
    }

    @Override
    public void onError(com.opentok.android.Session session, OpentokError opentokError) {
        Log.d(TAG, "onError: Error (" + opentokError.getMessage() + ") in session " + session.getSessionId());

        // Session errors finish the screen without calling closeCall; the following onStop then
        // closes the call unless fromPush is set.
        finish();
    }

    @Override
    public void onStreamReceived(com.opentok.android.Session session, Stream stream) {
        Log.d(TAG, "onStreamReceived: New stream " + stream.getStreamId() + " in session " + session.getSessionId());

        if (OpenTokConfig.SUBSCRIBE_TO_SELF) {
            return;
        }
        if (mSubscriber != null) {
            return;
        }

        sessionActive = true;
        subscribeToStream(stream);
    }

    @Override
    public void onStreamDropped(com.opentok.android.Session session, Stream stream) {
        Log.d(TAG, "onStreamDropped: Stream " + stream.getStreamId() + " dropped from session " + session.getSessionId());

        if (OpenTokConfig.SUBSCRIBE_TO_SELF) {
            return;
        }

        if (mSubscriber == null) {
            return;
        }
        if (mSubscriber.getStream() == null)
            return;
        if (!mSubscriber.getStream().equals(stream)) {
            return;
        }
        mSubscriberViewContainer.removeView(mSubscriber.getView());
        mSubscriber.destroy();
        mSubscriber = null;

        Map<String, String> l_params2 = new HashMap<>();
        l_params2.put("closeCall", "onStreamDropped");
        l_params2.put("closeCall_1", OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me ? "whome" : "whoother");
        CallProcess.logCall(l_params2, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject p_object) {
            }
        });

        // The caller reports callClosed and the callee callerCancelled, both with the
        // stream-destroyed text.
        if (OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me)
            closeCall(AppParameters.CallActionTypes.callClosed, closeMessageStreamDestoyed);
        else
            closeCall(AppParameters.CallActionTypes.callerCancelled, closeMessageStreamDestoyed);
    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        Log.d(TAG, "onStreamCreated: Own stream " + stream.getStreamId() + " created");

        if (!OpenTokConfig.SUBSCRIBE_TO_SELF) {
            return;
        }

        subscribeToStream(stream);
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        Log.d(TAG, "onStreamDestroyed: Own stream " + stream.getStreamId() + " destroyed");
        closeCall(AppParameters.CallActionTypes.streamDestroyed, closeMessageStreamDestoyed);
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        Log.d(TAG, "onError: Error (" + opentokError.getMessage() + ") in publisher");

        finish();
    }

    /**
     * The remote view is added only when video data arrives; a repeated call would add a view that
     * already has a parent, which throws, and the catch logs it.
     */
    @Override
    public void onVideoDataReceived(SubscriberKit subscriberKit) {
        try {
            mSubscriber.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
            mSubscriberViewContainer.addView(mSubscriber.getView());

        } catch (Exception ex) {
            AppUtil.printError(ex);
        }

    }

    @Override
    public void onVideoDisableWarning(SubscriberKit subscriberKit) {
    }

    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
    }

    @Override
    public void onVideoDisabled(SubscriberKit subscriberKit, String s) {
    }

    @Override
    public void onVideoEnabled(SubscriberKit subscriberKit, String s) {
    }

    /**
     * Subscribes to the stream and, when video is subscribed, marks the call as connected and
     * reports "subscribed" to the server.
     */
    private void subscribeToStream(Stream stream) {
        mSubscriber = new Subscriber.Builder(this, stream).build();
        mSubscriber.setVideoListener(this);
        mSession.subscribe(mSubscriber);

        // continue only when the subscriber receives video
        if (mSubscriber.getSubscribeToVideo()) {
            // Setting this stops the waiting loop and the connect countdown at their next check.
            isSubscriber = true;
            // START /// CALL PROCESS /////////////////////// CALL PROCESS(START)
            Map<String, String> l_params = new HashMap<>();
            l_params.put("call_key", OpenTokConfig.CALL_KEY);
            l_params.put("action", AppParameters.CallActionTypes.subscribed.toString());
            CallProcess.updateCall(l_params, p_object -> {
                try {
                    logCallStatus(p_object, "subscribed");
                    JSONObject l_jbCallInfo = p_object.getJSONObject("callInfo");
                    // getString throws when call_status is missing, so the catch ends handling and
                    // no ping loop starts.
                    String l_current_status = l_jbCallInfo.getString("call_status");
                    System.out.println("CALL_STATUS_LOG (subscribed response) : " + l_current_status);
                    if (l_current_status.equals("running")) {
                        // The rating flag is set to 1 only while it is still 0.
                        if (MyPreference.getInstance().getInt(NVideoCallActivity.this, "is_app_rate_completed") == 0) {
                            MyPreference.getInstance().setInt(NVideoCallActivity.this, "is_app_rate_completed", 1);
                        }

                        mLayoutMessageArea.setVisibility(View.VISIBLE);

                        startPing();

                        txtAttentionMessage.setVisibility(View.VISIBLE);
                        // The attention text shows for 5 seconds after the call starts running.
                        new Handler().postDelayed(() -> runOnUiThread(() -> txtAttentionMessage.setVisibility(View.GONE)), 5000);

                        // The caller without reversal, or the callee with reversal, gets the
                        // time-limit countdown; the callee without reversal and the caller with
                        // reversal get the elapsed counter.
                        if (OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me && !OpenTokConfig.isReversed || OpenTokConfig.whoCall != OpenTokConfig.WhoCall.me && OpenTokConfig.isReversed) {
                            startTimerToCountDownForPublisher();
                        } else if (OpenTokConfig.whoCall == OpenTokConfig.WhoCall.other || (OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me && OpenTokConfig.isReversed)) {
                            startTimeCounterForScriber();
                        }
                        mlayoutConnecting.setVisibility(View.GONE);
                        imgLoading.setAnimation(null);
                    } else {
                        System.out.println("CALL_STATUS_LOG" + " (" + "belirsiz2" + ") = " + l_current_status);
                    }
                } catch (JSONException ex) {
                    AppUtil.printError(ex);
                }
            });
            // END /// CALL PROCESS /////////////////////// CALL PROCESS(END)
        }
    }

    /**
     * Reads the typed text, adds it as the user's own line and sends it; empty text does nothing,
     * and clicks are ignored while isSendLastMessage is false.
     */
    public void sendButtonClick(View p_view) {
        if (isSendLastMessage) {
            lastMessage = mEditMessage.getText().toString();
            if (StringUtils.isEmpty(lastMessage))
                return;

            mEditMessage.setText("");

            isSendLastMessage = false;
            NMessage l_message = new NMessage();
            l_message.userName = getString(R.string.video_message_me);
            l_message.content = l_message.userName + ": " + lastMessage;
            l_message.type = false;
            messageList.add(l_message);
            mMessageListAdapter.notifyDataSetChanged();

            openMessageList();

            sendMessage();
        }
    }

    private void openMessageList() {
        mListViewMessage.setAlpha(1f);
        // Scrolls to the last message; on an empty list the position is -1.
        mListViewMessage.smoothScrollToPosition(mMessageListAdapter.getCount() - 1);
        mListViewMessage.setVisibility(View.VISIBLE);
        mLayoutMessageArea.setVisibility(View.VISIBLE);
        isShowMessage = true;
    }

    private void closeMessageList() {
        // The keyboard is collapsed along with the list, so it does not stay open over the hidden
        // message area.
        AppUtil.collapseKeyboard(mEditMessage);
        mListViewMessage.setVisibility(View.GONE);
        mLayoutMessageArea.setVisibility(View.GONE);
        isShowMessage = false;
    }

    /**
     * Reports durations, then tears down the subscriber and the publisher in separate try blocks,
     * so a failure in one still lets the other and the disconnect run.
     */
    private void disconnectSession() {
        if (mSession == null)
            return;
        AnalyticsController.getInstance().sendActionToFirebaseWithFirst("first_call_duration", "first_call_duration", curTime + "");

        if (BaseActivity.instance.isVipRandomCall)
            AnalyticsController.getInstance().sendActionToFirebase("vip_call_duration", "vip_call_duration", curTime + "");

        if (mSubscriber != null) {
            try {
                mSubscriberViewContainer.removeView(mSubscriber.getView());
                mSession.unsubscribe(mSubscriber);
                mSubscriber.destroy();
                // The fields are cleared, so a second call only repeats the analytics and the
                // disconnect while the session is still set.
                mSubscriber = null;
            } catch (Exception ex) {
                AppUtil.printError(ex);
            }
        }

        if (mPublisher != null) {
            try {
                mPublisherViewContainer.removeView(mPublisher.getView());
                mSession.unpublish(mPublisher);
                mPublisher.destroy();
                mPublisher = null;
            } catch (Exception ex) {
                AppUtil.printError(ex);
            }
        }

        mSession.disconnect();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open gift slider, making the publisher view VISIBLE rather than
        // restoring the saved value; otherwise it acts like the exit button and asks for
        // confirmation.
        if (giftSliderManager != null && GiftSliderManager.isOpen) {
            if (mPublisher != null)
                mPublisher.getView().setVisibility(View.VISIBLE);
            giftSliderManager.hide();
            return;
        }
        btnExit.performClick();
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

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        try {
            if (mSession == null)
                return;
            // Passes the resume to the session only while one exists.
            mSession.onResume();
        } catch (Exception ex) {
            AppUtil.printError(ex);
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        if (mSession == null)
            return;
        // The media is torn down only when the activity is finishing; a plain pause keeps the
        // session connected.
        if (this.isFinishing()) {
            disconnectSession();
        }
    }

    @Override
    protected void onStop() {
        RingToneManager.getInstance().closeRingtone();
        Log.d(TAG, "onPause");
        // Unless the activity was opened from a push, leaving the foreground ends the call and
        // resets whoCall to none. A caller whose call never connected reports callerCancelled
        // (onPause may already have torn the subscriber down).
        if (!OpenTokConfig.fromPush) {
            if (OpenTokConfig.whoCall == OpenTokConfig.WhoCall.me) {
                if (!isSubscriber)
                    closeCall(AppParameters.CallActionTypes.callerCancelled);
                else
                    closeCall(AppParameters.CallActionTypes.callClosed);
            } else {
                closeCall(AppParameters.CallActionTypes.callClosed);
            }
            OpenTokConfig.whoCall = OpenTokConfig.WhoCall.none;
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        RingToneManager.getInstance().closeRingtone();
        Log.d(TAG, "onDestroy");

        // The VIP flag is reset so the next call starts without it.
        BaseActivity.instance.isVipRandomCall = false;

        // Releases the wake lock taken in onCreate.
        mWakeLock.release();
        disconnectSession();
        // Stops the timers and polling loops of a call that was not closed, and any later close.
        isClosed = true;
        // Clears the reversal flag so a later call starts with the default timer choice.
        OpenTokConfig.isReversed = false;
        sessionActive = false;
        super.onDestroy();
    }
}
