/*
 * Collects an e-mail address and passes it to AuthManager.forgetPassword to start password
 * recovery. The username field drives the UI: a text watcher and a focus listener toggle the clear
 * button and enable the send button only for valid addresses. Both the button and the keyboard's
 * Go action reach performRecoverEmail. On success this screen closes and the success screen opens
 * with the same address; on error a dialog is shown. The field can be prefilled from the
 * recover_email_id extra.
 */
package com.intel.shg.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;

import app.analytics.Analytics;
import app.ui.base.BaseActivity;
import app.device.util.DeviceUtils2;
import app.core2.AuthManager;
import app.error.ShpException;
import app.notification.RouterApiBase;

public class PasswordRecoveryActivity extends BaseActivity {

    public EditText usernameInput;
    public Button emailButton;
    public View clearButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recover);


        usernameInput = (EditText) findViewById(R.id.login_form_username);
        emailButton = (Button) findViewById(R.id.btn_email_me);
        final TextView back = (TextView) findViewById(R.id.go_back);

        clearButton = findViewById(R.id.login_btn_clear_username);

        // Runs after every edit: the clear button shows whenever there is any text, and the send
        // button is enabled only when isValidUsername accepts the whole text.
        usernameInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                clearButton.setVisibility(editable.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                emailButton.setEnabled(isValidUsername(editable.toString()));
            }
        });
        usernameInput.setSelectAllOnFocus(true);

        usernameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Re-evaluates the send button on each focus change; the clear button shows only
                // while the field is focused and non-empty, so leaving a filled field hides it.
                checkRecoverButtonState();
                //Setting the visibility of the clear button.
                if (hasFocus && usernameInput.getText().toString().length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        usernameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Go submits only when checkRecoverButtonState reports a valid address; returning
                // false lets the default editor-action handling continue.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if (checkRecoverButtonState()) {
                        performRecoverEmail(null);
                    }
                }
                return false;
            }
        });

        // Prefill input with e-mail from intent.
        prefillEmail();
        // Records the screen view with the routerId field.
        Analytics.trackScreen("Forget password",null,null,null,routerId);
    }

    /**
     * Hide the keyboard for the window of the given view.
     *
     * @param view view whose window the keyboard is hidden from.
     */
    public final void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public boolean isValidUsername(String username) {
        // Accepts non-empty strings shorter than 256 characters that DeviceUtils2.isValidEmail
        // approves; the cheaper checks run first, so a 300-character input is rejected before the
        // e-mail check.
        return !TextUtils.isEmpty(username) && username.length() < 256 && DeviceUtils2.isValidEmail(username);
    }

    /**
     * No-op TextWatcher so a listener overrides only the callback it needs, as onCreate does with
     * afterTextChanged.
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

    /**
     * Show keyboard.
     *
     * @param view view that receives the keyboard input.
     */
    public final void showKeyboard(View view) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only finger-up events are examined, and every event still goes to the superclass, so
        // normal touch handling continues.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            Rect outRect = new Rect();
            usernameInput.getGlobalVisibleRect(outRect);
            // Raw coordinates are used because getGlobalVisibleRect gives screen coordinates. A
            // tap outside the field while its cursor shows re-checks the button, hides the
            // keyboard and hides the cursor; a tap inside shows the cursor again.
            if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                if (usernameInput.isCursorVisible()) {
                    checkRecoverButtonState();
                    hideKeyboard(usernameInput);
                    usernameInput.setCursorVisible(false);
                }
            } else {
                usernameInput.setCursorVisible(true);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void goBack(View view) {
        finish();

    }

    public void performRecoverEmail(View view) {
        // The view argument is unused, which is why the Go handler can pass null; the address is
        // read from the field at call time, together with the home locale.
        hideKeyboard(usernameInput);
        showProgressBar();
        AuthManager.getInstance().forgetPassword(usernameInput.getText().toString(),
                DeviceUtils2.getHomeLocale(), new RouterApiBase.Callback() {
                    @Override
                    public void onSuccess() {
                        hideProgressBar();
                        // Finishing before starting the success screen removes this screen from
                        // the back stack; the address is read from the field again for the
                        // verify_email extra.
                        finish();
                        startActivity(new Intent(PasswordRecoveryActivity.this, PasswordRecoverySuccessActivity.class).
                                putExtra("verify_email", usernameInput.getText().toString()));
                    }

                    @Override
                    public void onError(ShpException error) {
                        // Shows the forgot-password failure message in an error dialog.
                        showErrorDialog(error, null, getString(R.string.err_msg_failed_forgot_password), true, false);
                    }
                });
    }

    public final void prefillEmail() {
        // A missing extra leaves the field empty; setting text fires the watcher, so a valid
        // prefilled address enables the send button at once.
        String recoverId = getIntent().getStringExtra("recover_email_id");
        if (recoverId != null) {
            usernameInput.setText(recoverId);
        }
    }

    public final void clearUsernameField() {
        clearButton.setVisibility(View.INVISIBLE);
        usernameInput.setText("");
    }

    public final boolean checkRecoverButtonState() {
        String username = usernameInput.getText().toString();
        // Empty text gives false without calling isValidUsername; the result both sets the button
        // state and is returned to callers such as the Go handler.
        boolean canRecover = username.length() > 0 ? isValidUsername(username) : false;
        emailButton.setEnabled(canRecover);
        return canRecover;
    }

    public void clearUsername(View v) {

        // Clearing fires the watcher, which disables the send button; the field is then focused
        // and the keyboard reopened so the user can type again.
        clearUsernameField();
        usernameInput.requestFocus();
        showKeyboard(usernameInput);
    }
}
