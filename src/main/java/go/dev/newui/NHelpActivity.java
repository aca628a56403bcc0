/*
 * Help screen that shows the signed-in user's name, email and phone, hiding the email and phone
 * when they are empty. The message box sends a contact request carrying those details. One link
 * opens the end-membership screen. Another button resends every stored purchase log for
 * verification, one at a time. A question-mark button opens a bottom dialog, rebuilt on each
 * resume, that leads to the FAQ, terms of use or privacy policy.
 */
package go.dev.newui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import go.dev.matchandtalk.R;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.objects.NDialogBottom;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.SubscribeProcess;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AppUtil;

import alsarex.callback.CallBackWithArgument;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NHelpActivity extends BaseActivity implements View.OnClickListener{
    private Toolbar toolbar;
    private View btnQuestionMark;
    private TextView txtName;
    private TextView txtEmail;
    private TextView txtPhoneNumber;

    /**
     * Used as a button: a click opens the end-membership screen.
     */
    private TextView txtEndMembership;

    private NUserData nUser;
    private NDialogBottom nDialog;
    private EditText editMessage;
    private Button btnCheckMyOrder;

    private View btnSend;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nhelp);
        init();
    }

    private void init() {
        setCurrentBackButton(findViewById(R.id.btnBack));
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getString(R.string.help_title));
        txtName = findViewById(R.id.txtName);
        txtEmail = findViewById(R.id.txtEmail);
        txtPhoneNumber = findViewById(R.id.txtPhoneNumber);
        editMessage = findViewById(R.id.editMessage);
        btnCheckMyOrder = findViewById(R.id.btnCheckMyOrder);
        btnCheckMyOrder.setOnClickListener(this);
        txtEndMembership = findViewById(R.id.txtEndMembership);
        txtEndMembership.setOnClickListener(this);
        btnSend = findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);
        btnQuestionMark = findViewById(R.id.btnQuestionMark);
        btnQuestionMark.setOnClickListener(this);
        nUser = NUserData.getInstance();
        txtName.setText(nUser.getInfo().getUserName());
        // Empty email or phone fields are hidden instead of shown blank.
        if (StringUtils.isEmpty(nUser.getInfo().getEmail())) {
            txtEmail.setVisibility(View.GONE);
        }else {
            txtEmail.setText(nUser.getInfo().getEmail());
        }
        if (StringUtils.isEmpty(nUser.getInfo().getPhone())) {
            txtPhoneNumber.setVisibility(View.GONE);
        } else {
            txtPhoneNumber.setText(nUser.getInfo().getPhone());
        }

    }
    @Override
    public void onClick(View view) {
        // BaseActivity's click handling runs first for every view, before the screen-specific
        // branches below.
        super.onClick(view);
        if (view == btnQuestionMark) {
            // The dialog is shown only when isShowReady reports true; otherwise the tap does
            // nothing.
            if (nDialog.isShowReady()){
                nDialog.show(this);
            }
        } else if (view == btnSend) {
            makeRequest();
        } else if (view == txtEndMembership) {
            startActivity(NEndMembership.class);
        } else if (view == btnCheckMyOrder) {
            btnCheckMyOrder();
        }

    }
    private void btnCheckMyOrder() {
        try {
        // Purchase logs are read from the local database. The chain starts at index 0 only when
        // there is at least one log, and any exception is only logged.
        List<DBModel.PurchaseLog> purchaseLogs = MatDB.getInstance(this).getPurchaseLogs(0);
        if (purchaseLogs.size() > 0)
            paymentPurchase(purchaseLogs, 0);
        System.out.println("purchaseLogs.size(): " + purchaseLogs.size());
        System.out.println("values = ");
        } catch (Exception e) {
            AppUtil.printError(e);
        }
    }

    /**
     * Sends one log, then sends the next from inside its callback, so requests run strictly one
     * after another. Only the last response is checked: with 3 logs, after the third reply
     * index[0] becomes 3, which is not below 3, so that reply's result alone decides whether the
     * success toast appears.
     */
    private void paymentPurchase(final List<DBModel.PurchaseLog> purchaseLogs, final int position) {
        DBModel.PurchaseLog purchaseLog = purchaseLogs.get(position);
        Map<String, String> request = new HashMap<>();
        request.put("signedData", purchaseLog.purchase);
        request.put("signature", purchaseLog.signature);
        // A one-element array because the anonymous callback can capture only effectively final
        // locals, while the index must be incremented inside it.
        int[] index = {position};

        SubscribeProcess.paymentPurchase(request, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject jsonObject) {
                index[0]++;
                if (index[0] < purchaseLogs.size()) {
                    paymentPurchase(purchaseLogs, index[0]);
                } else {
                    try {
                        if (jsonObject.getBoolean("result")) {
                            toast(getString(R.string.purchase_success_message));
                        }
                    } catch (Exception e) {
                        AppUtil.printError(e);
                    }
                }
            }
        });
    }

    private void makeRequest() {
        // An empty message returns silently, and no request is sent.
        if (StringUtils.isEmpty(editMessage.getText().toString())) return;

        Map<String,String> requests = new HashMap<>();
        requests.put("title", nUser.getInfo().getUserName());
        requests.put("email", nUser.getInfo().getEmail());
        // Every '+' is removed from the phone number before sending, so "+90555" is sent as
        // "90555".
        requests.put("phone", nUser.getInfo().getPhone().contains("+")?nUser.getInfo().getPhone().replace("+",""):nUser.getInfo().getPhone());
        requests.put("comment", editMessage.getText().toString());

        UserProcess.contact(requests, jsonObject -> {
            // The user info is reloaded from every response, before the result flag is checked.
            nUser.loadUserInfo(jsonObject);
            try {
                if (jsonObject.getBoolean("result")){
                    // On success the screen closes and a toast confirms the message was sent; on a
                    // false result the screen stays open.
                    finish();
                    toast(getString(R.string.help_send_success));
                }
            } catch (JSONException e) {
                AppUtil.printError(e);
            }
        });
    }



    private void loadHelpDialog(){
        nDialog = NDialogBottom.getInstance();
        // Four entries; the listener branches on row id l, so the last entry, give up, triggers no
        // action and only dismisses.
        nDialog.addList(new String[] {getString(R.string.help_faq),getString(R.string.help_term_of_user),getString(R.string.help_privacy_policies),getString(R.string.give_up)});
        nDialog.addOnClickItemListener((adapterView, view, i, l) -> {
            if (l == 0) {
                startActivity(NFAQActivity.class);
            } else if (l == 1) {
                openTermOfUse();
            } else if (l == 2) {
                openPrivacy();
            }
        });
    }

    @Override
    protected void onResume() {
        // Rebuilt before super.onResume on each resume, so the dialog's list and listener are this
        // screen's whenever it returns to the foreground.
        loadHelpDialog();
        super.onResume();
    }
}
