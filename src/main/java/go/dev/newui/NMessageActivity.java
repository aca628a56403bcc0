/*
 * Shows one chat conversation: it loads the whole thread on start, polls with a ping reload about
 * every ten seconds, fetches newer messages when a broadcast names this conversation's user, and
 * pages in older messages on swipe. Every server reply goes through makeRequest or getOldMessage,
 * which rebuild messageList, set read flags and refresh the adapter and the call-status icons.
 * messageList is the adapter's backing list, so it is changed in place, while oldMessageList keeps
 * swiped-in pages so a ping, which clears messageList, can put them back in front. The poll loop
 * is stopped in onStop and restarted in onRestart.
 */
package go.dev.newui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;

import go.dev.matchandtalk.R;
import go.dev.newui.adapters.NMessageAdapter;
import go.dev.newui.models.NMessage;
import go.dev.newui.models.NMessageSession;
import go.dev.newui.models.NUser;
import go.dev.newui.objects.NDialog;
import go.dev.newui.services.MessageProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppUtil;

import alsarex.callback.CallBack;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class NMessageActivity extends BaseActivity implements View.OnClickListener {
    private NMessageSession messageSession;
    /**
     * Backing list handed to the adapter in init; every reload mutates this same list so the
     * adapter sees the change after notifyDataSetChanged.
     */
    private List<NMessage> messageList;
    /**
     * Holds every page fetched by swiping, each older page prepended, so it stays in list order
     * and can be put back in front after a ping.
     */
    private List<NMessage> oldMessageList;
    /**
     * Sent as last_message_id; makeRequest forces it to 0 for full loads and pings, so only
     * messageIn requests carry the stored value.
     */
    private long lastMessageId;
    /**
     * Outgoing messages with an id above this value are shown as unread.
     */
    private long lastReadMessageId;
    private NUser nUser;
    private NMessageAdapter messageAdapter;
    /**
     * True when the last parsed batch left at least 40 messages; when false the swipe gesture is
     * disabled.
     */
    private boolean isThereOldMessage;
    private SwipeRefreshLayout swipeContainer;

    private Toolbar toolbar;
    private ImageButton btnProfile;
    private ImageButton btnBack;
    private ImageView imgVideoStatus;
    private ImageView imgVoiceStatus;

    private EditText editMessage;
    private LinearLayout layoutCallStatus;

    private NUser.LiveStatus videoStatus;
    private NUser.LiveStatus voiceStatus;

    private StickyListHeadersListView listViewMessage;

    /**
     * A broadcast whose user_id matches the open conversation fetches new messages; any other user
     * only triggers a toast, and broadcasts without extras are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && messageSession != null) {
                String userID = bundle.getString("user_id");
                if (messageSession.userID.equals(userID)) {
                    makeRequest(MessageStatus.messageIn);
                } else {
                    toast(getString(R.string.message_have_new_message));
                }
            }
        }
    };

    private boolean isTimeFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nmessage);

        // Without a session there is nothing to show, so the activity closes before init and every
        // view field stays unset.
        messageSession = (NMessageSession) getIntent().getSerializableExtra("message_session");
        if (messageSession == null) {
            finish();
            return;
        }

        // Built from the session so the call buttons have a user to pass to callToUser.
        nUser = new NUser();
        nUser.id = messageSession.userID;
        nUser.name = messageSession.userName;
        nUser.photoUrl = messageSession.photoUrl;

        init();
        // Initial full load; it replaces the list and scrolls to the last message.
        makeRequest(MessageStatus.allMessage);
    }

    private void init() {
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        swipeContainer = findViewById(R.id.swipeContainer);

        layoutCallStatus = findViewById(R.id.layoutCallStatus);
        layoutCallStatus.setVisibility(View.GONE);

        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(messageSession.userName);
        imgVideoStatus = findViewById(R.id.imgVideoStatus);
        imgVideoStatus.setOnClickListener(this);
        imgVoiceStatus = findViewById(R.id.imgVoiceStatus);
        imgVoiceStatus.setOnClickListener(this);

        btnProfile = findViewById(R.id.btnProfile);
        btnProfile.setOnClickListener(this);
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        editMessage = findViewById(R.id.editMessage);
        swipeContainer.setColorSchemeResources(android.R.color.holo_red_light);

        listViewMessage = findViewById(R.id.listViewMessage);

        Glide.with(this).load(messageSession.photoUrl).into(btnProfile);
        messageList = new ArrayList<>();
        oldMessageList = new ArrayList<>();

        messageAdapter = new NMessageAdapter(this, R.layout.row_message_coming, messageList);
        listViewMessage.setAdapter(messageAdapter);

        lastMessageId = 0L;

        // Ticks every second and pings the server for new messages every 10 ticks
        handler = new Handler();
        runnable = new Runnable(){
            @Override
            public void run() {
                // countRefreshTime starts at 10, so the first run counts 10 to 9 and the ping
                // fires on the eleventh run, about ten seconds after start; each successful reply
                // resets the counter to 10, postponing the next ping.
                if (countRefreshTime == 0) {
                    makeRequest(MessageStatus.ping);
                    countRefreshTime = 10;
                }
                countRefreshTime--;
                // isTimeFinish is set in onStop() and cleared in onRestart(), which starts the loop
                // again.
                if (!isTimeFinish) {
                    handler.postDelayed(this, 1000);
                }
            }
        };
        // Starts the loop at once; onRestart posts the same runnable again after onStop removed
        // it.
        handler.postDelayed(runnable, 0);
        // The swipe gesture loads the page before the first message shown.
        swipeContainer.setOnRefreshListener(() -> getOldMessage());
    }
    Handler handler;
    Runnable runnable;

    /**
     * Ticks left until the next ping, decremented each second by the runnable.
     */
    int countRefreshTime=10;
    @Override
    public void onClick(View v) {
        if (v == imgVideoStatus) {
            callToUser(nUser, "video");
        } else if (v == imgVoiceStatus) {
            callToUser(nUser, "voice");
        } else if (v == btnBack) {
            finish();
        } else if (v == btnProfile) {
            Bundle bundle = new Bundle();
            bundle.putString("userID", messageSession.userID);
            startActivity(NProfileActivity.class, bundle);
        }
    }

    private void makeRequest(final MessageStatus messageStatus) {
        // Full loads and pings ask from id 0 and replace the list, while messageIn keeps the
        // stored id and appends to what is already shown.
        if (messageStatus == MessageStatus.allMessage || messageStatus == MessageStatus.ping) {
            lastMessageId = 0;
        }

        Map<String, String> inputs = new HashMap<>();
        inputs.put("id", messageSession.userID);
        inputs.put("last_message_id", String.valueOf(lastMessageId));
        inputs.put("focus", "1");

        // The boolean argument is true only for the initial full load.
        MessageProcess.messageList(inputs, messageStatus == MessageStatus.allMessage, object -> {
            // Cleared inside the callback, so the old rows stay on screen until the reply arrives.
            if (messageStatus == MessageStatus.allMessage || messageStatus == MessageStatus.ping) {
                messageList.clear();
            }

            try {
                JSONObject otherUser = object.getJSONObject("otherUser");
                // A null video_status is treated as the other user being gone: a dialog is shown,
                // OK closes the screen, and nothing else in the reply is parsed.
                if (otherUser.isNull("video_status")) {
                    messageAdapter.notifyDataSetChanged();
                    NDialog.show(
                            getString(R.string.user_not_found),
                            NDialog.DialogTypeMultiOptions.OK,
                            new CallBack() {
                                @Override
                                public void Invoke() {
                                    finish();
                                }
                            }
                    );

                    return;
                }
                videoStatus = NUser.LiveStatus.getLiveStatus(otherUser.getInt("video_status"));
                voiceStatus = NUser.LiveStatus.getLiveStatus(otherUser.getInt("voice_status"));

                // A null value resets to 0, a value of 0 keeps the current id, and any other value
                // replaces it; for example a stored 120 stays 120 when the reply says 0 and
                // becomes 135 when it says 135.
                lastMessageId = object.isNull("lastMessageId") ? 0 :
                        object.getLong("lastMessageId") == 0 ?
                                lastMessageId == 0 ? 0 : lastMessageId
                                : object.getLong("lastMessageId");
                lastReadMessageId = object.getLong("lastReadMessageId");
                JSONArray messageObject = object.getJSONArray("messageList");

                // Each entry becomes an NMessage with type true only for "in"; a missing key
                // throws JSONException, which ends parsing with the list partly filled.
                for (int i = 0; i < messageObject.length(); i++) {
                    JSONObject mObject = (JSONObject) messageObject.get(i);
                    NMessage newMessage = new NMessage();

                    newMessage.id = mObject.getLong("id");
                    newMessage.userID = mObject.getString("user_id");
                    newMessage.date = mObject.getString("datelabel");
                    newMessage.timestamp = mObject.getString("timestamp");
                    newMessage.time = mObject.getString("timelabel");
                    newMessage.content = mObject.getString("content");
                    newMessage.type = mObject.getString("type").equals("in");
                    newMessage.setUniq(mObject.getString("date"));

                    messageList.add(newMessage);
                }

                // Fewer than 40 messages disables swiping for more, and nothing in this class
                // enables it again; for messageIn the list was not cleared, so the count includes
                // earlier rows.
                isThereOldMessage = messageList.size() >= 40;
                if (!isThereOldMessage) {
                    swipeContainer.setEnabled(false);
                }

                // Swiped-in pages go back in front of the refreshed list, since the ping just
                // cleared them.
                if (messageStatus == MessageStatus.ping && oldMessageList.size() > 0) {
                    messageList.addAll(0, oldMessageList);
                }

                // Read flags are set first; the messageIn branch below then overrides them.
                readMessageControl();
                if (messageStatus == MessageStatus.messageIn) {
                    // messageIn marks every message in the list as read, incoming and outgoing.
                    for (NMessage message : messageList) {
                        if (!message.isRead) {
                            message.isRead = true;
                        }
                    }
                    messageAdapter.notifyDataSetChanged();
                    // Scroll to the newest row; pings update the list without scrolling.
                    listViewMessage.smoothScrollToPosition(messageAdapter.getCount() - 1);
                } else if (messageStatus == MessageStatus.allMessage) {
                    messageAdapter.notifyDataSetChanged();
                    listViewMessage.smoothScrollToPosition(messageAdapter.getCount() - 1);
                }
                updateViews();
                messageAdapter.notifyDataSetChanged();
                // Any parsed reply postpones the next ping by a full ten ticks.
                countRefreshTime = 10;
            } catch (JSONException e) {
                AppUtil.printError(e);
            }
        });
    }

    /**
     * Only outgoing messages (type false) are touched; with lastReadMessageId 50, message 51
     * becomes unread and message 50 read.
     */
    private void readMessageControl() {
        if (messageList.size() == 0) {
            return;
        }

        for (NMessage message : messageList) {
            if (message.type) {
                continue;
            }

            if (lastReadMessageId < message.id) {
                message.isRead = false;
            } else {
                message.isRead = true;
            }
        }
    }

    /**
     * Asks for the messages before the first one shown by sending its id as first_message_id; an
     * empty list returns without a request.
     */
    private void getOldMessage() {
        if (messageList.size() == 0) {
            return;
        }

        // Without more pages the spinner stops here, but the request is still sent.
        if (!isThereOldMessage) {
            swipeContainer.setRefreshing(false);
        }

        // Holds only this page; it is later prepended both to the field of the same name and to
        // messageList.
        final List<NMessage> oldMessageList = new ArrayList<>();

        Map<String, String> inputs = new HashMap<>();
        inputs.put("id", messageSession.userID);
        inputs.put("first_message_id", String.valueOf(messageList.get(0).id));
        inputs.put("focus", "1");

        MessageProcess.messageList(inputs, true, object -> {
            try {
                JSONObject otherUser = object.getJSONObject("otherUser");
                videoStatus = NUser.LiveStatus.getLiveStatus(otherUser.getInt("video_status"));
                voiceStatus = NUser.LiveStatus.getLiveStatus(otherUser.getInt("voice_status"));

                lastReadMessageId = object.getLong("lastReadMessageId");
                JSONArray messageObject = object.getJSONArray("messageList");
                for (int i = 0; i < messageObject.length(); i++) {
                    JSONObject mObject = (JSONObject) messageObject.get(i);
                    NMessage newMessage = new NMessage();

                    newMessage.id = mObject.getLong("id");
                    newMessage.userID = mObject.getString("user_id");
                    newMessage.date = mObject.getString("datelabel");
                    newMessage.timestamp = mObject.getString("timestamp");
                    newMessage.time = mObject.getString("timelabel");
                    newMessage.content = mObject.getString("content");
                    newMessage.type = mObject.getString("type").equals("in");
                    newMessage.setUniq(mObject.getString("date"));

                    // Same read rule as readMessageControl, applied per message before it joins
                    // the list.
                    if (!newMessage.type) {
                        if (lastReadMessageId < newMessage.id) {
                            newMessage.isRead = false;
                        } else {
                            newMessage.isRead = true;
                        }
                    }
                    oldMessageList.add(newMessage);
                }
                isThereOldMessage = oldMessageList.size() >= 40;
                if (!isThereOldMessage) {
                    swipeContainer.setEnabled(false);
                }

                // Inside a lambda this is the activity, so this line targets the field; the page
                // goes in front of earlier swiped pages.
                this.oldMessageList.addAll(0, oldMessageList);
                messageList.addAll(0, oldMessageList);
                messageAdapter.notifyDataSetChanged();
                updateViews();
                countRefreshTime = 10;
            } catch (JSONException e) {
                AppUtil.printError(e);
            } finally {
                // Runs whether parsing succeeded or threw, so the spinner stops once any reply
                // arrives.
                swipeContainer.setRefreshing(false);
            }
        });
    }

    /**
     * The status row hidden in init appears after the first parsed reply; online and offline get
     * their own icons, and any other value, including null, shows the busy icon.
     */
    private void updateViews() {
        layoutCallStatus.setVisibility(View.VISIBLE);
        if (videoStatus == NUser.LiveStatus.online) {
            imgVideoStatus.setImageResource(R.mipmap.ic_menu_cam);
        } else if (videoStatus == NUser.LiveStatus.offline) {
            imgVideoStatus.setImageResource(R.mipmap.ic_menu_cam_off);
        } else {
            imgVideoStatus.setImageResource(R.mipmap.ic_menu_cam_busy);
        }

        if (voiceStatus == NUser.LiveStatus.online) {
            imgVoiceStatus.setImageResource(R.mipmap.ic_menu_mic);
        } else if (voiceStatus == NUser.LiveStatus.offline) {
            imgVoiceStatus.setImageResource(R.mipmap.ic_menu_mic_off);
        } else {
            imgVoiceStatus.setImageResource(R.mipmap.ic_menu_mic_busy);
        }
    }

    /**
     * The message is appended locally before the server answers. On any errorcode the callback
     * removes that message's row.
     */
    public void sendMessage(View v) {
        // An empty field sends nothing and leaves the list unchanged.
        String message = editMessage.getText().toString();
        if (StringUtils.isEmpty(message)) {
            return;
        }

        Map<String, String> inputs = new HashMap<>();
        inputs.put("id", messageSession.userID);
        inputs.put("content", message);
        // Created before the request so the error callback removes this same object from
        // messageList; its fields are filled only after the request is started.
        NMessage newMessage = new NMessage();

        MessageProcess.sendMessage(inputs, object -> {
            try {
                if (!object.isNull("errorcode")) {
                    // This one error code opens the purchase screen instead of showing errormsg.
                    if (object.getString("errorcode").equals("6001003")) {
                        startActivity(NPurchaseActivity.class);
                    } else {
                        NDialog.show(
                                object.getString("errormsg"),
                                NDialog.DialogTypeMultiOptions.OK,
                                null
                        );
                    }
                    messageList.remove(newMessage);
                    messageAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                AppUtil.printError(e);
            }
        });

        // Local date and time for the row: date also feeds setUniq, timestamp includes minutes,
        // and time is the hour and minute label.
        String date = android.text.format.DateFormat.format("yyyy-MM-dd", new Date()).toString();
        String timeStamp = android.text.format.DateFormat.format("yyyy-MM-dd HH:mm", new Date()).toString();
        String time = android.text.format.DateFormat.format("HH:mm", new Date()).toString();

        newMessage.id = messageSession.id;
        newMessage.userID = messageSession.userID;
        newMessage.date = date;
        newMessage.timestamp = timeStamp;
        newMessage.time = time;
        newMessage.content = message;
        // Outgoing and unread until a later reload applies the server's lastReadMessageId.
        newMessage.type = false;
        newMessage.isRead = false;
        newMessage.setUniq(date);

        messageList.add(newMessage);
        editMessage.setText("");
        messageAdapter.notifyDataSetChanged();
        listViewMessage.smoothScrollToPosition(messageAdapter.getCount() - 1);
    }

    @Override
    protected void onResume() {
        // The analytics event is sent before the superclass call.
        AnalyticsController.getInstance().sendActionToFirebase("nessage_screen");
        super.onResume();
        // Registered only while the screen is resumed, paired with unregisterReceiver in onPause.
        registerReceiver(receiver, new IntentFilter("message.reciver"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes any pending tick; the flag also keeps a tick already running from posting itself
        // again.
        handler.removeCallbacks(runnable);
        isTimeFinish=true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        isTimeFinish = false;
        // Restarts polling with an immediate tick; the counter keeps the value it had when
        // stopped.
        handler.postDelayed(runnable, 0);
    }

    /**
     * Chooses how makeRequest builds the request and merges the reply.
     */
    private enum MessageStatus {
        allMessage,
        messageIn,
        messageOut,
        ping,
        oldMessage,
    }
}
