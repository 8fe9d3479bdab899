/*
 * Lets the user enter an e-mail address and checks it while typing and on leaving the field, then
 * decides whether the app continues to sign-in or to account creation. On start the field is
 * prefilled from the intent, the last stored user or the first Google account on the device.
 * Submitting hides the keyboard and initializes the SDK; once that succeeds, or fails with the
 * tolerated code, it asks AuthManager whether the account exists. Success opens LoginActivity, the
 * not-found code opens CreateAccountActivity, and any other failure shows an error dialog. A
 * custom movement method sends taps on the privacy notice links to the terms screen and to
 * analytics.
 */
package com.intel.shg.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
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

import app.analytics.Analytics;
import app.ui.base.BaseActivity;
import app.device.util.AppPrefs;
import app.device.util.DeviceUtils2;
import app.device.util.LinkUnderliner;
import app.device.util.Logger;
import app.core2.AuthManager;
import app.core2.SdkManager;
import app.error.ShpException;
import app.notification.RouterApiBase;

import java.util.HashMap;
import java.util.Map;

public class EmailVerificationActivity extends BaseActivity {

    public EditText emailField;
    public View clearButton;
    public View errorLayout;
    public View submitButton;
    public InputMethodManager inputMethodManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_verification);

        clearButton = findViewById(R.id.login_btn_clear_username);
        emailField = findViewById(R.id.login_form_username);
        errorLayout = findViewById(R.id.emailErrorRl);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Each edit clears any error styling, so the error state only appears through
        // validateInput. The submit button follows the live validity of the text.
        emailField.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                getClearButton(EmailVerificationActivity.this).setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                setErrorState(true);

                getSubmitButton(EmailVerificationActivity.this).setEnabled(isValidEmail(s.toString()));
            }
        });



        // FROM_HTML_MODE_COMPACT needs API 24, so older devices use the one-argument fromHtml.
        TextView tvTermsAndPrivacy = findViewById(R.id.tvPrivacyNotice);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvTermsAndPrivacy.setText(Html.fromHtml(getString(R.string.licence_and_privacy_message_email_verify),Html.FROM_HTML_MODE_COMPACT));
        } else {
            tvTermsAndPrivacy.setText(Html.fromHtml(getString(R.string.licence_and_privacy_message_email_verify)));
        }
        // linkMovementMethod is a field initializer, so it is already built when onCreate runs.
        tvTermsAndPrivacy.setMovementMethod(linkMovementMethod);
        LinkUnderliner.removeUnderlines(tvTermsAndPrivacy);


        emailField.setSelectAllOnFocus(true);
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Any focus change revalidates, which marks non-empty invalid text as an error and
                // enables or disables submit. The clear button shows only while the field is
                // focused and non-empty.
                checkFormValid(EmailVerificationActivity.this);
                int visibility = (hasFocus && getEmailField(EmailVerificationActivity.this).getText().toString().length() > 0) ? View.VISIBLE : View.INVISIBLE;
                getClearButton(EmailVerificationActivity.this).setVisibility(visibility);

            }
        });
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the GO action with a valid address submits. Returning false leaves the
                // event unconsumed, so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_GO && checkFormValid(EmailVerificationActivity.this)) {
                    performLogin(null);
                }
                return false;
            }
        });

        // The button is found and disabled before prefillEmail runs, because setting the text
        // fires the watcher, which reads submitButton. A valid prefilled address then re-enables
        // it.
        submitButton = findViewById(R.id.btn_login);
        submitButton.setEnabled(false);


        prefillEmail();

        Analytics.trackScreen("UserID verification", null, null, null, routerId);

    }

    @Override
    public void onDestroy() {
        // Hides the keyboard before teardown, using the field's window token.
        hideKeyboard(emailField);
        super.onDestroy();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Only finger-up events are examined, by comparing the raw touch position with the field's
        // visible rectangle. The event is always passed on to super, so other views still receive
        // it.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            Rect outRect = new Rect();
            emailField.getGlobalVisibleRect(outRect);
            if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                // outside
                if (emailField.isCursorVisible()) {
                    // validate the entered e-mail and show its error state
                    validateInput();

                    hideKeyboard(emailField);
                    emailField.setCursorVisible(false);
                }else{
                    // When the cursor is already hidden, a second tap outside the field dismisses
                    // the error message but leaves the box styling and submit state unchanged.
                    if (errorLayout.getVisibility() == View.VISIBLE){
                        errorLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                // inside the e-mail field: keep the cursor visible
                emailField.setCursorVisible(true);
            }
        }
        return super.dispatchTouchEvent( ev );
    }

    public void performLogin(View view) {
        // The field's text is read only later, in verifyEmail after SDK setup.
        hideKeyboard(emailField);

        requestVerification();
    }






    public final void setEmailText(String emailText) {
        emailField.setText(emailText);
    }






    public final void prefillEmail() {
        String emailText = "";
        // The order of precedence is: the create-account flag forces an empty field, then an
        // emailId extra, then the last stored user if it is a valid address. The device account is
        // tried only when no user is stored.
        if(getIntent().getBooleanExtra("create_account_flag",false)){
            setEmailText(emailText);
        }else if (getIntent().getCharSequenceExtra("emailId") != null){
            emailText = getIntent().getCharSequenceExtra("emailId").toString();
            setEmailText(emailText);
        }else{
            if (AppPrefs.getLastUser(this) != null) {
                String lastUsername = AppPrefs.getLastUser(this);
                // A stored name that fails isValidEmail is passed on as null instead of being
                // shown.
                emailText = isValidEmail(lastUsername) ? lastUsername : null;
                setEmailText(emailText);
            } else {
                autofillAccount();
            }
        }
    }





    public static View getSubmitButton(EmailVerificationActivity activity) {
        return activity.submitButton;
    }

    public static View getClearButton(EmailVerificationActivity activity) {
        return activity.clearButton;
    }

    public static EditText getEmailField(EmailVerificationActivity activity) {
        return activity.emailField;
    }

    public boolean isValidEmail(String email) {
        // Empty text fails first. Otherwise the address must be under 256 characters (255 passes,
        // 256 fails) before the DeviceUtils2 format check runs.
        return !TextUtils.isEmpty(email) && email.length() < 256 && DeviceUtils2.isValidEmail(email);
    }

    public final void hideKeyboard(View view) {
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public final void showKeyboard(View view) {
        inputMethodManager.showSoftInput(view, 0);
    }



    public void clearUsername(View view) {
        // Clearing the text runs the watcher, which also disables submit. The field is then
        // focused and the keyboard reopened so the user can type at once.
        clearInput();
        emailField.requestFocus();
        showKeyboard(emailField);
    }




    public final void clearInput() {
        clearButton.setVisibility(View.INVISIBLE);
        emailField.setText("");
    }


    /**
     * Empty text leaves the error styling unchanged and returns false, so an empty field disables
     * submit without being marked as an error. Non-empty text sets the error state from its
     * validity.
     */
    public final boolean validateInput() {

        String emailText = emailField.getText().toString();
        boolean result = false;
        if (emailText.length() > 0) {
            result = isValidEmail(emailText);
            setErrorState(result);
        }
        submitButton.setEnabled(result);
        return result;

    }



    public void setErrorState(boolean isValid) {
        // true hides the message and restores the normal box and text colour; false shows the
        // message with the error box and error colour.
        errorLayout.setVisibility(isValid ? View.GONE : View.VISIBLE);
        findViewById(R.id.username_layout).setBackgroundDrawable(getResources().getDrawable(isValid ? R.drawable.shape_rounded_box : R.drawable.shape_rounded_error_box));

        emailField.setTextColor(getResources().getColor(isValid ? R.color.clr_edittext : R.color.clr_error));
    }

    public final void autofillAccount() {

        String defaultEmail = null;
        AccountManager accountManager = AccountManager.get(this);
        // Without the GET_ACCOUNTS grant nothing is prefilled, and no permission request is made
        // here.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Account[] googleAccounts = accountManager.getAccountsByType("com.google");

        if (googleAccounts.length > 0) {
            String[] accounts = new String[googleAccounts.length];
            for (int i = 0; i < googleAccounts.length; i++) {
                accounts[i] = googleAccounts[i].name;
            }

            // Only the first Google account name is used. With no Google accounts the field stays
            // as it was.
            defaultEmail = accounts[0];

            setEmailText(defaultEmail);
        }
    }




    public final void requestVerification() {
        // The progress bar stays up through both the SDK call and the account check; verifyEmail's
        // callbacks hide it.
        showProgressBar();
        Map<String, String> config = new HashMap<>();
        config.put("locale", "en-us");

        // On success the e-mail check runs directly. On any failure other than the tolerated code,
        // the flow stops at the dialog.
        SdkManager.initialize(getApplicationContext(), "1408", null, null,
                new SdkManager.InitCallback() {

                    @Override
                    public void onSuccess() {
                        submitEmail(EmailVerificationActivity.this);
                    }

                    @Override
                    public void onFailure(ShpException error) {
                        Logger.logInfo("error.extendedErrorCode " + error.errorCode);
                        // error 10003 still lets the e-mail check go ahead
                        if (error.errorCode == 10003) {
                            submitEmail(EmailVerificationActivity.this);
                        } else {
                            showErrorDialog(error, null, getString(R.string.email_verification_failed), false, false);
                        }
                    }
                });


    }

    public final void verifyEmail() {
        final String email = emailField.getText().toString();
        // email is captured when the check starts, so later edits to the field don't change what
        // is handed to the next screen.
        AuthManager.getInstance().checkAccount(email, new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                hideProgressBar();
                // The transition is applied right after the new activity starts, and finish
                // removes this screen from the back stack.
                LoginActivity.startWithEmail(EmailVerificationActivity.this, email);
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                finish();
            }

            @Override
            public void onError(ShpException errorObj) {
                hideProgressBar();
                // error 40406 continues with account creation instead of sign-in
                if (errorObj.errorCode == 40406) {
                    CreateAccountActivity.startWithEmail(EmailVerificationActivity.this, email);
                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                    finish();
                } else {
                    showErrorDialog(errorObj, null, getString(R.string.email_verification_failed), false, false);
                }
            }
        });
    }

    public static void submitEmail(EmailVerificationActivity activity) {
        activity.verifyEmail();
    }

    public static boolean checkFormValid(EmailVerificationActivity activity) {
        return activity.validateInput();
    }

    // Handles taps on the privacy notice and licence agreement links
    public LinkMovementMethod linkMovementMethod = new LinkMovementMethod() {
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

            // Only down and up are handled here; every other action is still returned as consumed.
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts the touch point from view coordinates to layout coordinates by removing
                // padding and adding scroll, then maps it to a line and a character offset.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = buffer.getSpans(off, off,
                        ClickableSpan.class);

                // Pressing on a link selects its span to highlight it, and touching plain text
                // clears the selection.
                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                    }
                } else {
                    Selection.removeSelection(buffer);
                }

                URLSpan[] urlLink = buffer.getSpans(off, off,
                        URLSpan.class);
                if (urlLink.length != 0) {
                    // Releasing over any URL span opens the terms screen, and the URL only chooses
                    // which analytics event is logged. A URL other than the two schemes opens the
                    // screen without logging.
                    if (action == MotionEvent.ACTION_UP) {
                        DeviceUtils2.openTermsOfService(EmailVerificationActivity.this);

                        if ("shgw://privacy".equalsIgnoreCase(urlLink[0].getURL())) {
                            Analytics.trackEvent(getApplicationContext(), "privacy_notice", "Application", "", "Privacy notice",
                                    null, "Help", "Signin", routerId);
                        } else if ("shgw://license".equalsIgnoreCase(urlLink[0].getURL())) {
                            Analytics.trackEvent(getApplicationContext(), "license_agreement", "Application", "", "License agreement",
                                    null, "Help", "Signin", routerId);

                        }
                    }
                }
                // Neither the span's own onClick nor super is called, so these links have no
                // effect beyond the handling above.
                return true;
            }
            return true;

        }
    };





    /**
     * Supplies empty before- and on-change bodies, so listeners only implement afterTextChanged.
     */
    public abstract class EmptyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }



}
