/*
 * The save button posts both fields, exactly as typed, to the password endpoint. The reply's user
 * data is loaded into NUserData before RESULT_OK is set and the screen closes, so the caller finds
 * the data already refreshed.
 */
package go.dev.newui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import go.dev.matchandtalk.R;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.NewServiceList;

import alsarex.utility.ServiceOperator;

import java.util.HashMap;
import java.util.Map;

/**
 * Changes the password: the current one and the new one go to the backend, which refuses a wrong
 * current password with its own message. Success returns RESULT_OK to the caller.
 */
public class NUpdatePasswordActivity extends BaseActivity {
    private EditText editOldPassword, editNewPassword;
    private View btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nupdate_password);
        setSupportActionBar(findViewById(R.id.tool_bar));
        setCurrentBackButton(findViewById(R.id.btnBack));
        editOldPassword = findViewById(R.id.editOldPassword);
        editNewPassword = findViewById(R.id.editNewPassword);
        btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // super.onClick handles the back button registered through setCurrentBackButton. Every
        // view other than btnSave then stops here.
        super.onClick(view);
        if (view != btnSave) return;
        Map<String, String> params = new HashMap<>();
        params.put("old_password", editOldPassword.getText().toString());
        params.put("new_password", editNewPassword.getText().toString());
        // The steps run in this order, loading the user data, setting the result, then finishing,
        // so onActivityResult in the caller sees the updated NUserData.
        ServiceOperator.Post(params, NewServiceList.updatePassword, object -> {
            NUserData.getInstance().loadUserInfo(object);
            setResult(RESULT_OK);
            finish();
        });
    }
}
