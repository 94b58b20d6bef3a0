/*
 * Robolectric tests that drive the account screens and check what they show: toasts, field errors,
 * dialogs and the next activity started. Each test runs against the Backend that Phone provides
 * and the REGEDIT preferences the screens write. Small helpers keep the tests short: open starts a
 * screen, logIn and signUp fill forms without submitting, and toastAfter clicks and waits for the
 * toast. Tests that need a user create one with Phone.account, and Phone.online(false) sends the
 * screens down their offline branches.
 */
package tic.sensecure;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;
import tic.sensecure.activity.ForgotPassword;
import tic.sensecure.activity.LoginActivity;
import tic.sensecure.activity.MainActivity;
import tic.sensecure.activity.SignupActivity;
import tic.sensecure.activity.VerificationActivity;
import tic.sensecure.crypto.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in online and offline, quit, sign up, verification, forgot password, terms. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The Backend from Phone; tests query its tables to see what the app stored.
     */
    private Backend backend;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        backend = Phone.backend();
        // REGEDIT is the preferences file the screens read and write; mode 0 is MODE_PRIVATE.
        prefs = Phone.app().getSharedPreferences("REGEDIT", 0);
    }

    /**
     * Starts the screen through Phone with an explicit intent and returns it ready for input.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        return Phone.start(new Intent(Phone.app(), screen));
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Null when the screen set no error on the field, so assertNotNull checks that validation
     * flagged it.
     */
    private static CharSequence error(Activity screen, int field) {
        return ((EditText) screen.findViewById(field)).getError();
    }

    private static String toastAfter(Activity screen, int button) {
        // Clearing first stops a toast from an earlier step from ending the wait below.
        ShadowToast.reset();
        screen.findViewById(button).performClick();
        // The reply comes from a background task, so the test waits for the toast instead of
        // reading it right after the click.
        Phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Fills the login form without submitting, so callers can either click and wait for a toast or
     * check the field errors.
     */
    private static Activity logIn(String email, String password) {
        Activity login = open(LoginActivity.class);
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        return login;
    }

    private static String next(Activity screen) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next start;
        // null means nothing was started.
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void logInOnline() {
        // Phone.account returns the new user's id, which the hub must hold after the login.
        String id = Phone.account("ann", "ann@example.com", "password1");
        Activity login = logIn("ann@example.com", "password1");
        assertEquals("Login Successful", toastAfter(login, R.id.sign_in_button));
        assertEquals(MainActivity.class.getName(), next(login));
        assertEquals(id, WMSenseHub.getInstance().getUserId());
        assertEquals("ann@example.com", prefs.getString("MAIL", null));
        // SESSIONID holds the md5 of the password, the same value logInOffline seeds to sign in
        // without the server.
        assertEquals(AppUtils.md5("password1"), prefs.getString("SESSIONID", null));
        assertEquals(backend.url(), prefs.getString("SERVERNAME", null));
        // DATESTAMP may be written after the success toast, so the test waits for it before
        // checking the two time strings beside it.
        Phone.waitFor(() -> prefs.contains("DATESTAMP"));
        // DATETIME is yyyy-MM-dd HH:mm:ss, possibly with more after the seconds; TIMESTAMP holds
        // the time alone.
        assertTrue(prefs.getString("DATETIME", "").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));
        assertTrue(prefs.getString("TIMESTAMP", "").matches("\\d\\d:\\d\\d:\\d\\d"));

        // A second attempt with the wrong password must fail on the server and start no screen.
        Activity wrong = logIn("ann@example.com", "password2");
        assertEquals("Login Failed", toastAfter(wrong, R.id.sign_in_button));
        assertNull(next(wrong));
    }

    @Test
    public void logInChecksEachField() {
        // accountRules shows that isValidEmail rejects "ann@example", and "short" has five
        // characters, under isLongEnough's eight; the emptied server is the third bad field.
        Activity login = logIn("ann@example", "short");
        type(login, R.id.server, "");
        login.findViewById(R.id.sign_in_button).performClick();
        // All three fields carry an error after one click, so validation checks every field
        // instead of stopping at the first bad one.
        assertNotNull(error(login, R.id.email));
        assertNotNull(error(login, R.id.password));
        assertNotNull(error(login, R.id.server));
        assertNull(next(login));
    }

    @Test
    public void logInOffline() {
        // Seeds what an earlier online login leaves behind: the id, the mail and the password
        // hash.
        prefs.edit().putString("ID", "7").putString("MAIL", "ann@example.com").putString("SESSIONID", AppUtils.md5("password1")).apply();
        Phone.online(false);
        Activity wrong = logIn("ann@example.com", "password2");
        // Offline, a wrong password fails against the stored hash even though the server is never
        // reached.
        assertEquals("Login Failed", toastAfter(wrong, R.id.sign_in_button));

        Activity login = logIn("ann@example.com", "password1");
        login.findViewById(R.id.sign_in_button).performClick();
        // The right password first brings up the OFFLINE MODE dialog; MainActivity starts only
        // after OK, with the stored ID as the user id.
        assertTrue(Phone.dialogTexts().contains("OFFLINE MODE"));
        Phone.clickDialogButton("OK");
        assertEquals(MainActivity.class.getName(), next(login));
        assertEquals("7", WMSenseHub.getInstance().getUserId());
    }

    @Test
    public void quitAsksFirst() {
        Activity login = open(LoginActivity.class);
        // Back on the login screen asks before exiting: Cancel leaves the activity running and OK
        // finishes it.
        login.onBackPressed();
        assertTrue(Phone.dialogTexts().contains("Do you want to exit the app?"));
        Phone.clickDialogButton("Cancel");
        assertFalse(login.isFinishing());
        login.onBackPressed();
        Phone.clickDialogButton("OK");
        assertTrue(login.isFinishing());
    }

    /**
     * Fills the sign-up form with a name, an email and the password twice, without submitting.
     */
    private static Activity signUp(String name, String email, String password, String confirm) {
        Activity signup = open(SignupActivity.class);
        type(signup, R.id.name, name);
        type(signup, R.id.email, email);
        type(signup, R.id.password1, password);
        type(signup, R.id.password2, confirm);
        return signup;
    }

    @Test
    public void signUpCreatesTheAccount() throws Exception {
        Activity signup = signUp("bob", "bob@example.com", "password1", "password1");
        type(signup, R.id.server, backend.url().substring("http://".length()));
        assertEquals("Your Confirmation link Has Been Sent To Your Email Address.", toastAfter(signup, R.id.signup_button));
        assertEquals(VerificationActivity.class.getName(), next(signup));
        assertEquals(backend.url(), prefs.getString("SERVERNAME", null));
        // The User row must hold the md5 of the password, and one Mail row must exist for the
        // confirmation link.
        assertEquals(AppUtils.md5("password1"), backend.rows("SELECT password FROM `User` WHERE email = 'bob@example.com'").get(0).get("password"));
        assertEquals(1, backend.rows("SELECT * FROM `Mail` WHERE email = 'bob@example.com'").size());

        // A second sign-up with the same email under another name is refused.
        Activity again = signUp("bob2", "bob@example.com", "password1", "password1");
        assertEquals("Username/Email already exist", toastAfter(again, R.id.signup_button));
    }

    @Test
    public void signUpChecksEachField() {
        // Four faults at once: an empty name, an email with nothing after the @, passwords that
        // differ, and an empty server.
        Activity signup = signUp("", "bob@", "password1", "password2");
        type(signup, R.id.server, "");
        signup.findViewById(R.id.signup_button).performClick();
        assertNotNull(error(signup, R.id.name));
        assertNotNull(error(signup, R.id.email));
        assertNotNull(error(signup, R.id.server));
        // The mismatch is reported on the confirmation field with the error_mismatch_password
        // text.
        assertEquals(Phone.app().getString(R.string.error_mismatch_password), error(signup, R.id.password2));

        // Four matching characters pass the match check but fail the length rule, which is
        // reported on the first password field.
        Activity shortPassword = signUp("bob", "bob@example.com", "pass", "pass");
        shortPassword.findViewById(R.id.signup_button).performClick();
        assertEquals(Phone.app().getString(R.string.error_invalid_password), error(shortPassword, R.id.password1));
        assertNull(next(shortPassword));

        // Offline, even valid fields bring up the OFFLINE MODE dialog.
        Phone.online(false);
        signUp("bob", "bob@example.com", "password1", "password1").findViewById(R.id.signup_button).performClick();
        assertTrue(Phone.dialogTexts().contains("OFFLINE MODE"));
    }

    @Test
    public void verificationLeadsBackToLogIn() {
        Activity notice = open(VerificationActivity.class);
        // Phone.texts collects the texts in the view tree; the verification string must be among
        // them.
        assertTrue(Phone.texts(notice.getWindow().getDecorView()).contains(Phone.app().getString(R.string.verification)));
        notice.findViewById(R.id.back_to_login).performClick();
        assertEquals(LoginActivity.class.getName(), next(notice));
    }

    @Test
    public void forgotPasswordSendsALink() throws Exception {
        Phone.account("ann", "ann@example.com", "password1");
        // ForgotPassword prefills its email field from the stored MAIL.
        prefs.edit().putString("MAIL", "ann@example.com").apply();
        Activity forgot = open(ForgotPassword.class);
        assertEquals("ann@example.com", ((TextView) forgot.findViewById(R.id.email)).getText().toString());
        // Success shows the toast, closes the screen and leaves one Mail row for the new link.
        assertEquals("A New Link Has Been Sent To Your Email Address", toastAfter(forgot, R.id.forgot_password_button));
        assertTrue(forgot.isFinishing());
        assertEquals(1, backend.rows("SELECT * FROM `Mail` WHERE email = 'ann@example.com'").size());

        Activity unknown = open(ForgotPassword.class);
        type(unknown, R.id.email, "nobody@example.com");
        // An address the backend does not know gives the ERROR!!! toast; a second later the form
        // is visible again and the progress view gone, so the user can retry.
        assertEquals("ERROR!!!", toastAfter(unknown, R.id.forgot_password_button));
        Phone.idle(1000);
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.forgot_password_form).getVisibility());
        assertEquals(View.GONE, unknown.findViewById(R.id.forgot_progress).getVisibility());

        // An address with nothing after the @ gets a field error.
        type(unknown, R.id.email, "nobody@");
        unknown.findViewById(R.id.forgot_password_button).performClick();
        assertNotNull(error(unknown, R.id.email));

        // Offline, submitting brings up the OFFLINE MODE dialog.
        Phone.online(false);
        open(ForgotPassword.class).findViewById(R.id.forgot_password_button).performClick();
        assertTrue(Phone.dialogTexts().contains("OFFLINE MODE"));
    }

    @Test
    public void footersOpenTheTermsPage() {
        // Each of the three screens opens the terms page as a VIEW intent; only the end of the URL
        // is checked.
        for (Class<? extends Activity> screen : java.util.Arrays.asList(LoginActivity.class, SignupActivity.class, ForgotPassword.class)) {
            Activity activity = open(screen);
            activity.findViewById(R.id.footer).performClick();
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertTrue(browser.getDataString().endsWith("/tnc.html"));
        }
    }

    @Test
    public void accountRules() {
        // Subdomains, dots and hyphens are accepted; a domain without a dot and a space in the
        // local part are not.
        assertTrue(AppUtils.isValidEmail("ann.lee-1@mail.example.com"));
        assertFalse(AppUtils.isValidEmail("ann@example"));
        assertFalse(AppUtils.isValidEmail("ann example@example.com"));
        // Eight characters is the minimum: seven fails and eight passes.
        assertFalse(AppUtils.isLongEnough("1234567"));
        assertTrue(AppUtils.isLongEnough("12345678"));
        // md5 returns 32 lowercase hex digits.
        assertEquals("5f933566e6a228758725650790720349", AppUtils.md5("password"));
    }
}
