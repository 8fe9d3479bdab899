/*
 * Runs an animated onboarding sequence that moves from the phone, to the home router, to the
 * cloud, doing the matching network call at each stage. showWelcome starts it. When the network is
 * up, the device image's listener (state 2) calls detectGateway. That step asks RouterProbe for a
 * router id, then goes through onRouterFound and showRouterLine to showRouterConnected and on to
 * connectingToCloud. After 2 s, connectingToCloud either registers the device with SdkManager
 * (login mode) or adds the router through RouterManager (new-config mode). Success ends in
 * onCloudConnected and showConnectSuccess. Failures end in showResult with a message, a retry
 * button and a troubleshoot link. The shared connecting flag keeps the dotted-line loop going and
 * is cleared whenever a stage finishes.
 */
package app.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dlink.mcafee.defend.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.activities.EmailVerificationActivity;
import com.intel.shg.activities.RouterRenameActivity;
import com.intel.shg.activities.SupportFAQActivity;

import app.analytics.Analytics;
import app.ui.base.BaseActivity;
import app.error.ShpException;
import app.core2.SdkManager;
import app.notification.RouterManager;
import app.notification.RouterApiBase;
import app.device.util.AppPrefs;
import app.device.util.DeviceUtils2;
import app.device.util.Logger;
import app.device.util.AppState;
import app.device.util.RouterProbe;

import java.util.HashMap;
import java.util.Map;

/**
 * The public view fields are filled by bindViews from rootView, and every step assumes they are
 * non-null. Both constructors call bindViews before any step can run.
 */
public class RouterAssociationView {

    public final View rootView;
    public ImageView deviceImage;
    public ImageView routerImage;
    public View  signalSearchView;
    public ImageView cloudImage;
    public View solidLineToRouter;
    public View solidLineToCloud;
    public View routerDotView;
    public View cloudDotView;

    public View hideRouterDotLineView;
    public View hideCloudDotLineView;

    public View routerDotLine;
    public View cloudDotLine;

    public Button getStartedButton;
    public TextView topLabel;
    public TextView bottomLabel;

    public View troubleshootLayout;
    public TextView troubleshootText;

    /**
     * The mode chooses the cloud step in connectingToCloud (checkOauthToken or associateRouter)
     * and what the button does in showConnectSuccess (registerRouter or openRouterRename).
     */
    private final int MODE_LOGIN = 1;
    private final int MODE_NEW_CONFIG = 2;


    public int mode;

    /**
     * Set by detectGateway from RouterProbe. Neither constructor assigns it, so it is null until a
     * router is found; the cloud step only runs after that.
     */
    public String routerId;

    /**
     * Only the login constructor fills this, from its routerId argument. registerRouter saves it
     * as the logged-in and last user.
     */
    public String routerName;

    /**
     * Flipped on each 600 ms tick of showDotLine while connecting is true, so the dotted line
     * alternates between growing and hidden.
     */
    public boolean lineAnimated = false;
    /**
     * While true, the showDotLine loop keeps rescheduling itself. onRouterFound, onCloudConnected
     * and showResult clear it to stop the loop.
     */
    public boolean connecting = false;

    public Activity activity;
    public final Context context;

    /**
     * pulseSignalView returns at once while this is true.
     */
    public boolean animationRunning;

    /**
     * creates a scale animation
     */
    public final Animation createScaleAnimation(float from){
        // Grows the view from the given fraction to full size around its centre over 800 ms; for
        // example, 0.4 starts at 40% width and height.
        ScaleAnimation animation = new ScaleAnimation(from, 1.0F, from, 1.0F, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animation.setDuration(800);
        animation.setInterpolator(InterpolatorFactory.getInterpolator(3));
        return animation;
    }

    /**
     * creates a translate animation
     */
    public final Animation createTranslateAnimation(float from, float to){
        // Moves only vertically, in multiples of the view's own height; for example, 2.0 to 0
        // slides the view up into place from two heights below.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to);
        animation.setDuration(800);
        animation.setInterpolator(InterpolatorFactory.getInterpolator(3));
        return animation;
    }

    /**
     * associates cloud to router
     */
    public final void associateRouter() {
        RouterManager routerManager = RouterManager.getInstance();
        // The default name ends with the number of known routers plus one; with two routers
        // already listed, the suffix is 3.
        String routerRealName = context.getString(R.string.router) + " " + (routerManager.routers.size() + 1); //default name for router
        // Success goes on to the connected-cloud animation, and any error is mapped to a message
        // by handleApiError.
        routerManager.addNewRouter(routerId, routerRealName, new RouterApiBase.Callback() {
            @Override
            public void onSuccess() {
                onCloudConnected();
            }

            @Override
            public void onError(ShpException error) {
                handleApiError(error);
            }
        });
    }

    /**
     * The first argument is collapsed to height 0 and, when fadeIn is true, grown back to the
     * container's height over 600 ms. The second argument goes through setVisibility with fadeIn
     * as its hide flag. Callers pass the dot view first and the dot line second.
     */
    public final void showDotLine(final View dotLine, final View dotView, final boolean fadeIn) {
        View parentView = rootView.findViewById(R.id.cloudDotViewContainer);
        int maxHeight = parentView.getHeight();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dotLine.getLayoutParams();
        params.height = 0;
        dotLine.setLayoutParams(params);
        Animation a = new HeightAnimation(dotLine, 0, maxHeight);
        a.setDuration(600);

        long delay = 600; // ms
        // Each call posts one follow-up after 600 ms. It keeps running only while connecting is
        // true, and passes the flipped lineAnimated, so the visuals alternate until a stage clears
        // the flag.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if(connecting) {
                    lineAnimated = !lineAnimated;
                    showDotLine(dotLine, dotView, lineAnimated);
                }
            }
        }, delay);

        if(fadeIn) {
            dotLine.startAnimation(a);
        }
        else {
            dotLine.setVisibility(View.INVISIBLE);
        }

        // Because setVisibility's parameter means hide, fadeIn true hides dotView, while fadeIn
        // false shows it and shrinks it from full height to 0.
        setVisibility(dotView, fadeIn);
    }

    /**
     * displays the result on cloud
     */
    public void showResult(final View parentLine, final String result) {
        // Swaps the bottom label and stops the dot loop right away. The failure line, buttons and
        // troubleshoot link appear 900 ms later, so the last loop tick can pass first.
        fadeText(bottomLabel, result);

        connecting = false;
        long delay = 900; // ms
        new Handler().postDelayed(new Runnable() {
            public void run() {
                parentLine.setVisibility(View.VISIBLE);
                // The line is forced to the full height of the dot container, so it is drawn
                // complete rather than animated.
                int stubHeight = rootView.findViewById(R.id.cloudDotViewContainer).getHeight();

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)parentLine.getLayoutParams();
                params.height = stubHeight;
                parentLine.setLayoutParams(params);

                // The match is on the displayed text, so only the user-already-exists message
                // turns the button into a login link to email verification. Every other message
                // keeps the listener set earlier, which restarts the flow when clicked.
                if(result.equals(context.getString(R.string.user_already_exists))){
                    getStartedButton.setVisibility(View.VISIBLE);
                    getStartedButton.startAnimation(createTranslateAnimation(2.0f, 0f));
                    getStartedButton.setText(context.getString(R.string.login));
                    getStartedButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openEmailVerificationScreen();
                        }
                    });
                }
                showGetStarted();
                showTroubleshoot();
            }
        }, delay);
    }

    /**
     * A true hide only makes the view invisible. A false hide shows the view at the container's
     * height and animates it down to 0.
     */
    public final void setVisibility(View view, boolean hide) {
        if(hide) {
            view.setVisibility(View.INVISIBLE);
        }
        else {
            view.setVisibility(View.VISIBLE);

            View parentView = rootView.findViewById(R.id.cloudDotViewContainer);
            int maxHeight = parentView.getHeight();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
            params.height = maxHeight;
            view.setLayoutParams(params);
            view.startAnimation(new HeightAnimation(view, maxHeight, 0));
        }
    }

    /**
     * fades in a text into view
     */
    public final void fadeText(final TextView textView, final String text) {
        // Fades out over 400 ms and then, through one reversed repeat, back in, for 800 ms in all.
        // The text is replaced only when the listener reports state 1.
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(400);
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setAnimationListener(new AnimationStateListener(){
            @Override
            public void onStateChanged(int state, Object object) {
                if(state == 1){
                    textView.setText(text);
                }
            }
        });
        textView.startAnimation(animation);
    }

    /**
     * Error codes map to messages: 40010 gives already associated, 10011 already associated with
     * this account, 40011 user already exists, 40066 special-character error. Any other code, such
     * as the 10002 from checkOauthToken, keeps the generic association-failed text.
     */
    public final void handleApiError(ShpException error){
        int msgId = R.string.router_association_failed ;
        if(error.errorCode == 40010) {
            msgId = R.string.router_already_associated;
        }
        if(error.errorCode == 10011) {
            msgId = R.string.router_already_associated_with_current_shp_account;
        }else if(error.errorCode == 40011){
            msgId = R.string.user_already_exists;
        }else if(error.errorCode == 40066){
            msgId = R.string.email_special_charecter_error;
        }
        showRegistrationFailed(context.getString(msgId));
    }

    /**
     * finalCallParams carries router id, oauth token, iv and culture; derivedParams carries
     * country and locale. Only whether the token and iv are non-null is written to the log.
     */
    public final void registerDevice(String country){
        Map<String, String> finalCallParams = new HashMap<String, String>();
        Map<String, String> derivedParams = new HashMap<String, String>();
        String oauthToken = app.device.util.AppPrefs.getOauth(context);
        String iv = app.device.util.AppPrefs.getRouterIv(context);
        Log.d("avrcs-getcall-oauth",""+(oauthToken != null));
        Log.d("avrcs-getcall-iv",""+(iv != null));
        finalCallParams.put("router_id", routerId);
        finalCallParams.put("oauth", app.device.util.AppPrefs.getOauth(context));


        finalCallParams.put("iv", app.device.util.AppPrefs.getRouterIv(context));


        finalCallParams.put("culture", DeviceUtils2.getHomeLocale());
        System.out.println("avrcs Init Params = "+finalCallParams.keySet()+" "+derivedParams);


        derivedParams.put("country", country);
        derivedParams.put("locale", DeviceUtils2.getHomeLocale());



        // On success the view animates to connected, then marks the router login, stores the
        // current MAC against routerId, saves the active router's user id as the last user, turns
        // on notifications and tracks the sign-up. A failure goes to handleApiError.
        SdkManager.initialize(context.getApplicationContext(), "1408", derivedParams,
                finalCallParams, new SdkManager.InitCallback() {

                    @Override
                    public void onSuccess() {
                        onCloudConnected();
                        app.device.util.AppPrefs.setRouterLogin(context, true);
                        app.device.util.AppPrefs.saveStoredMac(context, app.device.util.AppPrefs.getMac(context), routerId);

                        String email =  RouterManager.getInstance().getActiveRouter().getUserId();
                        Logger.logInfo("RouterAssociationView-getAdminName"+email);
                        app.device.util.AppPrefs.setLastUser(context, email);


                        registerNotification();
                        Analytics.trackEvent(context, "sign_up", "Onboarding", "Onboarding", "Sign up", new String[]{"Success"}, "Sign up", "Signup", routerId);

                    }

                    @Override
                    public void onFailure(ShpException ex) {

                        handleApiError(ex);

                    }
                });

    }

    /**
     * Uses the stored country if there is one. Otherwise it fetches the country, registers with it
     * and stores it, so later runs skip the fetch. A fetch error becomes code 10002, which
     * handleApiError shows as the generic failure.
     */
    public final void checkOauthToken() {

        final String countryCode = AppPrefs.getCountry(context);
        if(countryCode == null) {
            RouterProbe.fetchCountry(context, new RouterProbe.CountryCallback() {
                @Override
                public void onCountry(String country) {
                    registerDevice(country);
                    AppPrefs.setCountry(context, country);
                }

                @Override
                public void onError() {
                    ShpException ex = new ShpException(10002);
                    handleApiError(ex);
                }
            });
        }
        else {
            registerDevice(countryCode);
        }

    }

    /**
     * Puts every stage view back to its starting state before a restart. The troubleshoot block
     * uses GONE rather than INVISIBLE, so it also gives up its layout space.
     */
    public final void hideViews(){
        deviceImage.setVisibility(View.INVISIBLE);
        routerImage.setVisibility(View.INVISIBLE);
        cloudImage.setVisibility(View.INVISIBLE);

        solidLineToCloud.setVisibility(View.INVISIBLE);
        solidLineToRouter.setVisibility(View.INVISIBLE);

        routerDotView.setVisibility(View.INVISIBLE);
        cloudDotView.setVisibility(View.INVISIBLE);
        hideRouterDotLineView.setVisibility(View.INVISIBLE);
        routerDotLine.setVisibility(View.INVISIBLE);
        cloudDotLine.setVisibility(View.INVISIBLE);
        hideCloudDotLineView.setVisibility(View.INVISIBLE);

        topLabel.setText("");
        bottomLabel.setText("");
        troubleshootLayout.setVisibility(View.GONE);
        getStartedButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Login mode. ctx must be an Activity, or the cast throws. The routerId argument is stored
     * only as routerName, and the password is not stored.
     */
    public RouterAssociationView(Context ctx, View rootView, String routerId, String password) {
        this.context = ctx;
        this.rootView = rootView;
        activity = (Activity) ctx;
        this.routerName = routerId;
        mode = MODE_LOGIN;
        bindViews();
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * New-config mode. routerName stays null here.
     */
    public RouterAssociationView(Context ctx, View rootView) {
        this.context = ctx;
        this.rootView = rootView;
        activity = (Activity) ctx;
        mode = MODE_NEW_CONFIG;
        bindViews();
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Draws the solid line to the router, then moves to the connected-router stage when the line
     * animation's listener reports state 0.
     */
    public final void showRouterLine() {
        solidLineToRouter.setVisibility(View.VISIBLE);
        Animation a = createVerticalScale();
        a.setAnimationListener(new AnimationStateListener() {
            @Override
            public void onStateChanged(int state, Object object) {
                if(state == 0) {
                    showRouterConnected();
                }
            }
        });
        solidLineToRouter.startAnimation(a);
    }

    /**
     * Scales height from 0 to full over 600 ms with the pivot at the parent's top, so the line
     * appears to grow downward.
     */
    public final Animation createVerticalScale() {
        ScaleAnimation a = new ScaleAnimation(1.0f, 1.0f, 0.0f,
                1.0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        a.setDuration(600);
        a.setInterpolator(InterpolatorFactory.getInterpolator(0));
        return a;
    }

    /**
     * Besides binding, this sets the troubleshoot link to open the FAQ with category 4. It also
     * makes the button restart the whole flow, via hideViews then showWelcome, until showResult or
     * showConnectSuccess replaces that listener. routerId is still null when the screen is
     * tracked.
     */
    public final void bindViews() {
        deviceImage = (ImageView) rootView.findViewById(R.id.ivDevice);
        routerImage = (ImageView) rootView.findViewById(R.id.ivRouter);
        cloudImage = (ImageView) rootView.findViewById(R.id.ivCloud);
        solidLineToCloud = rootView.findViewById(R.id.solidLineToCloud);
        solidLineToRouter = rootView.findViewById(R.id.solidLineToRouter);
        routerDotView = rootView.findViewById(R.id.routerDotView);
        cloudDotView = rootView.findViewById(R.id.cloudDotView);
        hideRouterDotLineView = rootView.findViewById(R.id.clearRouterDotLineView);
        routerDotLine = rootView.findViewById(R.id.routerDotLine);
        hideCloudDotLineView = rootView.findViewById(R.id.clearCloudDotLineView);
        cloudDotLine = rootView.findViewById(R.id.cloudDotLine);
        signalSearchView = rootView.findViewById(R.id.signalSearchView);
        getStartedButton = (Button) rootView.findViewById(R.id.btnGetStarted);
        topLabel = (TextView) rootView.findViewById(R.id.tvTopLabel);
        bottomLabel = (TextView) rootView.findViewById(R.id.tvBottomLabel);
        troubleshootLayout = rootView.findViewById(R.id.troubleshootRl);
        troubleshootText = (TextView) rootView.findViewById(R.id.troubleshotTv);
        troubleshootText.setText(context.getString(R.string.troubleshoot));
        troubleshootText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, SupportFAQActivity.class);
                i.putExtra("category", 4);
                i.putExtra("title", context.getString(R.string.troubleshooting));
                context.startActivity(i);
            }
        });
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideViews();
                showWelcome();
            }
        });

        Analytics.trackScreen("Router association", null, null, null, routerId);
    }

    /**
     * Needs the activity's application to be an SHGApplication and the activity to be a
     * BaseActivity, or the casts throw.
     */
    public void registerRouter() {
        SHGApplication app = (SHGApplication)activity.getApplication();
        app.saveLoggedInUser(routerName);
        app.setLoggedIn(true);
        app.showSelectedRouter((BaseActivity)activity);
        AppPrefs.setLastUser(context, routerName);
    }

    public final void connectingToCloud() {
        // Starts the cloud stage: a sliding header, a new bottom text, the pulsing cloud icon and
        // the dotted-line loop, with connecting set to true.
        topLabel.setText(context.getString(R.string.connecting_devc_to_router));
        topLabel.startAnimation(createTranslateAnimation(-1.0f, 0f));
        fadeText(bottomLabel, context.getString(R.string.connecting_device_with_router));
        cloudDotView.setVisibility(View.VISIBLE);
        hideCloudDotLineView.setVisibility(View.INVISIBLE);
        connecting = true;
        cloudImage.setImageResource(R.drawable.connecting_to_cloud);
        cloudImage.setVisibility(View.VISIBLE);
        cloudImage.startAnimation(createScaleAnimation(.4f));
        showDotLine(cloudDotView, cloudDotLine, lineAnimated);
        long delay = 2000; // ms
        // The 2 s delay leaves the connecting animation on screen before the network call, which
        // depends on the mode.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if(mode == MODE_LOGIN) {
                    checkOauthToken();
                }
                else if(mode == MODE_NEW_CONFIG) {
                    associateRouter();
                }
            }
        }, delay);
    }

    /**
     * Called on success from both associateRouter and registerDevice. It stops the dot loop, hides
     * the dotted parts, grows the solid cloud line and, after 1 s, shows the final success stage.
     */
    public void onCloudConnected() {
        cloudImage.setImageResource(R.drawable.connected_to_cloud);
        cloudImage.startAnimation(createScaleAnimation(.4f));
        fadeText(topLabel, context.getString(R.string.connect_locating_device_header));
        fadeText(bottomLabel, context.getString(R.string.connect_locating_device));
        connecting = false;
        cloudDotView.setVisibility(View.INVISIBLE);
        hideCloudDotLineView.setVisibility(View.INVISIBLE);
        cloudDotLine.setVisibility(View.INVISIBLE);
        solidLineToCloud.setVisibility(View.VISIBLE);
        solidLineToCloud.startAnimation(createVerticalScale());
        long delay = 1000; //ms
        new Handler().postDelayed(new Runnable() {
            public void run() {
                showConnectSuccess();
            }
        }, delay);
    }

    public final void showGetStarted() {
        getStartedButton.setVisibility(View.VISIBLE);
        getStartedButton.startAnimation(createTranslateAnimation(2.0f, 0f));
    }

    /**
     * Starts the router stage and, after 2 s, asks RouterProbe for the router id. routerId is
     * stored before the hop to the UI thread, and both outcomes go through runOnUiThread before
     * they touch views.
     */
    public final void detectGateway() {
        topLabel.setText(context.getString(R.string.detecting_gateway));
        topLabel.startAnimation(createTranslateAnimation(-1.0f, 0f));
        routerDotView.setVisibility(View.VISIBLE);
        hideRouterDotLineView.setVisibility(View.INVISIBLE);
        connecting = true;
        routerImage.setImageResource(R.drawable.connecting_to_router);
        routerImage.setVisibility(View.VISIBLE);
        routerImage.startAnimation(createScaleAnimation(.4f));
        showDotLine(routerDotView, routerDotLine, lineAnimated);
        long delay = 2000; // ms
        new Handler().postDelayed(new Runnable() {
            public void run() {
                RouterProbe.fetchRouterId(context, new RouterProbe.RouterIdCallback() {
                    @Override
                    public void onRouterId(String routerId) {
                        RouterAssociationView.this.routerId = routerId;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onRouterFound();
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showNoRouter(context.getString(R.string.no_home_router));
                            }
                        });
                    }
                });
            }
        }, delay);
    }

    public void onRouterFound() {
        connecting = false;
        showRouterLine();
    }

    /**
     * The listener is attached after the animation starts. State 0 makes the router image visible,
     * and state 2 moves on to the cloud stage.
     */
    public final void showRouterConnected(){
        Animation a = createScaleAnimation(.4f);
        routerImage.setImageResource(R.drawable.connected_to_router);
        routerImage.startAnimation(a);
        a.setAnimationListener(new AnimationStateListener() {
            @Override
            public void onStateChanged(int state, Object object) {
                if(state == 0){
                    routerImage.setVisibility(View.VISIBLE);
                }
                else if(state == 2){
                   connectingToCloud();
                }
            }
        });
    }

    public final void showConnectSuccess() {
        // make the signalSearchView bigger to the router image
        int margin = (int)(context.getResources().getDisplayMetrics().density * 60);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)signalSearchView.getLayoutParams();
        params.width = routerImage.getWidth() + margin;
        params.height = routerImage.getHeight() + margin;
        signalSearchView.setLayoutParams(params);
        signalSearchView.setVisibility(View.VISIBLE);
        pulseSignalView();
        long delay = 3000; // ms
        new Handler().postDelayed(new Runnable() {
            public void run() {
                fadeText(topLabel, context.getString(R.string.connect_successful));
                fadeText(bottomLabel, context.getString(R.string.connect_locate_signal_search));
                // The button reads next in new-config mode and get started in login mode. It
                // slides in 3 s after the pulse begins.
                getStartedButton.setText(mode == MODE_NEW_CONFIG ? R.string.str_next : R.string.get_started);
                showGetStarted();
            }
        }, delay);

        // Replaces the restart listener from bindViews, so from here a click finishes the flow for
        // the current mode.
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mode == MODE_LOGIN){
                    registerRouter();
                }
                else if(mode == MODE_NEW_CONFIG){
                    openRouterRename();
                }
            }
        });
    }

    /**
     * Plays one pulse that fades over 1200 ms while growing from 30%. When the listener reports
     * state 2 it starts the next pulse, so the pulse repeats for as long as that state keeps
     * arriving.
     */
    public final void pulseSignalView() {
        if(animationRunning) {
            // already running, do not start.
            return;
        }
        AnimationSet animation = new AnimationSet(true);

        Animation scaleAnimation = createScaleAnimation(0.3f);
        scaleAnimation.setInterpolator(InterpolatorFactory.getInterpolator(3));

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(1200);

        animation.addAnimation(alphaAnimation);
        animation.addAnimation(scaleAnimation);

        signalSearchView.startAnimation(animation);
        animation.setAnimationListener(new AnimationStateListener(){
            @Override
            public void onStateChanged(int state, Object object) {
                if(state == 2){
                    pulseSignalView();
                }
            }
        });
    }

    /**
     * The current activity is finished after the launch, so back does not return to this screen.
     */
    public final void openRouterRename() {
        Intent intent = new Intent(context, RouterRenameActivity.class);
        intent.putExtra("routerId", routerId);
        context.startActivity(intent);
        activity.finish();
    }

    public final void openEmailVerificationScreen() {
        activity.startActivity(new Intent(context, EmailVerificationActivity.class));
        activity.finish();
    }

    public final void showTroubleshoot() {
        troubleshootLayout.setVisibility(View.VISIBLE);
        troubleshootLayout.startAnimation(createTranslateAnimation(3.0f, 0f));
    }

    /**
     * Animates a view's layout height between two values. Being an inner class, it keeps a
     * reference to the enclosing view controller.
     */
    public class HeightAnimation extends Animation {
        public final float startHeight;
        public final float endHeight;
        public final View targetView;

        public HeightAnimation(View targetView, float startHeight, float endHeight) {
            this.endHeight = endHeight;
            this.startHeight = startHeight;
            this.targetView = targetView;
            setInterpolator(InterpolatorFactory.getInterpolator(7));
            setDuration(600);
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear in the interpolated time; from 0 to 300, a time of 0.5 gives 150. The value
            // is cast to int before it is applied.
            float newHeight = (endHeight - startHeight) * interpolatedTime + startHeight;
            targetView.getLayoutParams().height = (int)newHeight;
            targetView.requestLayout();
        }
    }

    /**
     * The router stage fails on the dotted router line. showRegistrationFailed does the same on
     * the cloud line.
     */
    public void showNoRouter(String message) {
        routerImage.setImageResource(R.drawable.no_home_router);
        showResult(routerDotLine, message);
    }

    public void showRegistrationFailed(String message) {
        cloudImage.setImageResource(R.drawable.router_registeration_failed);
        showResult(cloudDotLine, message);
	}

    public void showWelcome() {
        // The welcome header is formatted with the app name. The device image then grows in, and
        // what follows depends on network connectivity.
        topLabel.setText(String.format(context.getString(R.string.connect_welcome), context.getString(R.string.app_name_other)));
        topLabel.startAnimation(createTranslateAnimation(-1.0f, 0f));
        deviceImage.setVisibility(View.VISIBLE);
        Animation animation = createScaleAnimation(.4f);
        if(AppState.isNetworkConnected(context)){
            deviceImage.setImageResource(R.drawable.icn_device);
            // With a network, the listener's state 2 moves on to router detection. Without one,
            // the flow stops at a no-internet image, and the button's restart listener lets the
            // user try again.
            animation.setAnimationListener(new AnimationStateListener() {
                @Override
                public void onStateChanged(int state, Object object) {
                    if(state == 2) {
                        detectGateway();
                    }
                }
            });
        }else{
            deviceImage.setImageResource(R.drawable.no_internet_on_mobile);
            showGetStarted();
            fadeText(bottomLabel, context.getString(R.string.connect_to_home));
        }
        deviceImage.startAnimation(animation);
    }

    /**
     * Fetches the locale first, then turns on notifications for the router found by routerId,
     * using the stored router name. On success it sends a local broadcast; failures at either step
     * are only logged.
     */
    public final void registerNotification(){
        SdkManager.fetchLocale(new SdkManager.LocaleCallback() {
            @Override
            public void onSuccess(final String locale) {

                RouterManager manager = RouterManager.getInstance();
                manager.findRouter(routerId).enableNotifications(AppPrefs.getRouterName(context), new RouterApiBase.Callback() {
                    @Override
                    public void onSuccess() {

                                Intent i = new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_CHANGED");
                                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(i);

                    }

                    @Override
                    public void onError(ShpException error) {
                                Log.d("avrcs", error.errorMessage);
                    }
                });
            }

            @Override
            public void onFailure(ShpException ex) {
                Log.d("avrcs", ex.errorMessage);
            }
        });
    }

}
