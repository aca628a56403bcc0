package go.dev.newui.objects;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The app's TextView, used as a layout tag, that can underline its text (links such as "Forgot
 * password").
 */
public class NTextView extends AppCompatTextView {

    public NTextView(Context context) {
        super(context);
    }

    public NTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addUnderLine() {
        setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }
}
