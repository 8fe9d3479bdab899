/*
 * Lets the user edit the router's name and saves it before moving to the main screen. The field
 * starts with the current name, and a text watcher keeps the button enabled only while the field
 * is non-empty. Both the button and the keyboard's Go action call saveRouterName, which contacts
 * the router only for a real change and otherwise opens MainActivity directly. dispatchTouchEvent
 * shows or hides the keyboard and cursor depending on where a touch ends.
 */
package com.intel.shg.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;

import app.ui.base.BaseActivity;
import app.device.util.SimpleTextWatcher;
import app.error.ShpException;
import app.notification.Router;
import app.notification.RouterApiBase;
import app.notification.RouterManager;

public class RouterRenameActivity extends BaseActivity {
    private EditText                routerNameInput;
    private String                  originalName;
    private Router                  router;
    private InputMethodManager      inputMethodManager;

    private void hideKeyboard(View view) {
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void showKeyboard(View view) {
        inputMethodManager.showSoftInput(view, 0);
    }

    /**
     * On each ACTION_UP it compares the raw screen coordinates with the field's global visible
     * rectangle. A release inside shows the cursor and keyboard. A release outside hides both.
     * Events still pass to super either way.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            final Rect outRect = new Rect();
            routerNameInput.getGlobalVisibleRect(outRect);
            if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                // Cursor visibility doubles as the record of whether the keyboard was shown, so an
                // outside touch hides it only once.
                if (routerNameInput.isCursorVisible()) {
                    hideKeyboard(routerNameInput);
                    routerNameInput.setCursorVisible(false);
                }
            } else {
                routerNameInput.setCursorVisible(true);
                showKeyboard(routerNameInput);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_router_rename);

        router = RouterManager.getInstance().findRouter(routerId);
        // Kept so saveRouterName can tell whether the name actually changed.
        originalName = router.getRouterName();

        routerNameInput = (EditText) findViewById(R.id.router_final_name);
        routerNameInput.setText(originalName);

        final Button getStartedButton = (Button) findViewById(R.id.get_started);
        // hideKeyboard and showKeyboard use this manager, so it must be set before the first touch
        // reaches dispatchTouchEvent.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        routerNameInput.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field disables the button. Both save paths check this state.
                getStartedButton.setEnabled(!TextUtils.isEmpty(routerNameInput.getText()));

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRouterName();
            }
        });


        routerNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Go saves only while the button is enabled, mirroring the button's empty check.
                // Returning false lets default editor handling continue.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if (getStartedButton.isEnabled()) {
                        saveRouterName();
                    }
                }
                return false;
            }
        });
    }

    private void saveRouterName() {
        String newName = routerNameInput.getText().toString();
        // The comparison ignores case, so changing "Home" to "HOME" is treated as no change and
        // nothing is sent to the router.
        if (!newName.equalsIgnoreCase(originalName) && !TextUtils.isEmpty(newName)) {
            showProgressBar();
            router.setRouterName(newName, new RouterApiBase.Callback() {
                @Override
                public void onSuccess() {
                    hideProgressBar();
                    openMainScreen();
                }

                @Override
                public void onError(ShpException error) {
                    // On failure the activity stays on this screen with an error dialog, so the
                    // user can retry.
                    showErrorDialog(error, null, getString(R.string.msg_fail), false, false);
                }
            });

        } else {
            openMainScreen();
        }
    }

    /**
     * Starts MainActivity without finishing this activity or setting intent flags.
     */
    private void openMainScreen() {
        final Intent i = new Intent(RouterRenameActivity.this, MainActivity.class);
        startActivity(i);
    }
}
