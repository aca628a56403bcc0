package go.dev.newui;

import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * The other party of a call in the tests: its requests go to the backend over HTTP as its phone
 * sends them (TestApp.postAs), its media through an OpenTok stand-in session with the call's
 * session id, publishing once connected.
 */
final class OtherPhone implements Session.SessionListener, PublisherKit.PublisherListener {
    final String account;
    String callKey;
    Session session;
    final List<Stream> received = new ArrayList<>();
    final List<Stream> dropped = new ArrayList<>();

    OtherPhone(String account) {
        this.account = account;
    }

    /** Sees the incoming call as the ringing screen's poke does, accepts it and joins its session. */
    OtherPhone answer() throws JSONException {
        callKey = TestApp.postAs(account, "/call/poke").getJSONObject("callInfo").getString("call_key");
        join(TestApp.postAs(account, "/call/accept", "call_key", callKey).getJSONObject("callInfo").getString("session_id"));
        return this;
    }

    /** Calls the account and joins the call's session, as the caller's call screen does. */
    OtherPhone call(String type, String account) throws JSONException {
        JSONObject info = TestApp.postAs(this.account, "/call/initiate/" + type, "id", account).getJSONObject("callInfo");
        callKey = info.getString("call_key");
        join(info.getString("session_id"));
        return this;
    }

    JSONObject update(String action, String... more) {
        List<String> keyValues = new ArrayList<>(Arrays.asList("call_key", callKey, "action", action));
        keyValues.addAll(Arrays.asList(more));
        return TestApp.postAs(account, "/call/update", keyValues.toArray(new String[0]));
    }

    void join(String sessionId) {
        session = new Session.Builder(RuntimeEnvironment.getApplication(), "key", sessionId).build();
        session.setSessionListener(this);
        session.connect("token");
    }

    void leave() {
        if (session != null) session.disconnect();
    }

    @Override
    public void onConnected(Session session) {
        Publisher publisher = new Publisher.Builder(RuntimeEnvironment.getApplication()).build();
        publisher.setPublisherListener(this);
        session.publish(publisher);
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        received.add(stream);
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        dropped.add(stream);
    }

    @Override
    public void onDisconnected(Session session) {
    }

    @Override
    public void onError(Session session, OpentokError error) {
    }

    @Override
    public void onStreamCreated(PublisherKit publisher, Stream stream) {
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisher, Stream stream) {
    }

    @Override
    public void onError(PublisherKit publisher, OpentokError error) {
    }
}
