/*
 * Calls EasyPermissions.onRequestPermissionsResult directly with a callbacks object and checks how
 * it splits the results. A mixed result reports the granted and denied lists and runs nothing. A
 * full grant under another request code also runs nothing. A full grant under code 124 runs the
 * private method annotated with that code.
 */
package go.dev.newui.permissions;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EasyPermissionsTest {
    private static final int RC = 124;

    /**
     * Counts runs of the annotated method and keeps the last list passed to each callback; both
     * lists start empty.
     */
    static class Screen implements EasyPermissions.PermissionCallbacks {
        List<String> granted = Collections.emptyList(), denied = Collections.emptyList();
        int started;

        /**
         * The method is private, so it can only be reached by reflection; it must run once for
         * each full grant under RC.
         */
        @AfterPermissionGranted(RC)
        private void startCall() {
            started++;
        }

        @Override
        public void onPermissionsGranted(int requestCode, List<String> perms) {
            granted = perms;
        }

        @Override
        public void onPermissionsDenied(int requestCode, List<String> perms) {
            denied = perms;
        }
    }

    @Test
    public void onlyAFullGrantRunsThePrivateAnnotatedMethodAndADenialIsReported() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        Screen screen = new Screen();

        EasyPermissions.onRequestPermissionsResult(RC, perms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}, screen);
        assertEquals(0, screen.started);
        assertEquals(Collections.singletonList(Manifest.permission.CAMERA), screen.granted);
        assertEquals(Collections.singletonList(Manifest.permission.RECORD_AUDIO), screen.denied);

        EasyPermissions.onRequestPermissionsResult(RC + 1, perms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}, screen);
        assertEquals(0, screen.started);

        EasyPermissions.onRequestPermissionsResult(RC, perms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}, screen);
        assertEquals(1, screen.started);
        assertEquals(Arrays.asList(perms), screen.granted);
    }
}
