package go.dev.newui.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.widget.Toast;

/**
 * The base of the main screen's tabs. The tabs are shown and hidden rather than resumed, so the
 * visible one is recorded on resume and whenever it is shown again.
 */
public class BaseFragment extends Fragment {
    public static BaseFragment instance;

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) instance = this;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) instance = this;
    }

    /**
     * Called when the tab is shown again; each tab refreshes its content.
     */
    public void reloadPage() {
    }

    public void toast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    public void startActivity(Class<?> cls) {
        startActivity(new Intent(getActivity(), cls));
    }
}
