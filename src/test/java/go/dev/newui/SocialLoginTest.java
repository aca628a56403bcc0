package go.dev.newui;

import static go.dev.newui.LoginJobsTest.assertNext;
import static go.dev.newui.LoginJobsTest.assertNothingStarted;
import static go.dev.newui.LoginJobsTest.assertSessionOf;
import static go.dev.newui.LoginJobsTest.click;
import static go.dev.newui.LoginJobsTest.openLogin;
import static go.dev.newui.LoginJobsTest.type;
import static go.dev.newui.RegisterJobsTest.fillForm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;

import com.facebook.AccessToken;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import go.dev.matchandtalk.R;
import go.dev.newui.db.MatDB;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.MyPreference;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import server.Backend;
import server.BackendServer;

/**
 * Guest, Facebook and Google login through the sign-in stand-ins: an incomplete account completes
 * its profile and chooses interests, a complete one goes straight to the main screen, and the
 * stored session skips the login at the next start. Also the older login screen and the dark-info
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {

    /**
     * Write access to external storage is granted as well, for the photo step of the completion
     * form.
     */
    @Before
    public void freshInstall() {
        TestApp.reset();
        AppParameters.defaultCountryCode = null;
        AccessToken.setCurrentAccessToken(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void signOutOfFacebook() {
        // The Facebook token is static state, so it is cleared after each test as well as before.
        AccessToken.setCurrentAccessToken(null);
    }

    /** The backend's account for a social key, e.g. "facebook:" + its token. */
    static Backend.User account(String social) {
        // Scans the users under the state's lock and returns the first whose social key starts
        // with the prefix. A bare "facebook:" matches any Facebook account.
        synchronized (BackendServer.state()) {
            for (Backend.User u : BackendServer.state().users.values())
                if (u.social.startsWith(social)) return u;
        }
        throw new AssertionError("no account " + social);
    }

    /** The photo on the completion form: gallery, a picked image, then the cropper stand-in. */
    static String pickAndCropPhoto(Activity form) throws Exception {
        // Storage is reported as mounted, then row 1 of the chooser's list, the gallery, is
        // clicked. Row 0 is the camera, which another test uses.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(form, R.id.imgProfile);
        ViewGroup sheet = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ((ListView) sheet.getChildAt(0)).performItemClick(null, 1, 1);

        Intent pick = TestApp.nextStarted();
        // Writes a real 40 by 30 PNG into the cache and returns its file URI as the gallery's
        // result.
        File image = new File(form.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        Intent crop = TestApp.nextStarted();
        // The cropper is run as a real activity built from the app's crop intent, and its result
        // code and data are handed back to the form. The returned path is the cropped file the app
        // must store as the profile image.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(form).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        return CropImage.getActivityResult(shadowOf(cropper).getResultIntent()).getUri().getPath();
    }

    @Test
    public void aGuestCompletesTheProfileChoosesInterestsAndTheNextStartSkipsTheLogin() throws Exception {
        NLoginActivity login = openLogin();
        click(login, R.id.buttonGuest);

        NCompleteActivity complete = TestApp.next(NCompleteActivity.class);
        fillForm(complete, "Guest Gil", true);
        String photo = pickAndCropPhoto(complete);
        click(complete, R.id.btnContinue);

        NSelectionInterest interest = TestApp.next(NSelectionInterest.class);
        assertTrue(((RadioButton) interest.findViewById(R.id.checkMale)).isChecked());
        click(interest, R.id.btnComplete);
        assertNext(NMainActivity.class);

        // Guest accounts have a social key beginning with "guest:", and the session is keyed by
        // the account's numeric id.
        Backend.User guest = account("guest:");
        assertEquals("Guest Gil", guest.name);
        assertEquals("1990-03-07", guest.birthdate);
        assertEquals(2, guest.genderPref);
        assertSessionOf(String.valueOf(guest.id));
        assertEquals(photo, MyPreference.getInstance().getString(complete, "user_profile_image_url"));

        // A second start through the splash screen must open the main screen directly from the
        // stored session.
        Robolectric.buildActivity(NSplashActivity.class).setup();
        assertNext(NMainActivity.class);
    }

    /** The phone's media store: the row it gives the camera holds the picture the camera took. */
    public static class PhoneMedia extends ContentProvider {
        /**
         * Must be set before the app queries. query() reads its path with no check for null.
         */
        static File picture;

        @Override public boolean onCreate() { return true; }
        /**
         * Every insert gets back the given URI with id 1 appended.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
        /**
         * Whatever the URI or filter, the answer is one row with a single DATA column holding the
         * picture's path.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor row = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            row.addRow(new Object[]{picture.getPath()});
            return row;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void aCameraPhotoReachesTheCropperWhenTheFormWasRebuiltMeanwhile() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Registered under the media store's authority, so the camera flow's calls to MediaStore
        // go to PhoneMedia.
        Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
        click(openLogin(), R.id.buttonGuest);
        ActivityController<NCompleteActivity> form = Robolectric.buildActivity(NCompleteActivity.class, TestApp.nextStarted()).setup();
        click(form.get(), R.id.imgProfile);
        // Row 0 of the chooser is the camera. The picture file is then created empty, standing for
        // what the camera wrote.
        ViewGroup sheet = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ((ListView) sheet.getChildAt(0)).performItemClick(null, 0, 0);
        Intent camera = TestApp.nextStarted();
        PhoneMedia.picture = new File(form.get().getCacheDir(), "camera.jpg");
        assertTrue(PhoneMedia.picture.createNewFile());

        // The form is rebuilt while the camera is open, and the result arrives at the new instance
        // with an empty Intent. Reaching the cropper must therefore not depend on data in the
        // result.
        form.recreate();
        shadowOf(form.get()).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals(CropImageActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());
    }

    @Test
    public void anIncompleteFormStaysOnTheCompletionScreen() {
        NLoginActivity login = openLogin();
        click(login, R.id.buttonGuest);
        NCompleteActivity complete = TestApp.next(NCompleteActivity.class);
        // Only the name is filled in, so Continue must start nothing and the form must stay open.
        type(complete, R.id.editUsername, "Guest Gil");
        click(complete, R.id.btnContinue);

        assertNothingStarted();
        assertFalse(complete.isFinishing());
    }

    @Test
    public void facebookFirstCompletesTheProfileThenGoesStraightToTheMainScreen() {
        NLoginActivity login = openLogin();
        click(login, R.id.btnFacebook);
        NCompleteActivity complete = TestApp.next(NCompleteActivity.class);
        fillForm(complete, "Fay", false);
        click(complete, R.id.btnContinue);
        TestApp.next(NSelectionInterest.class);
        assertEquals("Fay", account("facebook:local-facebook-account-token").name);

        // The app installed anew: no stored session, the Facebook account now complete.
        MatDB.getInstance(login).resetTable("user");
        // The account is now complete, so a second Facebook login must skip the form and open the
        // main screen with a session for that account.
        click(openLogin(), R.id.btnFacebook);
        assertNext(NMainActivity.class);
        assertSessionOf(String.valueOf(account("facebook:").id));
    }

    @Test
    public void googleLoginOfANewAccountAsksToCompleteIt() {
        NLoginActivity login = openLogin();
        click(login, R.id.btnGoogle);

        TestApp.next(NCompleteActivity.class);
        assertNotNull(account("google:local-google-server-auth-code"));
    }

    @Test
    public void aFacebookSessionOnTheDeviceLogsInAtTheFirstStart() {
        // A token already on the device is used when the login screen opens, without any button
        // click.
        AccessToken.setCurrentAccessToken(new AccessToken("local-facebook-account-token"));
        openLogin();
        TestApp.next(NCompleteActivity.class);
        assertNotNull(account("facebook:local-facebook-account-token"));
    }

    @Test
    public void theOlderLoginScreenLogsInWithGoogleAndOpensTheEmailForm() {
        Robolectric.buildActivity(NSplashActivity.class).setup();
        TestApp.nextStarted();
        NLoginOldActivity login = Robolectric.buildActivity(NLoginOldActivity.class).setup().get();
        click(login, R.id.btnGoogle);
        TestApp.next(NCompleteActivity.class);

        // The same older login screen opens the register form for e-mail, with the phone zone
        // hidden.
        click(login, R.id.btnRegisterMail);
        NRegisterPhoneOrEmailActivity register = TestApp.next(NRegisterPhoneOrEmailActivity.class);
        assertEquals(android.view.View.GONE, register.findViewById(R.id.layoutPhoneZone).getVisibility());
    }
}
