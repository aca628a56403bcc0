package go.dev.newui.objects;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The open activities, in the order they were created. BaseActivity adds each activity when it
 * is created and removes it when it is destroyed. Once a sign-in is stored, the entry screens
 * start the next screen and then close every activity in the tail, so back does not return to
 * them.
 */
public class ActivityTail {

    private static final ActivityTail instance = new ActivityTail();

    private final List<Activity> tail = new ArrayList<>();

    public static ActivityTail getInstance() {
        return instance;
    }

    private ActivityTail() {
    }

    public void add(Activity activity) {
        if (!tail.contains(activity))
            tail.add(activity);
    }

    public void remove(Activity activity) {
        tail.remove(activity);
    }

    /**
     * Finishes every activity in the tail and empties it. An activity started just before this
     * call is not created yet, so it stays open.
     */
    public void closeAllinTail() {
        List<Activity> open = new ArrayList<>(tail);
        tail.clear();
        for (Activity activity : open) {
            if (!activity.isFinishing())
                activity.finish();
        }
    }
}
