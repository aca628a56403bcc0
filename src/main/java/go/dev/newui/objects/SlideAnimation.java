package go.dev.newui.objects;

import android.content.Context;
import android.view.View;

/**
 * Slides a bottom bar (such as a list's footer) up into view and down out of it. A closed bar is
 * GONE. Built through AnimBuilder.
 */
public class SlideAnimation {
    private final View layout;
    private final long duration;
    private boolean isOpen;

    private SlideAnimation(View layout, boolean defaultOpen, long duration) {
        this.layout = layout;
        this.duration = duration;
        isOpen = defaultOpen;
        layout.setTranslationY(0);
        layout.setVisibility(defaultOpen ? View.VISIBLE : View.GONE);
    }

    /**
     * true slides the bar up into view, false slides it down and hides it. A bar already in that
     * state is left alone.
     */
    public void slideBy(boolean open) {
        if (open == isOpen) return;
        isOpen = open;
        layout.animate().cancel();
        if (open) {
            layout.setVisibility(View.VISIBLE);
            layout.setTranslationY(layout.getHeight());
            layout.animate().translationY(0).setDuration(duration);
        } else {
            layout.animate().translationY(layout.getHeight()).setDuration(duration)
                    .withEndAction(() -> layout.setVisibility(View.GONE));
        }
    }

    public void slideDown() {
        slideBy(false);
    }

    public static class AnimBuilder {
        private final Context context;
        private View layout;
        private boolean defaultOpen;

        public AnimBuilder(Context context) {
            this.context = context;
        }

        public AnimBuilder setAnimLayout(View layout) {
            this.layout = layout;
            return this;
        }

        public AnimBuilder setDefaultOpen(boolean defaultOpen) {
            this.defaultOpen = defaultOpen;
            return this;
        }

        public SlideAnimation load() {
            return new SlideAnimation(layout, defaultOpen, context.getResources().getInteger(android.R.integer.config_shortAnimTime));
        }
    }
}
