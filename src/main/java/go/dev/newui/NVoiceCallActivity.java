package go.dev.newui;

import android.os.Bundle;
import android.view.View;

import go.dev.matchandtalk.R;

/**
 * The voice call: the video call screen with the same call flow, publishing no video (see
 * NVideoCallActivity.onConnected), with the own camera view and the camera buttons hidden.
 */
public class NVoiceCallActivity extends NVideoCallActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (int id : new int[]{R.id.publisherview, R.id.btnSwapCamera, R.id.btnCloseCamera, R.id.btnShowMessage})
            findViewById(id).setVisibility(View.GONE);
    }
}
