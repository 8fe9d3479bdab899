/*
 * Form for adding a website rule to a child profile: a label, a domain, and a switch that chooses
 * allow or block, saved through profile.addDomain. Text watchers, editor actions, focus changes
 * and screen taps all funnel into isInputValid, which gates the save icon, and into
 * showValidationError, which shows the URL error line. A domain passes when it matches
 * Patterns.WEB_URL after lowercasing and is not among the profile's existing domains compared in
 * lower case. The label only needs to be non-empty after trimming. After a successful save, the
 * exception list for the same profile is opened.
 */
package com.intel.shg.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import androidx.core.view.ViewCompat;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;

import app.ui.base.BaseActivity;
import app.device.util.SimpleTextWatcher;
import app.error.ShpException;
import app.notification.ChildProfile;
import app.notification.DomainRule;
import app.notification.RouterApiBase;

import java.util.ArrayList;
import java.util.List;

public class DomainAddActivity extends BaseActivity {

    public ImageView saveButton;
    public ImageView statusIcon;
    public TextView blockText;
    public SwitchCompat allowSwitch;
    /**
     * Mirrors the switch, true for allow and false for block, and is sent to addDomain.
     */
    public boolean allowed;
    public ChildProfile profile;
    public TextView accessWebText;
    public EditText labelInput;
    public EditText domainInput;
    public View urlErrorView;
    public TextView urlErrorText;
    public List<DomainRule> existingDomains;
    /**
     * Lower-cased copies of the profile's domain URLs, built once in onCreate for the duplicate
     * check.
     */
    public List<String> existingDomainsLower = new ArrayList<>();

    /**
     * Does nothing for a null context; the "profile_id" extra is read in onCreate.
     */
    public static void start(Context context, String profileId, String routerId) {
        if (context != null) {
            Intent intent = new Intent(context, DomainAddActivity.class);
            intent.putExtra("profile_id", profileId);
            intent.putExtra("routerId",routerId);
            context.startActivity(intent);
        }
    }

    public final void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * valid true hides the error line and restores black text and underline tint; false shows msg
     * in the error line and turns both red. Callers pass (true, null) to clear the error.
     */
    public void setUrlError(boolean valid, String msg) {
        urlErrorText.setText(msg);
        urlErrorView.setVisibility(valid ? View.GONE : View.VISIBLE);
        int color;
        if (!valid) {
            domainInput.setTextColor(getResources().getColor(R.color.text_color_red));
            color = getResources().getColor(R.color.text_color_red);
        } else {
            domainInput.setTextColor(getResources().getColor(R.color.black));
            color = getResources().getColor(R.color.black_color);
        }
        ColorStateList stateList = ColorStateList.valueOf(color);
        ViewCompat.setBackgroundTintList(domainInput, stateList);
    }

    public final boolean isValidUrl(String url) {
        // Lowercases first, so "Example.COM" is checked as "example.com".
        return Patterns.WEB_URL.matcher(url.toLowerCase())
                .matches();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only finger-up events are examined. Raw screen coordinates are compared with each
        // input's visible area on screen, and the event always goes on to super so normal dispatch
        // continues.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            Rect childRect = new Rect();
            domainInput.getGlobalVisibleRect(childRect);
            Rect rect = new Rect();
            labelInput.getGlobalVisibleRect(rect);
            // Touch outside both inputs: hide the keyboard and validate the domain
            if (!childRect.contains((int) ev.getRawX(), (int) ev.getRawY()) && !rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                // Any shown error is cleared first, so showValidationError decides afresh whether
                // it appears.
                if (urlErrorView.getVisibility() == View.VISIBLE) {
                    urlErrorView.setVisibility(View.GONE);
                }
                hideKeyboard(labelInput);
                hideKeyboard(domainInput);
                showValidationError();
                labelInput.setCursorVisible(false);
                domainInput.setCursorVisible(false);
            } else {
                // A tap inside an input hides the error and shows the cursor only in the touched
                // field.
                if (urlErrorView.getVisibility() == View.VISIBLE) {
                    urlErrorView.setVisibility(View.GONE);
                }
                if (childRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    domainInput.setCursorVisible(true);
                } else {
                    labelInput.setCursorVisible(true);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void onBackPressed(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_domain_add);

        String profileId = getIntent().getStringExtra("profile_id");
        profile = SHGApplication.getDataCache(routerId).profileService.findProfileById(profileId);
        // Unknown profile: close before any view is bound.
        if (profile == null) {
            finish();
            return;
        }
        existingDomains = profile.getDomains();
        for (DomainRule domain :
                existingDomains) {
            existingDomainsLower.add(domain.getUrl().toLowerCase());
        }

        labelInput = findViewById(R.id.tvWebLabel);
        domainInput = findViewById(R.id.tvWebDomain);
        saveButton = findViewById(R.id.domain_save_button);
        statusIcon = findViewById(R.id.icnDomainStatus);
        blockText = findViewById(R.id.block_text);
        allowSwitch = findViewById(R.id.switchStatus);
        accessWebText = findViewById(R.id.accessWeb);
        urlErrorView = findViewById(R.id.urlErrorR1);
        urlErrorText = findViewById(R.id.urlErrorTv);

        accessWebText.setText(getResources().getString(R.string.access_web, profile.getName()));
        statusIcon.setImageResource(R.drawable.icn_category_blocked);
        blockText.setText(R.string.block);
        blockText.setTextColor(getResources().getColor(R.color.blocked_cf_color));

        // The form starts in block mode, matching the icon and text set just above.
        allowed = false;

        setupSwitchListener();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed text is sent. Success opens DomainExceptionsActivity for the same
                // profile; failure hides the progress and shows an error dialog.
                String domain = domainInput.getText().toString().trim();
                String title = labelInput.getText().toString().trim();
                showProgressBar();
                profile.addDomain(title, domain, allowed, new RouterApiBase.Callback() {
                    @Override
                    public void onSuccess() {
                        DomainExceptionsActivity.start(DomainAddActivity.this, profile.getProfileId(), routerId);
                        hideProgressBar();
                    }

                    @Override
                    public void onError(ShpException e) {
                        hideProgressBar();
                        showErrorDialog(e, null, getString(R.string.msg_fail), false, false, null, null);
                    }
                });
            }
        });

        setupListeners();
        // setOnClickListener makes the view clickable, so it is disabled only after the listener
        // is attached; updateSaveButton turns it on once the input is valid.
        saveButton.setClickable(false);
    }

    public final void setupSwitchListener() {
        allowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    statusIcon.setImageResource(R.drawable.icn_category_allowed);
                    blockText.setText(R.string.allow);
                    blockText.setTextColor(getResources().getColor(R.color.allowed_cf_color));
                    allowed = true;
                } else {
                    statusIcon.setImageResource(R.drawable.icn_category_blocked);
                    blockText.setText(R.string.block);
                    blockText.setTextColor(getResources().getColor(R.color.blocked_cf_color));
                    allowed = false;
                }
            }
        });
    }

    public final void setupListeners() {
        domainInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit clears the error line and rechecks the save icon.
                setUrlError(true, null);
                updateSaveButton();
            }
        });
        domainInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Go and Next all run the same checks. Returning false leaves the key to the
                // IME's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
                    showValidationError();
                    updateSaveButton();
                }
                return false;
            }
        });
        labelInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                setUrlError(true, null);
                updateSaveButton();
            }
        });
        domainInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateSaveButton();
                setUrlError(true, null);
                // showValidationError skips only fully empty text, so whitespace-only input such
                // as "  " trims to "" and shows the wrong URL message.
                if (domainInput.getText().toString().trim().length() == 0) {
                    showValidationError();
                }
            }
        });
        labelInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                showValidationError();
            }
        });
    }

        public final void updateSaveButton () {
            if (isInputValid()) {
                saveButton.setClickable(true);
                saveButton.setImageResource(R.drawable.icn_save);
            } else {
                saveButton.setClickable(false);
                saveButton.setImageResource(R.drawable.icn_save_disabled);
            }
        }

        public final boolean isInputValid () {
            String url = domainInput.getText().toString().trim();
            String title = labelInput.getText().toString().trim();
            // All three checks must hold; for example, "Example.com" is rejected when the profile
            // already has "example.com", even with a label.
            return  (isValidUrl(url) &&
                    !(TextUtils.isEmpty(title)) &&
                    !existingDomainsLower.contains(url.toLowerCase()));
        }

        public final void showValidationError () {
            // Only URL problems get a message: a valid, new domain with an empty label makes
            // isInputValid false but shows nothing.
            if (TextUtils.isEmpty(domainInput.getText().toString())) return;
            String url = domainInput.getText().toString().trim();
            if (!isInputValid()) {
                if (!isValidUrl(url)) {
                    setUrlError(false, getResources().getString(R.string.wrong_url));
                }
                else if (existingDomainsLower.contains(url.toLowerCase())){
                        setUrlError(false, getResources().getString(R.string.existing_url_error));
                }
            }
        }
    }
