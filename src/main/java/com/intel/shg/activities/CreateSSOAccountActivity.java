/*
 * Starts account creation as soon as the screen is created, with empty email and password strings,
 * by clearing the SDK initialised state and showing the RouterAssociationView welcome flow. It
 * reuses the regular sign-up layout and the same password-error styling helpers, though no
 * listeners are wired to the fields here. The clear buttons reset a field and raise the keyboard,
 * and launchEmailVerify moves to email verification and closes this screen.
 */
package com.intel.shg.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;

import app.device.util.DeviceUtils2;
import app.ui.dialog.RouterAssociationView;
import app.ui.base.BaseActivity;
import app.core2.SdkManager;

public class CreateSSOAccountActivity extends BaseActivity {

    public RouterAssociationView    signUpTask;

    public TextView                 emailField, passwordField, confirmPasswordField;

    public View                     passwordClearButton, confirmClearButton, passwordErrorLayout;

    public TextView                 passwordErrorText;

    public View                     connectIntroView;

    public CreateSSOAccountActivity() {
        // Link handlers are created but never attached to a view
        new LinkMovementMethod() {

            // Would map the touch to a text offset, highlight a clickable span on down, and on
            // lift open EmailVerificationActivity and finish.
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
                        } else if (action == MotionEvent.ACTION_UP) {
                            /* Log in clicked */
                            startActivity(new Intent(CreateSSOAccountActivity.this, EmailVerificationActivity.class));
                            overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                            CreateSSOAccountActivity.this.finish();
                        }
                    } else {
                        Selection.removeSelection(buffer);
                    }
                }
                return true;
            }
        };

        new LinkMovementMethod() {

            // Would open the terms of service when a lift lands on any URL span, without the
            // analytics this activity's regular counterpart records.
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
                        DeviceUtils2.openTermsOfService(CreateSSOAccountActivity.this);
                    }

                }

                return true;
            }
        };
    }

    /**
     * Clears any password error before emptying the field, then focuses it and shows the keyboard.
     */
    public final void resetField(TextView textView) {
        setPasswordError(true, null);
        textView.setText("");
        textView.setCursorVisible(true);
        textView.requestFocus();
        showKeyboard(textView);
    }

    public void clearPassword(View view) {
        passwordClearButton.setVisibility(View.INVISIBLE);
        resetField(passwordField);
    }

    public void clearConfirmPassword(View view) {
        confirmClearButton.setVisibility(View.INVISIBLE);
        resetField(confirmPasswordField);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_user);
        passwordClearButton = findViewById(R.id.login_btn_clear_password);
        confirmClearButton = findViewById(R.id.clear_confirm_password);
        emailField = (TextView) findViewById(R.id.login_form_username);
        // Cast to TextView only, so only TextView methods are used on these fields.
        passwordField = (TextView) findViewById(R.id.login_field_password);
        confirmPasswordField = (TextView) findViewById(R.id.login_confirm_password);
        passwordErrorLayout = findViewById(R.id.pwdErrorRl);
        passwordErrorText = (TextView) findViewById(R.id.pwdErrorTv);
        // Runs at the end of onCreate, after every view lookup, because createAccount and the
        // error helpers rely on them.
        createAccount();
    }

    /**
     * Unlike the regular sign-up screen, the click runs no input validation.
     */
    public void performCreateAccount(View view) {
        createAccount();
    }

    /**
     * goodPassword true hides the error layout and restores normal colours; false shows errorTxt
     * and switches the box and both fields to the error styling.
     */
    public void setPasswordError(boolean goodPassword, String errorTxt) {
        passwordErrorText.setText(errorTxt);
        passwordErrorLayout.setVisibility(goodPassword ? View.GONE : View.VISIBLE);
        findViewById(R.id.password_layout)
                .setBackgroundDrawable(getResources().getDrawable(goodPassword ? R.drawable.shape_rounded_box : R.drawable.shape_rounded_error_box));
        passwordField.setTextColor(getResources().getColor(goodPassword ? R.color.clr_edittext : R.color.clr_error));
        confirmPasswordField.setTextColor(getResources().getColor(goodPassword ? R.color.clr_edittext : R.color.clr_error));
    }

    public final void createAccount() {

        // Called before a new RouterAssociationView is built, so each start of the flow begins
        // from a cleared state.
        SdkManager.clearInitialized();
        findViewById(R.id.btn_create_account).setVisibility(View.GONE);
        connectIntroView = findViewById(R.id.connectIntroView);
        // Empty strings stand for the email and password, since this flow collects no credentials
        // on screen.
        signUpTask = new RouterAssociationView(CreateSSOAccountActivity.this, connectIntroView,"","");
        signUpTask.showWelcome();
    }

    public final void showKeyboard(View editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    public void launchEmailVerify(View view) {

        Intent intent = new Intent(CreateSSOAccountActivity.this, EmailVerificationActivity.class);
        // The extra is the field's CharSequence; onCreate never fills this field, so it holds
        // whatever the user typed, if anything.
        intent.putExtra("emailId", emailField.getText());
        startActivity(intent);
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        CreateSSOAccountActivity.this.finish();
    }
}
