/*
 * Lets the user close their account by picking a cancellation reason loaded from MatDB, with a
 * free-text comment for reason id "99". addReasonInLayout adds one radio button per reason, and
 * each button's listener records the checked reason in selectedReason and shows or hides the
 * comment box. Continue asks for a yes/cancel confirmation through NDialog. makeRequest then sends
 * reason_id, plus the comment for "99", to UserProcess.deleteAccount, and logs the user out when
 * the server reports success.
 */
package go.dev.newui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;

import go.dev.matchandtalk.R;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.objects.NDialog;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AppUtil;

import alsarex.callback.CallBack;
import alsarex.callback.CallBackWithArgument;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NEndMembership extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private ImageButton btnBack;
    private RadioGroup radioGroup;
    private Button btnContinue;
    private EditText editMessage;

    private List<DBModel.CancellationReason> reasons;
    private DBModel.CancellationReason selectedReason;

    private LinearLayout layoutComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nend_membership);
        reasons = MatDB.getInstance(this).getCancellationReason();
        init();
    }

    private void init() {

        if(reasons.size() == 0){ finish(); }

        toolbar = this.findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        btnContinue = findViewById(R.id.btnContinue);
        editMessage = findViewById(R.id.editMessage);

        layoutComment = findViewById(R.id.layoutComment);
        layoutComment.setVisibility(View.GONE);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        radioGroup = findViewById(R.id.radioGroup);
        // Clears whatever the layout placed in the group, so that only the loaded reasons appear.
        radioGroup.removeAllViews();

        addReasonInLayout();

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NDialog.show(getString(R.string.end_membership_ask), NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
                    @Override
                    public void Invoke() {
                        makeRequest();
                    }
                });
            }
        });

    }

    private void addReasonInLayout(){
        for(DBModel.CancellationReason reason : reasons){
            // Inflating with radioGroup as root attaches the row and returns the group itself.
            // findViewById therefore finds the just-added button only because every earlier button
            // has already had its id replaced by setId below.
            View v = getLayoutInflater().inflate(R.layout.row_item_cancellation_reason, radioGroup);
            RadioButton rb = v.findViewById(R.id.radioButton);
            rb.setText(reason.name);
            // The reason id becomes the view id, giving each button in the group a distinct id. A
            // non-numeric reason id throws NumberFormatException.
            rb.setId(Integer.parseInt(reason.id));
            rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Only the newly checked button acts. The uncheck event of the previous button
                    // is ignored, so selectedReason always holds the latest choice.
                    if(b){

                        if(reason.id.equals("99")){
                            layoutComment.setVisibility(View.VISIBLE);
                        }else{
                            layoutComment.setVisibility(View.GONE);
                        }

                        selectedReason = reason;
                    }
                }
            });
        }
    }

    private void makeRequest(){
        // Without a chosen reason, the confirmation leads to no request.
        if(selectedReason == null){ return; }
        Map<String, String> params = new HashMap<>();
        params.put("reason_id", selectedReason.id);
        if(selectedReason.id.equals("99")){
            params.put("reason", editMessage.getText().toString());
        }
        UserProcess.deleteAccount(params, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject arg1) {
                try {

                    // A false result leaves the user on this screen with no message.
                    if (arg1.getBoolean("result")) {
                        AppUtil.logOut(NEndMembership.this);
                    }

                } catch (JSONException e) {
                    AppUtil.printError(e);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        if(view == btnBack){
            finish();
        }
    }
}
