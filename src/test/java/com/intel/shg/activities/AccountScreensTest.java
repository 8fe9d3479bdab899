/*
 * Drives the sign-in, account and onboarding activities under Robolectric against a test cloud
 * started fresh for each test, checking which screen each step opens, what extras it carries and
 * which requests reach the cloud. A test follows the real chain of screens: each one is built with
 * Robolectric.buildActivity from the intent the previous one started, and started takes those
 * intents off the application's start queue. checkEmail feeds logIn. Asynchronous steps are
 * awaited through TestCloud.waitFor, with later advancing the main looper's clock between checks
 * so delayed steps get to run.
 */
package com.intel.shg.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;

import app.device.util.AppPrefs;
import app.device.util.DeviceUtils2;
import app.telemetry.ServiceUrls;
import cloud.AppCloud;
import cloud.CloudStandIn;
import cloud.TestCloud;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/** The account and onboarding screens against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private static final String USER = "alex@example.com";

    private CloudStandIn cloud;
    private SHGApplication app;

    @Before
    public void setUp() throws Exception {
        // A new cloud per test keeps recorded requests and account state out of the next test;
        // tearDown stops it.
        cloud = TestCloud.start();
        app = (SHGApplication) RuntimeEnvironment.getApplication();
        // the association screen animates without pause; frames come only as the clock moves on
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        cloud.stop();
        // rightToLeft is a static flag that tourDoneRightToLeftIsNotShownAgain sets, so without
        // this reset later tests in the same runtime would still see it set.
        DeviceUtils2.rightToLeft = false;
    }

    /** The condition, checked after the main looper's clock moved on (the screens post delayed steps). */
    private static BooleanSupplier later(BooleanSupplier condition) {
        return () -> {
            // Each check first advances the main looper 100 ms and runs what falls due, so a step
            // posted with a 250 ms delay runs during the third check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        };
    }

    /** Waits for an activity of the class to be started; returns its intent. */
    private Intent started(Class<?> activity) throws InterruptedException {
        // A one-element array, because the lambda may only capture effectively final locals; it
        // carries the last intent taken out.
        Intent[] next = new Intent[1];
        TestCloud.waitFor(later(() -> {
            // getNextStartedActivity removes the intent from the queue, so intents for other
            // classes that come first are dropped, and each call of started consumes the intent it
            // matched.
            next[0] = shadowOf(app).getNextStartedActivity();
            return next[0] != null && next[0].getComponent().getClassName().equals(activity.getName());
        }));
        return next[0];
    }

    /** The e-mail screen checks the address and opens the next screen for it. */
    private Intent checkEmail(String email, Class<?> next) throws InterruptedException {
        // setup() takes the activity through create, start and resume, so its views and listeners
        // are ready for input.
        EmailVerificationActivity screen = Robolectric.buildActivity(EmailVerificationActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.login_form_username)).setText(email);
        screen.findViewById(R.id.btn_login).performClick();
        // The address check is a request to the test cloud whose answer arrives later, so the next
        // screen has to be awaited rather than checked once.
        Intent intent = started(next);
        assertEquals(email, intent.getStringExtra("emailId"));
        // The e-mail screen finishes when it moves on, so coming back to it needs a new
        // EmailVerificationActivity, as knownEmailOpensLogInAndComesBackFilledIn shows.
        assertTrue(screen.isFinishing());
        return intent;
    }

    private LoginActivity logIn(String password) throws InterruptedException {
        // The login screen is built from the intent the e-mail screen started, so it receives the
        // checked address as its emailId extra.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, checkEmail(USER, LoginActivity.class)).setup().get();
        assertEquals(USER, ((TextView) login.findViewById(R.id.login_form_username)).getText().toString());
        ((EditText) login.findViewById(R.id.login_field_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // Returns right after the click without waiting; the caller waits for the outcome, which
        // is MainActivity or the invalid-credentials dialog.
        return login;
    }

    @Test
    public void knownEmailOpensLogInAndComesBackFilledIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, checkEmail(USER, LoginActivity.class)).setup().get();
        // The text of cloud.requests includes each request's path and status; here that is the
        // e-mail check answered with 200.
        assertTrue(cloud.requests.toString().contains("account/v3/email 200"));
        // The handler is called directly with a null view, and the returning screen is awaited
        // like any other start.
        login.launchEmailVerify(null);
        EmailVerificationActivity again = Robolectric.buildActivity(EmailVerificationActivity.class,
                started(EmailVerificationActivity.class)).setup().get();
        assertEquals(USER, ((TextView) again.findViewById(R.id.login_form_username)).getText().toString());
    }

    @Test
    public void unknownEmailOpensCreateAccount() throws Exception {
        checkEmail("new.user@example.com", CreateAccountActivity.class);
    }

    @Test
    public void emptyEmailIsNotSent() throws Exception {
        EmailVerificationActivity screen = Robolectric.buildActivity(EmailVerificationActivity.class).setup().get();
        EditText email = (EditText) screen.findViewById(R.id.login_form_username);
        assertEquals("", email.getText().toString());
        // Pressing Go on an empty field neither enables the button nor shows the error row; only
        // text that is not a valid address, such as alex@ below, shows the row.
        email.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertFalse(screen.findViewById(R.id.btn_login).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.emailErrorRl).getVisibility());

        email.setText("alex@");
        email.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertFalse(screen.findViewById(R.id.btn_login).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emailErrorRl).getVisibility());
        // Runs anything still posted to the main thread before checking, so a delayed /email
        // request would also be caught.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cloud.requests.toString().contains("/email"));
    }

    @Test
    public void logInOpensTheRouterOnTheHomeNetwork() throws Exception {
        logIn("Guard#2024");
        // The test cloud's router on the home network is the one MainActivity is opened for after
        // login.
        Intent main = started(MainActivity.class);
        assertEquals(AppCloud.of(cloud).lanRouterId(), main.getStringExtra("routerId"));
        assertTrue(app.isLoggedIn());
        assertEquals(USER, AppPrefs.getLastUser(app));
    }

    @Test
    public void wrongPasswordShowsInvalidCredentials() throws Exception {
        LoginActivity login = logIn("guard#2024");
        // The dialog appears only after the cloud's answer to the login request, hence waiting
        // with later.
        TestCloud.waitFor(later(() -> login.alertDialog != null && login.alertDialog.isShowing()));
        TextView message = login.alertDialog.findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.login_invalid_credentials), message.getText().toString());
        assertFalse(app.isLoggedIn());
    }

    @Test
    public void weakOrUnmatchedPasswordIsRefused() {
        // Built directly with an emailId extra, as the e-mail screen would start it for an unknown
        // address.
        CreateAccountActivity screen = Robolectric.buildActivity(CreateAccountActivity.class,
                new Intent(app, CreateAccountActivity.class).putExtra("emailId", "new.user@example.com")).setup().get();
        EditText password = (EditText) screen.findViewById(R.id.login_field_password);
        EditText confirm = (EditText) screen.findViewById(R.id.login_confirm_password);
        TextView error = (TextView) screen.findViewById(R.id.pwdErrorTv);
        View create = screen.findViewById(R.id.btn_create_account);

        password.setText("password1");
        confirm.setText("password1");
        // password1 is refused with chk_pwd even though both fields match, so matching alone does
        // not enable Create.
        confirm.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertFalse(create.isEnabled());
        assertEquals(app.getString(R.string.chk_pwd), error.getText().toString());

        // Passw0rd passes the check that refused password1, so the error that follows is the
        // mismatch with Passw0rd!.
        password.setText("Passw0rd");
        confirm.setText("Passw0rd!");
        confirm.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertFalse(create.isEnabled());
        assertEquals(app.getString(R.string.invalid_confirm_password), error.getText().toString());

        // Changing only the confirmation, without pressing Go, re-enables Create, so the fields
        // are checked as their text changes.
        confirm.setText("Passw0rd");
        assertTrue(create.isEnabled());

        ((EditText) screen.findViewById(R.id.login_form_username)).setText("new.user@");
        // A click with an invalid address disables Create but leaves it visible.
        create.performClick();
        assertFalse(create.isEnabled());
        assertEquals(View.VISIBLE, create.getVisibility());
    }

    @Test
    public void forgotPasswordEndsOnTheSuccessScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, checkEmail(USER, LoginActivity.class)).setup().get();
        login.forgotPassword(null);
        PasswordRecoveryActivity recovery = Robolectric.buildActivity(PasswordRecoveryActivity.class,
                started(PasswordRecoveryActivity.class)).setup().get();
        // Email me sends the forgot-password request. The success screen then shows the address it
        // was sent for, and its OK returns to the e-mail screen.
        recovery.findViewById(R.id.btn_email_me).performClick();
        PasswordRecoverySuccessActivity success = Robolectric.buildActivity(PasswordRecoverySuccessActivity.class,
                started(PasswordRecoverySuccessActivity.class)).setup().get();
        assertTrue(cloud.requests.toString().contains("account/v3/forgot-password 200"));
        assertEquals(USER, ((TextView) success.findViewById(R.id.tv_email)).getText().toString());
        success.performOk(null);
        started(EmailVerificationActivity.class);
    }

    @Test
    public void partnerRouterIsAssociatedAndOpened() throws Exception {
        String routerId = AppCloud.of(cloud).lanRouterId();
        // The test cloud's partner values for its home router go into AppPrefs under the keys msg,
        // iv, M and N as the cloud names them, before the SSO screen is built.
        Map<String, String> partner = AppCloud.of(cloud).partnerExtras(routerId);
        AppPrefs.setOauth(app, partner.get("msg"));
        AppPrefs.setRouterIv(app, partner.get("iv"));
        AppPrefs.setMac(app, partner.get("M"));
        AppPrefs.setRouterName(app, partner.get("N"));
        CreateSSOAccountActivity screen = Robolectric.buildActivity(CreateSSOAccountActivity.class).setup().get();
        TextView getStarted = (TextView) screen.findViewById(R.id.btnGetStarted);
        // Get Started becomes visible only after the router lookup and association finish, which
        // takes cloud round trips and delayed steps.
        TestCloud.waitFor(later(() -> getStarted.getVisibility() == View.VISIBLE));
        assertEquals(app.getString(R.string.get_started), getStarted.getText().toString());
        getStarted.performClick();
        assertEquals(routerId, started(MainActivity.class).getStringExtra("routerId"));
        assertTrue(app.isLoggedIn());
        // Checked with contains rather than equals, because the stored value may hold more than
        // this one MAC.
        assertTrue(AppPrefs.getStoredMac(app).contains(partner.get("M")));
    }

    @Test
    public void routerNotFoundIsShown() throws Exception {
        // Points the router lookup script at a cloud path under which no router is found; the
        // static URL is not restored by tearDown.
        ServiceUrls.idsScriptUrl = cloud.baseUrl() + "no-router/ids.js";
        CreateSSOAccountActivity screen = Robolectric.buildActivity(CreateSSOAccountActivity.class).setup().get();
        TextView message = (TextView) screen.findViewById(R.id.tvBottomLabel);
        View troubleshoot = screen.findViewById(R.id.troubleshootRl);
        // Heights above zero prove the message and the troubleshoot row were laid out, not only
        // given their text and visibility.
        TestCloud.waitFor(later(() -> message.getText().toString().equals(app.getString(R.string.no_home_router))
                && troubleshoot.getVisibility() == View.VISIBLE && message.getHeight() > 0 && troubleshoot.getHeight() > 0));
    }

    @Test
    public void tourDoneIsNotShownAgain() throws Exception {
        TourSplashActivity splash = Robolectric.buildActivity(TourSplashActivity.class).setup().get();
        splash.findViewById(R.id.iv_proceed).performClick();
        TourPagerActivity tour = Robolectric.buildActivity(TourPagerActivity.class, started(TourPagerActivity.class)).setup().get();
        // Tapping the fifth indicator jumps to that page, where the skip label reads Done.
        tour.findViewById(R.id.viewPager_five_indicator).performClick();
        TextView done = (TextView) tour.findViewById(R.id.tv_skip_tour);
        assertEquals(app.getString(R.string.done), done.getText().toString());
        done.performClick();
        // Done clears the show-tour preference and moves on to CreateSSOAccountActivity.
        assertFalse(AppPrefs.isShowTour(app));
        started(CreateSSOAccountActivity.class);
    }

    @Test
    public void tourDoneRightToLeftIsNotShownAgain() {
        // Set before the pager is built; with it, the first indicator rather than the fifth brings
        // up Done.
        DeviceUtils2.rightToLeft = true;
        TourPagerActivity tour = Robolectric.buildActivity(TourPagerActivity.class).setup().get();
        tour.findViewById(R.id.viewPager_first_indicator).performClick();
        TextView done = (TextView) tour.findViewById(R.id.tv_skip_tour);
        assertEquals(app.getString(R.string.done), done.getText().toString());
        done.performClick();
        assertFalse(AppPrefs.isShowTour(app));
    }

    @Test
    public void deepLinkWhenLoggedInOpensMain() throws Exception {
        app.setLoggedIn(true);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("shgw://home"));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(LinkDispatcherActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        LinkDispatcherActivity dispatcher = Robolectric.buildActivity(LinkDispatcherActivity.class, link).setup().get();
        // When the user is logged in, the dispatcher forwards the link to MainActivity and
        // finishes itself.
        started(MainActivity.class);
        assertTrue(dispatcher.isFinishing());
    }
}
