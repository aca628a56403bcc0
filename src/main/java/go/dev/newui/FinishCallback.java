/*
 * A CallBack whose Invoke finishes the NPurchaseActivity it was built with, passed to showAd when
 * an ad ends.
 */
package go.dev.newui;

import alsarex.callback.CallBack;

class FinishCallback implements CallBack {
    final NPurchaseActivity activity;

    FinishCallback(NPurchaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void Invoke() {
        activity.finish();
    }
}
