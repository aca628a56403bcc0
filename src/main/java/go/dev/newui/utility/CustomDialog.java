/*
 * Shows a full-window popup whose behaviour is chosen by name. onCreate inflates the layout, sizes
 * the window from BaseActivity.instance, then calls the no-argument method named in method through
 * reflection. discountedPackage and randomCall each read their texts from the data JSON, wire the
 * layout's buttons, and report view, cancel and confirm events through CallProcess.eventLog and
 * AnalyticsController. Confirming a random call fills the static OpenTokConfig fields from the
 * server reply and opens the video or voice call screen.
 */
package go.dev.newui.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import go.dev.matchandtalk.R;
import go.dev.newui.BaseActivity;
import go.dev.newui.NPurchaseActivity;
import go.dev.newui.NVideoCallActivity;
import go.dev.newui.NVoiceCallActivity;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.CallProcess;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomDialog extends Dialog {

    public Activity activity;
    /**
     * Holds the texts and keys read by the setup methods: discountValue, plusCoins, monthlyPrice
     * and infoText, or random_text and call_key. It is null when the three-argument constructor is
     * used, so those popups need the four-argument one.
     */
    public JSONObject data;
    public Integer layout;
    public String method, title, content;
    public void setPopupTitle(String title){
        this.title = title;
    }
    public void setPopupContent(String content){
        this.content = content;
    }
    public static CustomDialog instance;

    /**
     * A null layout falls back to R.layout.dialog_custom.
     */
    public CustomDialog(Activity activity, Integer layout, String method) {
        super(activity);
        this.activity = activity;
        this.layout = (layout == null) ? R.layout.dialog_custom : layout;
        this.method = method;
    }
    public CustomDialog(Activity activity, Integer layout, String method, JSONObject data) {
        super(activity);
        this.activity = activity;
        this.layout = (layout == null) ? R.layout.dialog_custom : layout;
        this.data = data;
        this.method = method;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        System.out.println("layout = "+layout);
        setContentView(layout);
        // Copies the dialog window's current attributes and overrides only width and height with
        // those of BaseActivity.instance's window, so the popup covers the same area.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        try{
            params.width = BaseActivity.instance.getWindow().getAttributes().width;
            params.height = BaseActivity.instance.getWindow().getAttributes().height;
        } catch (Exception e) {
            params.width = BaseActivity.instance.getWindow().getAttributes().width;
            params.height = BaseActivity.instance.getWindow().getAttributes().height;
        }
        getWindow().setAttributes(params);
        // The background is transparent, so only the layout's own drawing shows.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        System.out.println("method = "+method);
        // The popup's content is set up by the no-arg method named in "method"
        try {
            // getDeclaredMethod finds only parameterless methods declared on the runtime class
            // itself, such as "randomCall" or "discountedPackage". An unknown name, or an
            // exception thrown inside the method, is printed and swallowed. The popup then stays
            // on screen with whatever setup ran before the failure.
            getClass().getDeclaredMethod(method).invoke(this);
        } catch (Exception e)  {
            System.out.println("Custom Dialog Exception = "+e.getMessage());
        }

    }

    /**
     * Logs a random_call_popup event keyed by call_key from data. A missing call_key is printed
     * and the event is still sent without event_id. data must be non-null, and the reply is
     * ignored.
     */
    public void eventLog(String event_name){
        Map<String, String> map = new HashMap<>();
        try {
            map.put("event_id", data.getString("call_key"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        map.put("event_type", "random_call_popup");
        map.put("event_name", event_name);
        CallProcess.eventLog(map, callback -> {
        });

    }
    /**
     * The event id is "userId_" plus the user id, for example "userId_42", unless the discounted
     * package has an id, which replaces it. The same map is sent twice: first before event_name is
     * added, then with it.
     */
    public void eventLogDiscounted(String event_name){
        Map<String, String> map = new HashMap<>();
        map.put("event_type", "discounted_package_popup");
        String id = "userId_"+NUserData.getInstance().getInfo().getId();
        try {
            id = NUserData.getInstance().getFinance().getDiscountedPackage().getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        map.put("event_id", id);
        CallProcess.eventLog(map, callback -> {});
        map.put("event_name", event_name);
        CallProcess.eventLog(map, callback -> {});
    }

    /**
     * Logs a view, then wires the close and buy buttons. Close also tells NPurchaseActivity to
     * hide its popup when that instance exists. Buy starts the purchase without dismissing the
     * dialog.
     */
    public void discountedPackage(){
        eventLogDiscounted("view");
        ((LinearLayout) findViewById(R.id.closePopup)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLogDiscounted("cancel");
                AnalyticsController.getInstance().sendActionToFirebase("first_time_offer_pop_exit");
                CustomDialog.this.dismiss();
                if (NPurchaseActivity.activityInstance != null) {
                    NPurchaseActivity.activityInstance.hideDiscountedPopup();
                }
            }
        });
        ((LinearLayout) findViewById(R.id.buyNow)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLogDiscounted("purchase");
                NPurchaseActivity.activityInstance.purchaseDiscounted();
                AnalyticsController.getInstance().sendActionToFirebase("first_time_offer_pop_click");
            }
        });
        TextView discountValue = findViewById(R.id.discountValue);
        TextView plusCoins = findViewById(R.id.plusCoins);
        TextView monthlyPrice = findViewById(R.id.monthlyPrice);
        TextView infoText = findViewById(R.id.infoText);
        // The four setText calls share one try, so a missing key stops the rest. For example, a
        // missing plusCoins leaves plusCoins, monthlyPrice and infoText at their layout defaults.
        try{
            discountValue.setText(data.getString("discountValue"));
            plusCoins.setText(data.getString("plusCoins"));
            monthlyPrice.setText(data.getString("monthlyPrice"));
            infoText.setText(data.getString("infoText"));
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void randomCall(){
        eventLog("view");
        AnalyticsController.getInstance().sendActionToFirebase("random_call_pop");
        TextView txtMessage = findViewById(R.id.txtMessage);
        try {
            txtMessage.setText(data.getString("random_text"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLog("cancel");
                AnalyticsController.getInstance().sendActionToFirebase("random_call_pop_exit");
                CustomDialog.this.dismiss();
            }
        });
        ((TextView) findViewById(R.id.btnConfirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLog("okay");
                AnalyticsController.getInstance().sendActionToFirebase("random_call_pop_click");
                // The dialog is dismissed before the server request, so the reply is handled with
                // no popup on screen.
                CustomDialog.this.dismiss();
                CallProcess.randomCall(callback -> {
                    // If a key is missing, the OpenTokConfig fields already written stay changed
                    // and no call screen opens.
                    try {
                        JSONObject callInfo = callback.getJSONObject("callInfo");
                        String call_type = callInfo.getString("call_type");
                        OpenTokConfig.SESSION_ID = callInfo.getString("session_id");
                        OpenTokConfig.TOKEN = callInfo.getString("call_token");
                        OpenTokConfig.CALL_KEY = callInfo.getString("call_key");
                        OpenTokConfig.otherUserId = callInfo.getJSONObject("userInfo").getString("id");
                        OpenTokConfig.otherUsername = callInfo.getJSONObject("userInfo").getString("user_name");
                        OpenTokConfig.otherUserPhoto = callInfo.getJSONObject("userInfo").getString("photo");
                        OpenTokConfig.whoCall = OpenTokConfig.WhoCall.me;
                        // Any call_type other than "video" opens the voice call screen.
                        if(call_type.equals("video")){
                            BaseActivity.instance.startActivity(NVideoCallActivity.class);
                        }else{
                            BaseActivity.instance.startActivity(NVoiceCallActivity.class);
                        }
                    } catch (JSONException e) {
                        AppUtil.printError(e);
                    }
                });
            }
        });

    }

    @Override
    public void dismiss() {
        super.dismiss();

    }

    /**
     * Both helpers show a long Toast; the one-argument form uses BaseActivity.instance as its
     * context.
     */
    public static void alert(Context c, String text){
        Toast.makeText(c,text, Toast.LENGTH_LONG).show();
    }
    public static void alert(String text){
        Toast.makeText(BaseActivity.instance,text, Toast.LENGTH_LONG).show();
    }
}
