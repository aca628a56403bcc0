/*
 * Runs the app's start-up under Robolectric as a plain Java program: main runs only the launch
 * test through JUnit and exits with 0 on success, 1 otherwise. launch resolves the launcher
 * activity, creates it, then keeps idling the main looper and opening every activity the app
 * starts, until 3 seconds pass with no new start. It then prints the visible text of the last
 * screen. open builds an activity from an intent's component class name, and print walks the view
 * tree depth first.
 */
package go.dev.newui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of a start, with Robolectric as the host: starts the manifest's launcher
 * activity, runs the main looper while the backend answers, opens each screen the app starts,
 * and prints the screen it lands on. The backend stand-in must be running (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        // These three properties make Robolectric use plain android-all jars from the local Maven
        // repository instead of fetching them.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.offline", "true");
        System.setProperty("robolectric.dependency.dir", System.getProperty("user.home")
                + "/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2");
        // Request.method restricts the run to launch; its success becomes the process exit code.
        System.exit(new JUnitCore().run(Request.method(Launcher.class, "launch")).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match; an app with no launcher activity fails here with an index error.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(start, 0).get(0);
        Activity screen = open(start.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
        // quiet is reset each time a screen opens, so the loop ends only after 3 quiet seconds;
        // the 20 ms sleep gives background requests time to answer between idles.
        for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 3000; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // Each started activity is taken once, so a screen that starts another is followed
            // along the chain.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                screen = open(next);
                quiet = System.currentTimeMillis();
            }
        }
        System.out.println("Landed on " + screen.getClass().getName() + ":");
        print(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        System.out.println("Opening " + intent.getComponent().getClassName());
        // setup runs the lifecycle through resume, so the screen's views exist and its start-up
        // requests are sent before the loop idles again.
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out so only readable content is printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
