/*
 * Sign-up screen that collects an email, a password and a confirmation, and enables the create
 * button only while all three pass validation. Text watchers, focus listeners, editor actions and
 * a window-wide touch hook all call updateCreateButtonState, validatePassword or
 * validateConfirmPassword. Those methods share setPasswordError, which toggles one error layout
 * and recolours both password fields. A valid submit hides the button and hands the email and
 * password to a RouterAssociationView that shows the welcome flow. Two custom link movement
 * methods handle the login link and the license/privacy links.
 */
package com.intel.shg.activities;

import android.content.Context;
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

import app.device.util.DeviceUtils2;
import app.device.util.LinkUnderliner;
import app.ui.dialog.RouterAssociationView;
import app.ui.base.BaseActivity;
import app.analytics.Analytics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateAccountActivity extends BaseActivity {

    /**
     * Created only by createAccount and kept so the welcome flow outlives that call.
     */
    public RouterAssociationView    signUpTask;

    public TextView                 emailField, passwordField, confirmPasswordField;

    public View                     createAccountButton;

    public View                     clearPasswordButton, clearConfirmButton, passwordErrorLayout;

    public TextView                 passwordErrorText;

    public View                     connectIntroView;

    /**
     * Does nothing when the context is null; the email arrives as the emailId extra that onCreate
     * prefills.
     */
    public static void startWithEmail(Context activity, String emailId) {
        if (activity != null) {
            Intent intent = new Intent(activity, CreateAccountActivity.class);
            intent.putExtra("emailId", emailId);
            activity.startActivity(intent);
        }
    }

    public final void hideKeyboard(View editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Clears the error state before emptying the field, so the red styling never stays on an empty
     * field; then focuses the field and raises the keyboard.
     */
    public final void resetField(TextView textView) {
        setPasswordError(true, null);
        textView.setText("");
        textView.setCursorVisible(true);
        textView.requestFocus();
        showKeyboard(textView);
    }

    public final void showKeyboard(View editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    public void clearConfirmPassword(View view) {
        clearConfirmButton.setVisibility(View.INVISIBLE);
        resetField(confirmPasswordField);
    }

    public void clearPassword(View view) {
        clearPasswordButton.setVisibility(View.INVISIBLE);
        resetField(passwordField);
    }

    /**
     * No-op TextWatcher, so the listeners below override only afterTextChanged.
     */
    public class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Acts only on finger lift; the event is always passed on to super, so normal touch
        // handling still runs.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            Rect pswTfViewRect = new Rect();
            passwordField.getGlobalVisibleRect(pswTfViewRect);
            Rect cnfrmPswTfViewRect = new Rect();
            confirmPasswordField.getGlobalVisibleRect(cnfrmPswTfViewRect);

            // A lift outside both password fields counts as leaving them: the keyboard closes and
            // either a visible error is dismissed or the confirmation is checked.
            if (!pswTfViewRect.contains((int) ev.getRawX(), (int) ev.getRawY())
                    && !cnfrmPswTfViewRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {

                hideKeyboard(passwordField);
                // A visible error is only hidden on this tap; the next outside tap runs
                // validateConfirmPassword again.
                if (passwordErrorLayout.getVisibility() == View.VISIBLE) {
                    passwordErrorLayout.setVisibility(View.GONE);
                } else {
                    validateConfirmPassword();
                }
                passwordField.setCursorVisible(false);
                confirmPasswordField.setCursorVisible(false);
            } else {

                if (passwordErrorLayout != null) {
                    passwordErrorLayout.setVisibility(View.GONE);
                }

                // Shows the cursor only in the touched field; the other keeps its current cursor
                // state.
                if (pswTfViewRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    passwordField.setCursorVisible(true);
                } else {
                    confirmPasswordField.setCursorVisible(true);
                }
            }

        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_user);
        clearPasswordButton = findViewById(R.id.login_btn_clear_password);
        clearConfirmButton = findViewById(R.id.clear_confirm_password);
        emailField = (TextView) findViewById(R.id.login_form_username);
        passwordField = (EditText) findViewById(R.id.login_field_password);
        confirmPasswordField = (EditText) findViewById(R.id.login_confirm_password);
        passwordErrorLayout = findViewById(R.id.pwdErrorRl);
        passwordErrorText = (TextView) findViewById(R.id.pwdErrorTv);
        // A prefilled email moves focus to the password field.
        String emailId = getIntent().getStringExtra("emailId");
        if (!TextUtils.isEmpty(emailId)) {
            emailField.setText(emailId);
            passwordField.requestFocus();
        }
        // Every edit hides any password error and re-evaluates the button, so an error never
        // lingers while the user types.
        passwordField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                clearPasswordButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                setPasswordError(true, null);
                createAccountButton.setEnabled(isInputValid());
            }
        });

        confirmPasswordField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                clearConfirmButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                setPasswordError(true, null);
                createAccountButton.setEnabled(isInputValid());
            }
        });

        passwordField.setSelectAllOnFocus(true);

        // Attached after the prefill's requestFocus, so that focus change does not reach
        // updateCreateButtonState before createAccountButton is assigned.
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateCreateButtonState();
                // Validates on losing focus, or when focused while empty; an empty password fails
                // isPasswordStrong and shows the chk_pwd error.
                if (!hasFocus || (passwordField.getText().length() <= 0)) {
                    validatePassword();
                    clearPasswordButton.setVisibility(View.INVISIBLE);
                } else {
                    clearPasswordButton.setVisibility(View.VISIBLE);
                }
            }
        });
        confirmPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateCreateButtonState();
                // The clear button shows only while focused with text; otherwise the pair is
                // checked, which does nothing unless both fields have text.
                if (hasFocus && confirmPasswordField.getText().length() > 0) {
                    clearConfirmButton.setVisibility(View.VISIBLE);
                } else {
                    clearConfirmButton.setVisibility(View.INVISIBLE);
                    validateConfirmPassword();
                }
            }
        });

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    updateCreateButtonState();
                    validatePassword();
                }
                // Returning false lets the default action still move focus or close the keyboard.
                return false;
            }
        });

        confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The GO key submits only if the full check passes; otherwise it shows why the
                // pair is rejected.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if (updateCreateButtonState()) {
                        createAccount();
                    } else {
                        validateConfirmPassword();
                    }
                } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    updateCreateButtonState();
                }
                return false;
            }
        });

        createAccountButton = findViewById(R.id.btn_create_account);
        // Starts disabled; the watchers and listeners above enable it once isInputValid or
        // updateCreateButtonState succeeds.
        createAccountButton.setEnabled(false);

        TextView tvLogin = (TextView) findViewById(R.id.tvLogIn);
        String htmlLink = this.getString(R.string.already_have_account_log_in);

        // The flags overload of Html.fromHtml exists only from API 24 (N); older devices use the
        // single-argument form.
        tvLogin.setText(
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ? Html.fromHtml(htmlLink, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(htmlLink));

        tvLogin.setMovementMethod(loginLinkMovement);
        LinkUnderliner.removeUnderlines(tvLogin);

        TextView tvTermsDisplayer = (TextView) findViewById(R.id.tvLicensePrivacyPolicy);
        String htmlLink2 = this.getString(R.string.licence_and_privacy_message_signup);

        tvTermsDisplayer.setText(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
                ? Html.fromHtml(htmlLink2, Html.FROM_HTML_MODE_COMPACT)
                : Html.fromHtml(htmlLink2));

        tvTermsDisplayer.setMovementMethod(licenseLinkMovement);
        LinkUnderliner.removeUnderlines(tvTermsDisplayer);

        Analytics.trackScreen("Sign up", null, null, null, routerId);
    }

    /**
     * Reacts to any clickable span in the text, not to one URL; on lift it opens
     * EmailVerificationActivity and closes this screen.
     */
    public LinkMovementMethod loginLinkMovement = new LinkMovementMethod() {

        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts view-relative touch coordinates into layout coordinates. For example, x
                // 50 with left padding 10 and scrollX 0 gives 40, which getOffsetForHorizontal
                // maps to a character offset.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                // Down highlights the span under the finger as a selection; a touch off any span
                // clears it.
                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                    } else if (action == MotionEvent.ACTION_UP) {
                        /* Log in clicked */
                        startActivity(new Intent(CreateAccountActivity.this, EmailVerificationActivity.class));
                        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                        CreateAccountActivity.this.finish();
                    }
                } else {
                    Selection.removeSelection(buffer);
                }
            }
            // Always consumes the event, including moves and cancels, which bypasses
            // LinkMovementMethod's own click handling.
            return true;
        }
    };

    /**
     * Selects spans like the login handler, but acts on lift only for URLSpans, so the span's URL
     * decides the analytics page.
     */
    public LinkMovementMethod licenseLinkMovement = new LinkMovementMethod() {

        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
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

                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                    }
                } else {
                    Selection.removeSelection(buffer);
                }

                URLSpan[] linkURL = buffer.getSpans(off, off, URLSpan.class);
                if (linkURL.length != 0 && action == MotionEvent.ACTION_UP) {
                    // Opens the terms screen for any URL span; only the privacy and license
                    // schemes then record an analytics event.
                    DeviceUtils2.openTermsOfService(CreateAccountActivity.this);
                    String pageName = "license_agreement";
                    String pageTitle = "License agreement";
                    if ("shgw://privacy".equalsIgnoreCase(linkURL[0].getURL())) {
                        pageName = "privacy_notice";
                        pageTitle = "Privacy notice";
                    } else if ("shgw://license".equalsIgnoreCase(linkURL[0].getURL())) {
                        pageName = "license_agreement";
                        pageTitle = "License agreement";
                    } else {
                        // Any other URL returns early, so it gets no analytics event.
                        return true;
                    }
                    Analytics.trackEvent(getApplicationContext(), pageName, "Application", "", pageTitle, null, "Help", "Signup", routerId);
                }

            }

            return true;
        }
    };

    @Override
    public void onDestroy() {
        hideKeyboard(emailField);
        hideKeyboard(passwordField);
        super.onDestroy();
    }

    /**
     * Re-runs the full check at click time instead of relying on the button's current enabled
     * state.
     */
    public void performCreateAccount(View view) {
        if (updateCreateButtonState()) {
            createAccount();
        }
    }

    /**
     * Trims the email before checking it; the password and confirmation are used as typed, so
     * spaces count as characters.
     */
    public final boolean updateCreateButtonState() {
        String emailId = emailField.getText().toString().trim();
        String pwd = passwordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();
        createAccountButton.setEnabled(isValidEmail(emailId) && isPasswordStrong(pwd) && passwordsMatch(confirmPassword, pwd));
        return createAccountButton.isEnabled();
    }

    /**
     * goodPassword true restores the normal box and text colours and hides the layout; false shows
     * errorTxt in the error layout.
     */
    public void setPasswordError(boolean goodPassword, String errorTxt) {
        passwordErrorText.setText(errorTxt);
        passwordErrorLayout.setVisibility(goodPassword ? View.GONE : View.VISIBLE);
        findViewById(R.id.password_layout)
                .setBackgroundDrawable(getResources().getDrawable(goodPassword ? R.drawable.shape_rounded_box : R.drawable.shape_rounded_error_box));
        passwordField.setTextColor(getResources().getColor(goodPassword ? R.color.clr_edittext : R.color.clr_error));
        confirmPasswordField.setTextColor(getResources().getColor(goodPassword ? R.color.clr_edittext : R.color.clr_error));
    }

    public boolean isValidEmail(String target) {
        // Rejects empty strings and those of 256 characters or more before the shared email check.
        return (!TextUtils.isEmpty(target) && target.length() < 256 && DeviceUtils2.isValidEmail(target));
    }

    /**
     * Needs 8 to 32 characters with at least one ASCII digit, one lowercase and one uppercase
     * letter. For example, Abcdefg1 passes and abcdefg1 fails for lack of an uppercase letter.
     */
    public boolean isPasswordStrong(String pwd) {
        Pattern upperCase = Pattern.compile("[A-Z]");
        Pattern lowerCase = Pattern.compile("[a-z]");
        Pattern digitCase = Pattern.compile("[0-9]");
        Matcher hasUpper, hasLower, hasDigit;
        hasUpper = upperCase.matcher(pwd);
        hasLower = lowerCase.matcher(pwd);
        hasDigit = digitCase.matcher(pwd);
        if (TextUtils.isEmpty(pwd) || pwd.length() < 8 || pwd.length() > 32 || !hasDigit.find() || !hasLower.find() || !hasUpper.find()) {
            return false;
        }
        return true;
    }

    public boolean passwordsMatch(String newPwd, String passwordAgain) {
        // Returns false when newPwd is null; otherwise it is an exact, case-sensitive comparison.
        return newPwd != null && newPwd.equals(passwordAgain);
    }

    /**
     * Uses the email untrimmed, unlike updateCreateButtonState. Hiding the button stops a second
     * submit while the welcome flow runs.
     */
    public final void createAccount() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
        String emailId = emailField.getText().toString();
        String pwd = passwordField.getText().toString();
        findViewById(R.id.btn_create_account).setVisibility(View.GONE);
        connectIntroView = findViewById(R.id.connectIntroView);
        signUpTask = new RouterAssociationView(CreateAccountActivity.this, connectIntroView, emailId, pwd);
        signUpTask.showWelcome();
    }

    public void validateConfirmPassword() {
        // Stays silent until both fields have text, so half-filled input shows no error.
        if (!TextUtils.isEmpty(passwordField.getText().toString()) && !TextUtils.isEmpty(confirmPasswordField.getText().toString())) {
            boolean goodPassword = isPasswordStrong(passwordField.getText().toString());
            // The strength message takes priority; only a strong password moves on to the match
            // check and its mismatch message.
            int messageId = R.string.chk_pwd;
            if (goodPassword) {
                goodPassword = passwordField.getText().toString().equals(confirmPasswordField.getText().toString());
                messageId = R.string.invalid_confirm_password;
            }
            // When goodPassword ends up true, the message text is set but the layout is hidden, so
            // nothing shows.
            setPasswordError(goodPassword, getString(messageId));
        }
    }

    /**
     * Only ever shows an error; clearing it is left to the text watchers and resetField.
     */
    public void validatePassword() {
        boolean goodPassword = isPasswordStrong(passwordField.getText().toString());
        if (!goodPassword) {
            setPasswordError(goodPassword, getString(R.string.chk_pwd));
        }
    }

    /**
     * Same test as updateCreateButtonState but without trimming the email and without touching the
     * button, so callers set the enabled state themselves.
     */
    public final boolean isInputValid() {
        return isValidEmail(emailField.getText().toString()) && isPasswordStrong(passwordField.getText().toString())
                && passwordsMatch(confirmPasswordField.getText().toString(), passwordField.getText().toString());
    }

    public void launchEmailVerify(View view) {

        Intent intent = new Intent(CreateAccountActivity.this, EmailVerificationActivity.class);
        // Passes the field's CharSequence as the extra, not a String.
        intent.putExtra("emailId", emailField.getText());
        startActivity(intent);
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        CreateAccountActivity.this.finish();
    }
}
