/*
 * Shows a loading dialog on a transparent window whose image spins with an endlessly repeating
 * rotation, and it can optionally be cancelled by the user. The animation is attached in the
 * constructor, then detached and cancelled on dismiss.
 */
package alsarex.utility;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import alsarex.framework.R;

public class MyProgress extends Dialog {
    ImageView imgLoading;
    Animation rotate;

    public MyProgress(Context context, boolean cancelable) {
        super(context);
        setContentView(R.layout.layout_custom_main_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCancelable(cancelable);
        rotate = AnimationUtils.loadAnimation(context, R.anim.clockwise_rotation_infinity);
        imgLoading = findViewById(R.id.imgLoading);
        imgLoading.setAnimation(rotate);
    }
    @Override
    public void dismiss() {
        super.dismiss();
        try
        {
            imgLoading.setAnimation(null);
            rotate.cancel();
        } catch (Exception ex) {}
    }
}
