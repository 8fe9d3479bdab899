/*
 * Sign-in screen that sends the username and password to AuthManager. On success it records the
 * user and hands off to the application's router screen. On failure it maps error codes to
 * dialogs, email verification or a router-association view. Password edits drive the clear button
 * and the login button. A tap outside the password field hides its keyboard and cursor. The
 * license and privacy text uses a custom movement method that opens the terms and logs which link
 * was hit. startWithEmail opens the screen with the email prefilled.
 */
package com.intel.shg.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;

import app.core2.AuthManager;
import app.analytics.Analytics;
import app.device.util.DeviceUtils2;
import app.device.util.AppPrefs;
import app.device.util.LinkUnderliner;
import app.error.ShpException;
import app.notification.RouterApiBase;
import app.ui.base.BaseActivity;
import app.ui.dialog.RouterAssociationView;

public class LoginActivity extends BaseActivity {

    public TextView usernameField;

    public TextView passwordField;

    public View clearPasswordButton;

    public View loginButton;

    public View connectIntroView;
    public RouterAssociationView connectIntroHelper;

    /**
     * Maps a touch to a character offset: subtract the padding, add the scroll, then find the line
     * and the horizontal offset. For example, x=120 with 16 px left padding and no scroll gives
     * x=104. It consumes every touch, so the spans' default URL opening never runs.
     */
    public LinkMovementMethod policyLinkMovement = new LinkMovementMethod() {

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                // A touch on plain text clears any link highlight. ACTION_DOWN on a link
                // highlights that span.
                if (link.length == 0) {
                    Selection.removeSelection(buffer);
                } else {
                    if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                    }
                }

                URLSpan[] urlSpan = buffer.getSpans(off, off, URLSpan.class);
                if (urlSpan.length != 0 && action == MotionEvent.ACTION_UP) {
                    // Any URL span opens the terms of service. The URL only decides which
                    // analytics event is logged.
                    DeviceUtils2.openTermsOfService(LoginActivity.this);
                    if("shgw://privacy".equalsIgnoreCase(urlSpan[0].getURL())) {
                        Analytics.trackEvent(getApplicationContext(), "privacy_notice",
                                "Application",
                                "",
                                "Privacy notice", null,
                                "Help",
                                "Signin", routerId);
                    } else if("shgw://license".equalsIgnoreCase(urlSpan[0].getURL())) {
                        Analytics.trackEvent(getApplicationContext(), "license_agreement",
                                "Application",
                                "",
                                "License agreement", null,
                                "Help",
                                "Signin", routerId);
                    }
                }
                return true;
            }
            // Other actions such as move are consumed too, with no effect.
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        clearPasswordButton = findViewById(R.id.login_btn_clear_password);
        usernameField = (TextView) findViewById(R.id.login_form_username);
        // Stored as a TextView, but cast to EditText here.
        passwordField =  (EditText) findViewById(R.id.login_field_password);

        TextView policyTextView = (TextView) findViewById(R.id.tvLicensePrivacyPolicy);
        // API 24 and up take the explicit compact HTML mode. Older versions use the one-argument
        // fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            policyTextView.setText(Html.fromHtml(getString(R.string.licence_and_privacy_message), Html.FROM_HTML_MODE_COMPACT));
        } else {
            policyTextView.setText(Html.fromHtml(getString(R.string.licence_and_privacy_message)));
        }
        policyTextView.setMovementMethod(policyLinkMovement);
        LinkUnderliner.removeUnderlines(policyTextView);

        final String myEmail = getIntent().getStringExtra("emailId");

        // With a prefilled email, focus goes straight to the password field.
        if (!TextUtils.isEmpty(myEmail)) {
            usernameField.setText(myEmail);
            passwordField.requestFocus();
        }

        passwordField.addTextChangedListener(new NoOpTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Show the clear button only when the field has text
                // and hide it otherwise.
                clearPasswordButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                // loginButton is assigned later in onCreate. This runs only on later edits, by
                // which time the field is set. Enabling depends on the password alone.
                loginButton.setEnabled(hasText(s.toString()));
            }
        });
        passwordField.setSelectAllOnFocus(true);
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                clearPasswordButton.setVisibility(hasFocus && hasText(passwordField.getText().toString())
                        ? View.VISIBLE : View.INVISIBLE);
            }
        });
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME Go logs in only with a non-empty password. Returning false leaves default
                // editor handling in place.
                if (actionId == EditorInfo.IME_ACTION_GO && hasText(passwordField.getText().toString())) {
                    attemptLogin();
                }

                return false;
            }
        });

        loginButton = findViewById(R.id.btn_login);
        // Disabled until the password field has text.
        loginButton.setEnabled(false);

        //Analytics
        Analytics.trackScreen("Sign in", null, null,
                null, routerId);

    }

    public final void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        hideKeyboard(usernameField);
        hideKeyboard(passwordField);
        super.onDestroy();
    }

    /**
     * On ACTION_UP it compares raw screen coordinates with the password field's on-screen
     * rectangle. Outside, it hides the keyboard and cursor, but only if the cursor is showing.
     * Inside, it shows the cursor. The event is always passed on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Rect outRect = new Rect();
            passwordField.getGlobalVisibleRect(outRect);

            if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                if (passwordField.isCursorVisible()) {
                    hideKeyboard(passwordField);
                    passwordField.setCursorVisible(false);
                }
            }
            else {
                passwordField.setCursorVisible(true);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Empties the field, then refocuses it and reopens the keyboard for retyping.
     */
    public void clearPassword(View v) {
        resetPassword();
        passwordField.requestFocus();
        showKeyboard(passwordField);
    }

    public final void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, 0);
    }

    public final void resetPassword() {
        clearPasswordButton.setVisibility(View.INVISIBLE);
        passwordField.setText("");
        passwordField.setCursorVisible(true);
    }

    /**
     * True for a non-null, non-empty string. Whitespace-only text counts as text.
     */
    public boolean hasText(String text) {
        return !TextUtils.isEmpty(text) && text.length() > 0;
    }

    public void forgotPassword(View v) {
        startActivity(new Intent(this, PasswordRecoveryActivity.class)
                .putExtra("recover_email_id", usernameField.getText().toString()));
        // Slide right to left for forward nav.
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    public void launchEmailVerify(View v) {
        Intent intent = new Intent(this, EmailVerificationActivity.class);
        // Passes the username field's CharSequence as the emailId extra.
        intent.putExtra("emailId", usernameField.getText());
        startActivity(intent);

        // Slide right to left for forward nav.
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        finish();
    }

    /**
     * Does nothing once the activity is destroyed. Codes 10003 and 40103 mean invalid credentials.
     * Codes 40101 and 40107 show a repeated-failure dialog whose OK opens email verification. Code
     * 40404 hides the login button and shows the router association view with the typed
     * credentials. Any other code shows a generic failure.
     */
    public final void forwardLoginError(final ShpException error) {
        if (isDestroyed()) {
            return;
        }

        hideProgressBar();

        switch (error.errorCode) {
            case 10003:
            case 40103:
                showDialog(getString(R.string.login_invalid_credentials), null);
                break;
            case 40101:
            case 40107:
                showDialog(getString(R.string.login_failed_dialog_title),
                        getString(R.string.login_failed_many_times),
                        getString(R.string.ok), null,
                        false, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                launchEmailVerify(null);
                            }
                        }, null);
                break;
            case 40404:
                findViewById(R.id.btn_login).setVisibility(View.GONE);
                connectIntroView = findViewById(R.id.connectIntroView);
                connectIntroHelper = new RouterAssociationView(this,
                        connectIntroView, usernameField.getText().toString(), passwordField.getText().toString());
                connectIntroHelper.showWelcome();
                break;
            default:
                dismissDialog();
                showErrorDialog(error, null, getString(R.string.msg_fail4), false, false);
                break;
        }
    }

    public void performLogin(View v) {
        attemptLogin();
    }

    public void launchCreateAccount(View v) {
        Intent intent = new Intent (this,EmailVerificationActivity.class);
        intent.putExtra("create_account_flag",true);
        startActivity(intent);
        // Slide right to left for forward nav.
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        finish();
    }

    /**
     * Hides the keyboard and shows progress before the network call. On success, the last user is
     * saved before onLoginSuccess finishes the screen.
     */
    public void attemptLogin() {
        hideKeyboard(passwordField);
        showProgressBar();

        AuthManager.getInstance().logIn(
                usernameField.getText().toString(),
                passwordField.getText().toString(),
                DeviceUtils2.getHomeLocale(),
                new RouterApiBase.Callback() {
                    @Override
                    public void onSuccess() {
                        hideProgressBar();
                        openEmailChooser();
                        onLoginSuccess();
                    }

                    @Override
                    public void onError(ShpException error) {

                        hideProgressBar();

                        forwardLoginError(error);
                    }
                });
    }

    /**
     * Saves the username, marks the app logged in, opens the selected router's screen, then closes
     * this one.
     */
    public void onLoginSuccess() {
        SHGApplication app = (SHGApplication) getApplication();
        app.saveLoggedInUser(usernameField.getText().toString());
        app.setLoggedIn(true);
        app.showSelectedRouter(this);

        finish();
    }

    /**
     * Records the entered username as the last user in AppPrefs.
     */
    public final void openEmailChooser() {
        AppPrefs.setLastUser(this,usernameField.getText().toString());
    }


    // TextWatcher with an empty implementation of TextWatcher callbacks
    public class NoOpTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * A null context does nothing. The email goes into the emailId extra that onCreate reads to
     * prefill the username.
     */
    public static void startWithEmail(Context context, String email) {
        if (context != null) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("emailId", email);
            context.startActivity(intent);
        }
    }
}
