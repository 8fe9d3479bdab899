/*
 * Gives every screen that extends it a shared set of behaviours. It reads the router id from the
 * launching intent and keeps a loading spinner the user cannot dismiss. It turns ShpException
 * error codes into alert dialogs that retry, log out or redirect, follows local SHP status
 * broadcasts for its own router, and logs the user out. onCreate must run first: it sets routerId,
 * progressBar and context and registers the status receiver. onDestroy sets the destroyed flag
 * that silences the spinner and unregisters the receiver. Every error path hides the spinner
 * first, and most paths end in the general showDialog, which records the latest alert in
 * alertDialog and dialogs.
 */
package app.ui.base;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.activities.SplashActivity;
import com.intel.shg.activities.TurnOnSHPServicesActivity;

import app.client.core.prefs.Preferences;
import app.device.util.AppPrefs;
import app.device.util.Logger;
import app.cache.DataCache;
import app.ui.dialog.LoadingDialog;
import app.core2.AuthManager;
import app.core2.SdkManager;
import app.error.ShpException;
import app.notification.Router;
import app.notification.RouterApiBase;
import app.notification.RouterManager;
import app.analytics.AuthenticatedRequest;
import app.vulnscan.ScanConfig;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.WeakHashMap;

/**
 * Parent class for all activity, contains common implementation
 * for showing dialogs, showing progress bar, status of shp of the routers.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * error messages
     */
    public static final SparseArray<Integer> ERROR_MESSAGES = new SparseArray<Integer>() {{
        // Only codes listed here reach the lookup branch at the end of showErrorDialog. For
        // example, code 40011 shows err_user_exists, while an unlisted code such as 50000 falls
        // into the generic-message branch instead.
        put(40010, R.string.err_router_exists);
        put(40011, R.string.err_user_exists);
        put(40107, R.string.login_failed_many_times);
    }};
    /**
     * showDialog stores the newest alert under this single key, so each new alert overwrites the
     * one before it.
     */
    public static final Integer DEFAULT_DIALOG_KEY = 0;
    /**
     * a custom dialog which shows a progress bar
     */
    public LoadingDialog progressBar;
    /**
     * Reassigned to this activity in onCreate, onRestart and onResume and passed to the
     * application as its active context. The logout paths pass it to AppPrefs.clearAll.
     */
    public Context context;
    /**
     * Taken from the "routerId" intent extra in onCreate and left null when that extra is absent.
     * It selects the data cache and the router, filters status broadcasts and is forwarded as an
     * extra to redirected screens.
     */
    public String routerId;
    /**
     * The listener that applyDeviceState registers again with the data cache when a retry runs
     * with reset set to true.
     */
    public DataCache.Listener pendingCallback;
    /**
     * StatusReceiver receiver which listens status of shp
     */
    public StatusReceiver statusReceiver;
    /**
     * Holds at most the latest alert under DEFAULT_DIALOG_KEY, because dismissing any alert built
     * by showDialog clears the whole map.
     */
    public final WeakHashMap<Integer, Dialog> dialogs = new WeakHashMap<>();
    /**
     * Becomes true in onDestroy; showProgressBar and hideProgressBar read it through
     * isActivityDestroyed.
     */
    public boolean destroyed = false;
    /**
     * The most recent alert built by showDialog; dismissDialog closes this one only.
     */
    public AlertDialog alertDialog;

    /**
     * Stores the callback before requesting data, so a later reset retry can reuse it. If the
     * application has no cache for routerId, the callback runs at once with null, so callers must
     * accept a null result.
     */
    public void setPendingCallback(DataCache.Listener cb) {
        pendingCallback = cb;
        DataCache cache = SHGApplication.getDataCache(routerId);
        if (cache == null) {
            cb.onResult(null);
        } else {
            cache.requestData(pendingCallback);
        }
    }

    public void showErrorDialog(final ShpException error,
                                   final String errorTitle,
                                   final String errorMessage, boolean finishOnClose, final boolean reset) {

        // Passes null for both extra listeners, so closing the dialog only dismisses it and
        // optionally finishes the activity.
        showErrorDialog(error, errorTitle, errorMessage, finishOnClose, reset, null, null);
    }

    /**
     * show error dialog based on error code.
     *
     * @param errorTitle   title displayed on dialog
     * @param errorMessage message displayed on dialog
     * @param finishOnClose specifies whether activity should be closed or not on dialog close
     */
    public void showErrorDialog(final ShpException error,
            final String errorTitle, final String errorMessage, boolean finishOnClose,
            final boolean reset, DialogInterface.OnClickListener extraErrorListener, DialogInterface.OnClickListener extraSuccessListener) {
        // Passes null button texts, so the mapped-code branch falls back to the defaults in
        // showDialog: an okay button and no negative button.
        showErrorDialog(error, errorTitle, errorMessage, null, null,
                finishOnClose, reset, extraErrorListener, extraSuccessListener);
    }

    /**
     * Branches are tested in this order: 40409, session expiry, 10006, 10007, 10008, 40303, then a
     * null or unmapped code, then a mapped code. Only the 40409 and mapped-code branches reach the
     * shared showDialog call at the end; every other branch returns early. The spinner is hidden
     * first so no dialog sits behind it.
     */
    public void showErrorDialog(final ShpException error,
            final String errorTitle, final String errorMessage, final String positiveButtonText, final String negativeButtonText,
            boolean finishOnClose, final boolean reset, DialogInterface.OnClickListener extraErrorListener, DialogInterface.OnClickListener extraSuccessListener) {

        this.hideProgressBar();
        String title = null;
        String message = null;
        String positiveText = null;
        String negativeText = null;

        DialogInterface.OnClickListener successListener = null;
        DialogInterface.OnClickListener errorListener = null;

        // The title names the router, or the default router name when the router is unknown or has
        // no name. The only button wipes the SDK state, the login flag, the preferences and all
        // AppPrefs, sets the stored app version to "0", and opens the splash screen.
        if(error != null && error.errorCode == 40409){
            // router was reset: log out and return to the splash screen
            RouterManager rm = RouterManager.getInstance();
            Router router = rm.findRouter(routerId);
            String routerName = null;
            if (router != null) {
                routerName = router.getRouterName();
            }
            if (routerName == null) {
                routerName = getString(R.string.router_default_name);
            }
            SHGApplication application = (SHGApplication)getApplication();
            SHGApplication.getInstance();

            title =  String.format(getString(R.string.hard_reset_title), routerName);
            message = String.format(getString(R.string.hard_reset_message), getString(R.string.app_name_other));
            positiveText = getString(R.string.ok);

            successListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    SdkManager.reset();
                    ((SHGApplication) getApplication()).setLoggedIn(false);
                    Preferences.getInstance(BaseActivity.this).clear();
                    AppPrefs.setAppVersion(BaseActivity.this, "0");
                    AppPrefs.clearAll(context);

                    openSplashScreen();
                }
            };
        }else if(error != null && isSessionExpired(error.errorCode)){
            //session expired
            showSessionExpiredDialog();
            // Session expiry returns before any dialog is built here, because
            // showSessionExpiredDialog builds its own dialog with a login button.
            return;
        }else if(error != null && error.errorCode == 10006){
            // no internet connection
            title = null;
            // No title. Retry shows the spinner again and replays the operation through
            // applyDeviceState with the same error and reset flag. Okay runs extraSuccessListener
            // and finishes the activity when finishOnClose is set.
            message = getString(R.string.no_internet_connection);
            positiveText = getString(R.string.retry);
            negativeText = getString(R.string.okay);

            //positive button should retry same operation
            successListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showProgressBar();
                    applyDeviceState(error, reset);
                }
            };

            //Negative button should exit the activity like okay
            errorListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (extraSuccessListener != null) {
                        extraSuccessListener.onClick(dialog, which);
                    }

                    if(finishOnClose) {
                        finish();
                    }
                }
            };

            showDialog(title, message, positiveText, negativeText, false, successListener,
                    errorListener);
            return;
        }else if(error !=null && error.errorCode == 10007){
            // request timeout error
            title = errorTitle;
            // Keeps the caller's title. Retry is skipped while the activity is finishing. The
            // negative button gets extraSuccessListener directly, so this branch never calls
            // finish itself.
            message = getString(R.string.timeout_error);
            positiveText = getString(R.string.retry);
            negativeText = getString(R.string.okay);

            //positive button should retry same operation
            successListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if(!isFinishing()) {
                        showProgressBar();
                        applyDeviceState(error, reset);
                    }
                }
            };
            showDialog(title, message, positiveText, negativeText, false, successListener,
                    extraSuccessListener);
            return;
        }else if(error!=null && error.errorCode == 10008){
            // Uses the caller's message, or msg_fail2 when none is given, with a single okay
            // button.
            message = errorMessage != null? errorMessage: getString(R.string.msg_fail2);

            successListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (extraSuccessListener != null) {
                        extraSuccessListener.onClick(dialog, which);
                    }

                    if(finishOnClose) {
                        finish();
                    }
                }
            };

            showDialog(null, message, successListener);
            return;
        }else if(error!=null && error.errorCode == 40303){
            // Shows no dialog. It opens TurnOnSHPServicesActivity for this router in a new task
            // that replaces the current back stack, the same redirect StatusReceiver makes on
            // SHP_STATUS_CHANGED_OFF.
            Intent intent = new Intent(BaseActivity.this,TurnOnSHPServicesActivity.class);
            intent.putExtra("routerId", routerId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return;
        }else if(error == null || ERROR_MESSAGES.get(error.errorCode) == null) {
            // general error: show the given message, or a generic failure message
            if (errorMessage != null) {
                // When the caller supplies a message, the caller's title and message are shown as
                // they are. Otherwise a generic msg_fail dialog with no title is shown.
                message = errorMessage;
                if (message != null) {
                    showDialog(errorTitle, message, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (extraSuccessListener != null) {
                                extraSuccessListener.onClick(dialog, which);
                            }

                            if (finishOnClose) {
                                finish();
                            }
                        }
                    });
                }
            } else {
                message = getString(R.string.msg_fail);
                successListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The result is set before any finish, so the launching activity receives
                        // RESULT_CANCELED.
                        setResult(RESULT_CANCELED);
                        dialog.dismiss();
                        if (extraSuccessListener != null) {
                            extraSuccessListener.onClick(dialog, which);
                        }

                        if (finishOnClose) {
                            finish();
                        }
                    }
                };
                showDialog(null, message, successListener);
            }
            return;

        }else {
            // Example: code 40107 shows login_failed_many_times. The caller's button texts are
            // used here, and the negative button, shown only when its text is non-empty, runs
            // extraSuccessListener.
            message = getString(ERROR_MESSAGES.get(error.errorCode));
            title = null;
            successListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (extraSuccessListener != null) {
                        extraSuccessListener.onClick(dialog, which);
                    }

                    if (finishOnClose) {
                        finish();
                    }
                }
            };
            errorListener = extraSuccessListener;

            positiveText = positiveButtonText;
            negativeText = negativeButtonText;
        }

        // Both dialogs that reach this call are not cancellable, so a button press is the only way
        // to close them.
        showDialog(title, message, positiveText, negativeText, false, successListener,
                errorListener);
    }
    /**
     * retries the failed operation.
     *
     * @param error exception
     * @param reset if true, requests the cached data again, else retries the failed request.
     */
    public final void applyDeviceState(ShpException error, boolean reset) {

        // With reset true, cached data is requested again for routerId using pendingCallback, so
        // setPendingCallback must have run earlier. Otherwise the request stored as the error's
        // cause is retried; Class.cast passes a null cause through, and the null check then skips
        // the retry.
        if (reset) {
            SHGApplication.getDataCache(routerId).requestData(pendingCallback);
        }else {

            AuthenticatedRequest request = AuthenticatedRequest.class.cast(error.cause);
            if (request != null) {
                request.retry();
            }
        }

    }

    /**
     * shows dialog with error message
     */
    public void showDialog(String message, DialogInterface.OnClickListener listener) {
        // Passes an empty title rather than null.
        showDialog("", message, listener);
    }

    /**
     * shows dialog with error title and message
     */
    public void showDialog(String title, String message, DialogInterface.OnClickListener listener) {
        // The empty button texts make the full overload use the okay label and omit the negative
        // button; the dialog is not cancellable.
        showDialog(title, message, "", "", false, listener, null);
    }

    public void showDialog(String title, String message, String positiveButtonText, String
            negativeButtonText, boolean cancellable,
            final DialogInterface.OnClickListener positiveListener,
            final DialogInterface.OnClickListener negativeListener) {

        // The alert is built first and only shown at the end, after all buttons and listeners are
        // attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        alertDialog = builder.create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        // An empty or null positive text becomes the okay label, so the positive button is always
        // present.
        if (TextUtils.isEmpty(positiveButtonText)) {
            positiveButtonText = getString(R.string.okay);
        }

        if (TextUtils.isEmpty(negativeButtonText)) {
            negativeButtonText = "";
        }

        // The wrapper calls the positive listener only when one was given.
        alertDialog.setButton(Dialog.BUTTON_POSITIVE, positiveButtonText,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (positiveListener != null) {
                            dialog.dismiss();
                            positiveListener.onClick(dialog, which);
                        }
                    }
                });

        // The negative button exists only when its text is non-empty.
        if (!TextUtils.isEmpty(negativeButtonText)) {
            alertDialog.setButton(Dialog.BUTTON_NEGATIVE, negativeButtonText,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (negativeListener != null) {
                                dialog.dismiss();
                                negativeListener.onClick(dialog, which);
                            }
                        }
                    });
        }

        // A cancel, possible only when cancellable is true, is routed to the negative listener
        // with BUTTON_POSITIVE as the which value.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (negativeListener != null) {
                    negativeListener.onClick(dialog, Dialog.BUTTON_POSITIVE);
                }
            }
        });

        alertDialog.setCancelable(cancellable);
        // Stored under key 0, replacing any earlier alert; the dismiss listener below then empties
        // the map.
        dialogs.put(DEFAULT_DIALOG_KEY, alertDialog);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogs.clear();
            }
        });

        // show can throw when the activity window is no longer usable; the failure is logged and
        // not rethrown.
        try {
            alertDialog.show();
        } catch (Exception e) {
            Logger.logInfo("Unable to display dialog " + e.getMessage());
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that view inflation in this activity passes
        // through its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void finish() {
        Logger.logDebug("finish()");
        super.finish();
    }

    /**
     * @return true if errorCode is related session expired
     */
    public boolean isSessionExpired(int errorCode) {
        // Only code 10003 counts as an expired session; subclasses can override this check.
        return errorCode == 10003;
    }

    public void dismissDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    public String getRouterId() {
        // Falls back to the first router known to RouterManager when no router id arrived with the
        // intent.
        return routerId == null ? RouterManager.getInstance().routers.get(0).getRouterId() : routerId;
    }

    /**
     * contains some common lifecycle methods of activity.
     * initiates progress dialog
     * initiates status receiver which listens status of shp
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.logDebug("onCreate(Bundle savedInstanceState)");

        super.onCreate(savedInstanceState);

        // routerId is read before the receiver is registered, so StatusReceiver can compare
        // broadcasts against it from the start.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("routerId")){
            routerId = bundle.getString("routerId");
        }

        // Until this line runs, progressBar is null and the spinner methods return early.
        progressBar = new LoadingDialog(this);
        // The spinner cannot be dismissed by the user. Only hideProgressBar closes it.
        progressBar.setCancelable(false);

        // Handed to the application so it knows which activity is in front.
        context = this;

        ((SHGApplication) getApplication()).setActiveContext(context);

        statusReceiver = new StatusReceiver();
        // Listens to local broadcasts only; onDestroy unregisters this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter(
                "com.zenrivio.shp.SHP_STATUS_CHANGED"));

    }

    /**
     * when activity is destoyed, destroyed flag is set to true, statusReceiver is unregistered.
     */
    @Override
    public void onDestroy() {
        Logger.logDebug("onDestroy()");

        super.onDestroy();

        // Once set, this makes showProgressBar and hideProgressBar do nothing.
        destroyed = true;

        // The receiver is null only if onCreate never reached its registration.
        if (statusReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        }
    }

    @Override
    public void onRestart() {
        // Returning to the foreground makes this activity the application's active context again.
        context = this;
        ((SHGApplication) getApplication()).setActiveContext(context);
        super.onRestart();
    }

    @Override
    public void onResume() {
        // Repeated on every resume, so the active context follows whichever activity is visible.
        context = this;
        ((SHGApplication) getApplication()).setActiveContext(context);

        super.onResume();
    }

    public boolean isActivityDestroyed() {
        return destroyed;
    }

    public void hideProgressBar() {
        Logger.logDebug("hideProgressBar()");

        // Skipped before onCreate and after onDestroy.
        if (progressBar == null || isActivityDestroyed()){
            return;
        }

        //check whether it is called from ui thread. If not run on ui thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {

            progressBar.dismiss();
        } else {
            // From a background thread, the dismiss is posted to the main thread, because dialogs
            // must be handled there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.dismiss();
                }
            });
        }
    }

    public void showProgressBar() {
        Logger.logDebug("showProgressBar()");

        if (progressBar == null || isActivityDestroyed()){
            return;
        }

        try {
            //check whether it is called from ui thread. If not run on ui thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Compact mode is applied again before every show.
                progressBar.setCompact(true);
                progressBar.show();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setCompact(true);
                        progressBar.show();
                    }
                });
            }

        } catch (Exception e) {
            // The try only covers synchronous work; an exception inside a runnable posted to the
            // main thread happens later, outside this block.
            Logger.logWarning("exception is showing progressbar");
        }

    }

    /**
     * if session expired, then this dialog is shown
     */
    public final void showSessionExpiredDialog() {

        // One login button, no negative button and not cancellable. It runs the same reset
        // sequence as the 40409 branch and then opens the splash screen.
        showDialog(null, getString(R.string.session_expired_msg), getString(R.string.login), null, false, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                    SdkManager.reset();
                    ((SHGApplication) getApplication()).setLoggedIn(false);
                    Preferences.getInstance(BaseActivity.this).clear();
                    AppPrefs.setAppVersion(BaseActivity.this, "0");
                    AppPrefs.clearAll(context);

                openSplashScreen();

            }
        }, null);

    }

    /**
     * receiver which gets the status of shp
     */
    public class StatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts whose routerId differs from this activity's router are ignored.
            String statusMessage = intent.getStringExtra("SHP_STATUS");
            String routerIdForSHPStatus = intent.getStringExtra("routerId");
            Logger.logDebug("routerId = " + routerId);
            Logger.logDebug("routerIdForSHPStatus = " +	routerIdForSHPStatus);

            if (!routerIdForSHPStatus.equals(BaseActivity.this.routerId)){
                return;
            }

            // OFF opens the turn-on screen in a cleared task. OFF_CHANGE_FAILED shows an error and
            // stays on this screen. ON finishes this activity and launches the landing screen.
            // ON_CHANGE_FAILED shows an error that finishes on close. Any other status is ignored.
            if ("SHP_STATUS_CHANGED_OFF".equals(statusMessage)) {

                Intent appIntent = new Intent(BaseActivity.this,TurnOnSHPServicesActivity.class);
                appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                appIntent.putExtra("routerId", routerId);
                startActivity(appIntent);
            } else {

                if ("SHP_STATUS_OFF_CHANGE_FAILED".equals(statusMessage)) {
                    showErrorDialog(null, null, getString(R.string.shp_turn_off_failed_message),
                            false, false);
                } else if ("SHP_STATUS_CHANGED_ON".equals(statusMessage)) {
                    finish();
                    ((SHGApplication) getApplication()).launchLanding(BaseActivity.this);
                    return;
                } else if ("SHP_STATUS_ON_CHANGE_FAILED".equals(statusMessage)) {
                    showErrorDialog(null, null, getString(R.string.shp_turn_on_failed_message),
                            true, false);
                } else {
                    return;
                }
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        Logger.logDebug("setContentView(int layoutResID)");
        super.setContentView(layoutResID);
        // A view with id toolbar is optional; when present it gets the white back icon and becomes
        // the action bar, and layouts without it are left as they are.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.icn_back_white);
            setSupportActionBar(toolbar);
        }
    }
    
    public void openSplashScreen() {
        // Posted to the main thread so network callbacks can call it. NEW_TASK with CLEAR_TASK
        // removes the whole back stack, this activity included, and the splash screen receives a
        // boolean alert extra set to true.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Intent splashIntent = new Intent(BaseActivity.this, SplashActivity.class);
                splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                splashIntent.putExtra("show_dlink_alert", true);
                startActivity(splashIntent);
            }
        });
    }

    public void logout() {
        // The spinner stays visible until logOut succeeds, or until showErrorDialog hides it when
        // logOut fails.
        showProgressBar();

        RouterManager routerManager = RouterManager.getInstance();
        Router router = routerManager.findRouter(routerId);
        final ScanConfig scanConfig = router != null ? router.getVulnerabilityScan() : null;
        // An enabled vulnerability scan is marked STOPPED locally, and that state is broadcast
        // before the session ends.
        if (scanConfig != null && scanConfig.isEnabled()) {
            scanConfig.setState("STOPPED");
            /* broadcast the stopped scan state */
            Intent intent = new Intent("com.zenrivio.shp.SCAN_STATUS");
            intent.putExtra("scan_state", "STOPPED");
            LocalBroadcastManager.getInstance(SdkManager.getContext()).
                    sendBroadcast(intent);
        }
        // Read before logOut, because AppPrefs.clearAll in onSuccess erases it; it is written back
        // right afterwards so the caller id survives logout.
        final String callerId = AppPrefs.getCallerId(this);
        Logger.logInfo("avrcs storedcallerID"+callerId );
        AuthManager.getInstance().logOut(new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {

                ((SHGApplication) getApplication()).setLoggedIn(false);
                Preferences.getInstance(BaseActivity.this).clear();
                AppPrefs.setAppVersion(BaseActivity.this, "0");

                hideProgressBar();
                AppPrefs.clearAll(context);
                AppPrefs.setCallerId(BaseActivity.this, callerId);
                openSplashScreen();
            }

            @Override
            public void onError(ShpException e) {
                // Goes through showErrorDialog, which maps the error code; finishOnClose false
                // keeps the user on this screen.
                showErrorDialog(e, null, getString(R.string.msg_fail),
                        false, false);
            }
        });


    }
}
