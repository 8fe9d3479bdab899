/*
 * Collects a name and an age for a new child profile and asks the profile service in the router's
 * data cache to create it. Two text watchers keep the create button enabled only while the name is
 * not blank and the age is not empty. The keyboard's Go action and the save button both lead to
 * saveKid. On success the screen returns RESULT_OK and refreshes the score; back and close return
 * RESULT_CANCELED.
 */
package com.intel.shg.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;

import app.ui.base.BaseActivity;
import app.device.util.ScoreManager;
import app.device.util.SimpleTextWatcher;
import app.error.ShpException;
import app.notification.RouterApiBase;

public class AddKidActivity extends BaseActivity {

    private EditText nameField;
    private EditText ageField;
    private Button createButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_kid);
        createButton = (Button) findViewById(R.id.createKidButton);
        nameField = (EditText) findViewById(R.id.nameEditBox);
        ageField = (EditText) findViewById(R.id.ageEditBox);

        // Both watchers apply the same rule, so the button follows edits made in either field.
        nameField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                createButton.setEnabled(!isNameBlank() && !TextUtils.isEmpty(ageField.getText()));
            }
        });

        ageField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                createButton.setEnabled(!isNameBlank() && !TextUtils.isEmpty(ageField.getText()));
            }
        });

        ageField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Go saves only when the button is enabled, so it applies the same check as the
                // button. It returns false either way, which leaves the editor's default handling
                // in place.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if (!createButton.isEnabled())
                        return false;

                    saveKid();
                }
                return false;
            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public void close(View view) {
        hideKeyboard();
        finishWithCancel();
    }

    public void save(View view) {
        hideKeyboard();
        saveKid();
    }

    /**
     * Expects the age field to hold an integer. Ages below 1, e.g. 0, show a dialog and return
     * before any request is made.
     */
    private void saveKid(){
        final int age = Integer.parseInt(ageField.getText().toString());

        if (1 > age) {
            showDialog(getString(R.string.age_restriction), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            return;
        }

        showProgressBar();
        SHGApplication.getDataCache(routerId).profileService.addProfile(nameField.getText().toString(), age, new RouterApiBase.Callback() {

            @Override
            public void onSuccess() {
                hideProgressBar();
                setResult(RESULT_OK);
                ScoreManager.getInstance().refreshScore();
                finish();
            }

            @Override
            public void onError(ShpException e) {
                // Skips all UI work if the screen is already destroyed when the callback arrives.
                if(isActivityDestroyed())
                    return;

                // The result is set to cancelled before any dialog, so when the 40053 dialog's
                // button finishes the screen it returns RESULT_CANCELED; other errors leave the
                // screen open for another attempt.
                setResult(RESULT_CANCELED);
                if (e.errorCode == 40053) {
                    showErrorDialog(e, getString(R.string.profile_limit_exceeded_title),
                                    getString(R.string.profile_limit_exceeded), false, false,
                                    null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                } else {
                    showErrorDialog(e, null, getString(R.string.msg_fail), false, false);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        finishWithCancel();
    }

    private void finishWithCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
    /**
     * Hides the soft keyboard.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
    }

    /**
     * To check for empty or space input
     *
     * @return true : if empty or space, false : if valid name
     */
    private boolean isNameBlank() {
        // matches must cover the whole text, so "^\s*" is true only for all-whitespace input, e.g.
        // "  " is blank but " Al" is not.
        return TextUtils.isEmpty(nameField.getText()) ||  nameField.getText().toString().matches("^\\s*");
    }
}
