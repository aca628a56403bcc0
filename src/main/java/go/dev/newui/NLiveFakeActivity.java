package go.dev.newui;

import android.os.Bundle;
import android.os.Handler;
import android.view.animation.AnimationUtils;

import go.dev.matchandtalk.R;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.NewServiceList;

import alsarex.utility.ServiceOperator;

/**
 * Live mode for members who do not host live sessions (info.aid other than "1"). The screen waits
 * in live mode and tells the backend so with the member live-mode ping, while calls reach the
 * member the usual way, through NCallActivity, which marks them with isLiveFake and
 * isLiveFakeHadCall. Live mode ends with the button or back, and after a call that was taken.
 */
public class NLiveFakeActivity extends BaseActivity {
    private static final int PING_INTERVAL = 30000;
    private final Handler handler = new Handler();
    private final Runnable ping = new Runnable() {
        @Override
        public void run() {
            ServiceOperator.PostNotWait(null, NewServiceList.memberLiveMode, object -> NUserData.getInstance().loadUserInfo(object));
            handler.postDelayed(this, PING_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nlive_fake);
        findViewById(R.id.imgLoading).setAnimation(AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation_infinity));
        setCurrentBackButton(findViewById(R.id.btnEndLiveMode));
        isLiveFake = true;
        isLiveFakeHadCall = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isLiveFakeHadCall) finish();
        else if (!isFinishing()) handler.post(ping);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(ping);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        isLiveFake = false;
        isLiveFakeHadCall = false;
        super.onDestroy();
    }
}
