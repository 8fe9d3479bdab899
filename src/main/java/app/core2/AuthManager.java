/*
 * Drives account flows against the backend: login by email and password or by a caller-built
 * parameter object, account lookup, password reset and logout. Login builds a JSON body with
 * device and push identifiers and posts it through NetworkManager. It then loads the returned
 * routers into the RouterManager singleton, stores the current router id in the inherited routerId
 * field, and waits for SdkManager.fetchRouterInfo before reporting success. Each outcome is also
 * sent as an analytics event through EventReporter, tagged with a router id and, when that router
 * is found, its account id. Results reach the caller through a Callback, mostly via the inherited
 * notifySuccess and reportError.
 */
package app.core2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import app.analytics.AuthenticatedRequest;
import app.analytics.NetworkManager;
import app.csp.CspManager;
import app.error.ShpException;
import app.notification.Router;
import app.notification.RouterApiBase;
import app.notification.RouterManager;
import app.security.EncryptedPrefs;
import app.telemetry.AppLogger;
import app.telemetry.AppPrefs;
import app.telemetry.EventReporter;
import app.telemetry.ServiceUrls;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthManager extends RouterApiBase
{
	/**
     * Singleton
     */
	public static volatile AuthManager instance;
	/**
	 * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
	 * built instance, and the second check inside the lock stops two threads that both saw null
	 * from creating two instances.
	 */
	public static AuthManager getInstance()
	{
		if (instance == null){
			synchronized (AuthManager.class){
				if (instance == null){
					instance = new AuthManager();
				}
			}
		}
		return instance;
	}

	@Override
	public void parseJson(JSONObject model)
	{
	}

	@Override
	public JSONObject toJson()
	{
		return null;
	}

	/**
	 * Sends the access token of every router known to RouterManager in one logout request; local
	 * SDK state is reset only after the server reports success.
	 */
	public void logOut(final Callback listener)
	{
		JSONObject requestData = new JSONObject();
		JSONArray tokens = new JSONArray();
		// A JSONException is only logged, so the request still goes out with whatever tokens were
		// added before it.
		try {
			int i = 0;
			for (Router router: RouterManager.getInstance().routers){
				// The index i keeps the tokens in the same order as RouterManager.routers; with no
				// routers an empty array is sent.
				tokens.put(i++, router.getAccessToken());
			}
			requestData.put("tokens", tokens);
		} catch (JSONException e) {
			AppLogger.logException(e);
		}

		sendRequest(Request.Method.POST, ServiceUrls.logoutUrl, requestData, new Callback()
		{
			@Override
			public void onSuccess()
			{

				// The account id is read before SdkManager.reset() runs, and stays null if no
				// router matches routerId.
				Router router = RouterManager.getInstance().findRouter(routerId);
				String accountName = null;
				if (router != null){
					accountName = router.getAccountId();
				}

				EventReporter.sendTrackerWithSession(SdkManager.getContext(), "log_out",
						"SDK",  "Onboarding", "Log out",
						new String[]{"Log out"},null, null, routerId, accountName, null);

				// Reset happens before the listener hears of success, so the callback runs against
				// the reset state.
				SdkManager.reset();

				notifySuccess(listener);
			}

			@Override
			public void onError(ShpException error)
			{
				reportError(listener, error);
			}
		});
	}

	/**
	 * The attempt event is sent before the request goes out, and the email-sent event only after
	 * the server reports success.
	 */
	public void forgetPassword(final String email, final String culture, final Callback listener)
	{
		EventReporter.sendEvent(SdkManager.getContext(), "forget_password_attempt",
				"SDK", "Onboarding", "Forget password - Attempt",
				new String[]{"Forget password - Attempt"}, null, null, routerId);

		JSONObject data = new JSONObject();

		try{
			data.put("user_id", email);
			data.put("aff_id", SdkManager.getAffiliateId());
			data.put("csp_id", CspManager.getInstance().getPushToken());
			data.put("culture", culture);
		} catch (JSONException e){
			AppLogger.logException(e);
		}

		sendRequest(Request.Method.POST, ServiceUrls.forgotPasswordUrl, data, new Callback()
		{
			@Override
			public void onSuccess()
			{

				// The listener is called directly here, not through notifySuccess, and before the
				// success event is sent.
				listener.onSuccess();

				EventReporter.sendEvent( SdkManager.getContext(), "forget_password_email_send",
						"SDK", "Onboarding", "Forget password - Email send",
						new String[]{"Forget password - Email send"}, null, null, routerId);

			}

			@Override
			public void onError(ShpException error)
			{
				listener.onError(error);
			}
		});

	}

	public void logIn(String user, String password, String culture, final Callback listener)
	{
		submitCredentials(user, password, null, culture, listener, false);
	}


	/**
	 * isSignUp only picks the event name ("sign_up" or "log_in"). Success is reported only after
	 * fetchRouterInfo also succeeds.
	 */
	public final void submitCredentials(final String email,
								   String password,
								   final String routerId,
								   final String culture,
								   final Callback listener,
								   final boolean isSignUp)
	{
		JSONObject requestData = new JSONObject();
		// Any JSONException stops filling the body at that point and is ignored, so the request is
		// still sent with the fields put so far.
		try
		{
			requestData.put("aff_id", SdkManager.getAffiliateId());
			requestData.put("email", email);
			requestData.put("password", password);
			requestData.put("mobile_id", Settings.Secure.getString(SdkManager.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
			requestData.put("culture", culture);
			// With a null routerId, as passed by logIn, JSONObject.put removes the key, so
			// router_id is left out of the body.
			requestData.put("router_id", routerId);
			requestData.put("csp_id", CspManager.getInstance().getPushToken());
			requestData.put("system_version", "3.4");

			// Stored routing parameters are sent as a nested object; if the stored string is not
			// valid JSON the exception is swallowed and only routing_params is missing, since
			// every other field is already set.
			String routingParams = EncryptedPrefs.getInstance().getStringOrDefault("sd_params", null);
			if (routingParams != null){
				JSONObject jsonRouting = new JSONObject(routingParams);
				requestData.put("routing_params", jsonRouting);
			}


		}
		catch (JSONException ignored){}

		NetworkManager.enqueueAuthenticated(new AuthenticatedRequest(Request.Method.POST, ServiceUrls.adminUrl, requestData, null,

				new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(final JSONObject response)
					{
						final RouterManager routerManager = RouterManager.getInstance();
						routerManager.loadRouters(response);
						// The inherited field takes the id of the current router chosen by
						// loadRouters; logOut, forgetPassword and checkAccount later tag their
						// events with it.
						AuthManager.this.routerId = routerManager.currentRouter.getRouterId();
						AppPrefs.setLastUser(SdkManager.getContext(), email);

						Router router = RouterManager.getInstance().findRouter(AuthManager.this.routerId);
						String accountName = null;
						if (router != null){
							accountName = router.getAccountId();
						}

						final String finalAccountName = accountName;

						// Success waits for the router info fetch, so a failure there reaches the
						// listener as an error even though the login request itself succeeded.
						SdkManager.fetchRouterInfo(routerManager, new SdkManager.InitCallback()
						{
							@Override
							public void onSuccess()
							{
								if (isSignUp){
									EventReporter.sendTrackerWithSession(SdkManager.getContext(), "sign_up",
											"SDK", "Onboarding", "Sign up",
											new String[]{"Success"},null, null,
											AuthManager.this.routerId,
											finalAccountName, null);
								}
								else {
									EventReporter.sendTrackerWithSession(SdkManager.getContext(), "log_in",
											"SDK", "Onboarding", "Log in",
											new String[]{"Success"},null, null,
											AuthManager.this.routerId,
											finalAccountName, null);

								}

								notifySuccess(listener);
							}

							@Override
							public void onFailure(ShpException error)
							{
								// Unlike the success path, which uses AuthManager.this.routerId,
								// the unqualified routerId below is the method parameter, so
								// failure events carry the id passed in, which is null when called
								// from logIn.
								reportError(listener, error);

								if (isSignUp){
									EventReporter.sendTrackerWithSession(SdkManager.getContext(), "sign_up",
											"SDK", "Onboarding", "Sign up",
											new String[]{"Failure",
													String.valueOf(error.errorCode), error.errorMessage}, null, null,
											routerId, finalAccountName, null);
								}
								else {
									EventReporter.sendTrackerWithSession(SdkManager.getContext(), "log_in",
											"SDK", "Onboarding", "Log in",
											new String[]{"Failure",
													String.valueOf(error.errorCode), error.errorMessage}, null, null,
											routerId, finalAccountName, null);

								}
							}
						});

					}
				},

				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						// Assumes the error is always an ShpException. Any other subtype of VolleyError
						// would throw here.
						ShpException shpError = (ShpException)error;

						// The account lookup uses the field, which still holds the router id from
						// any earlier login, while the event below is tagged with the routerId
						// parameter.
						Router router = RouterManager.getInstance().findRouter(AuthManager.this.routerId);
						String accountName = null;
						if (router != null){
							accountName = router.getAccountId();
						}

						if (isSignUp){
							EventReporter.sendTrackerWithSession(SdkManager.getContext(), "sign_up",
									"SDK", "Onboarding", "Sign up",
									new String[]{"Failure",
											String.valueOf(shpError.errorCode), shpError.errorMessage}, null, null,
									routerId,
									accountName,
									null);
						}
						else {
							EventReporter.sendTrackerWithSession(SdkManager.getContext(), "log_in",
									"SDK", "Onboarding", "Log in",
									new String[]{"Failure",
											String.valueOf(shpError.errorCode), shpError.errorMessage}, null, null,
									routerId,
									accountName,
									null);

						}
						// Here the listener is told after the event is sent; in the fetch-failure
						// path above the order is reversed.
						reportError(listener, shpError);
					}
				}));
	}

	/**
	 * The caller's params object is modified in place by the puts below and then sent as the
	 * request body.
	 */
	public void loginWithParams(JSONObject params, final Callback listener)
	{
		// Snapshot taken before any field is added, so the stored init_param holds only what the
		// caller passed, without mobile_id, version, csp_id, system_version or routing_params.
		final String actualParams = params.toString();

		try
		{
			params.put("mobile_id", Settings.Secure.getString(SdkManager.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));

			try
			{
				// Uses the versionName of this app's own package; if the lookup throws, the
				// version key is omitted and the remaining fields are still added.
				String version = SdkManager.getContext().getPackageManager().getPackageInfo(SdkManager.getContext().getPackageName(), 0).versionName;
				params.put("version", version);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				AppLogger.logException(e);
			}

			params.put("csp_id", CspManager.getInstance().getPushToken());
			params.put("system_version", "3.4");
			String routingParams = EncryptedPrefs.getInstance().getStringOrDefault("sd_params", null);
			if (routingParams != null){
				JSONObject jsonRouting = new JSONObject(routingParams);
				params.put("routing_params", jsonRouting);
			}

		}
		catch (JSONException ignored){}


		NetworkManager.enqueueAuthenticated(new AuthenticatedRequest(Request.Method.POST, ServiceUrls.adminUrl, params, null,

				new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(final JSONObject response)
					{
						// Keep the original (encrypted) login parameters
						SharedPreferences sp  = SdkManager.getContext().getSharedPreferences(AuthManager.class.getSimpleName(),
								Context.MODE_PRIVATE);
						// Saved only after a successful response, under the key init_param in
						// preferences named after this class; apply() writes to disk
						// asynchronously.
						sp.edit().putString("init_param", EncryptedPrefs.getInstance().encrypt(actualParams)).apply();

						final RouterManager routerManager = RouterManager.getInstance();
						routerManager.loadRouters(response);
						// No parameter shadows routerId in this method, so the success and failure
						// events both use the field.
						routerId = routerManager.currentRouter.getRouterId();

						Router router = RouterManager.getInstance().findRouter(routerId);
						String accountName = null;
						if (router != null){
							accountName = router.getAccountId();
						}

						final String finalAccountName = accountName;
						SdkManager.fetchRouterInfo(routerManager, new SdkManager.InitCallback()
						{
							@Override
							public void onSuccess()
							{

								EventReporter.sendTrackerWithSession(SdkManager.getContext(), "log_in",
										"SDK", "Onboarding", "Log in",
										new String[]{"Success"},null, null,
										routerId,
										finalAccountName,
										null);

								notifySuccess(listener);
							}

							@Override
							public void onFailure(ShpException error)
							{
								reportError(listener, error);
							}
						});

					}
				},

				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						// The listener is told before the failure event is sent, and the event
						// uses whatever router id the field held from an earlier login.
						ShpException shpError = (ShpException)error;
						reportError(listener, shpError);
						Router router = RouterManager.getInstance().findRouter(routerId);
						String accountName = null;
						if (router != null){
							accountName = router.getAccountId();
						}
						EventReporter.sendTrackerWithSession(SdkManager.getContext(), "log_in",
								"SDK", "Onboarding", "Log in",
								new String[]{"Failure",
										String.valueOf(shpError.errorCode), shpError.errorMessage}, null, null,
								routerId,
								accountName,
								null);
					}
				}));
	}

	/**
	 * Every request in this class is sent to a ServiceUrls address passed directly, so this
	 * base-class URL is null.
	 */
	@Override
	public String getUrl()
	{
		return null;
	}

	/**
	 * Catching Exception, not only JSONException, means any failure while building the body still
	 * lets the request go out with the fields put so far.
	 */
	public void checkAccount(final String email, final Callback listener)
	{
		JSONObject requestData = new JSONObject();
		try
		{
			requestData.put("aff_id", SdkManager.getAffiliateId());
			requestData.put("user_id", email);
			requestData.put("csp_id", CspManager.getInstance().getPushToken());

		}
		catch (Exception ignored)
		{
		}

		NetworkManager.enqueueAuthenticated((new AuthenticatedRequest(Request.Method.POST, ServiceUrls.emailUrl, requestData, null,

				new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(final JSONObject response)
					{
						// The raw response text is kept in the inherited lastResponse field before
						// handleResponse processes the parsed object.
						lastResponse = response.toString();


						EventReporter.sendEvent(SdkManager.getContext(), "ebiz_account_check",
								"SDK", "Onboarding", "Ebiz account check",
								new String[]{"Pass"}, null, null, routerId);



						handleResponse(1, response, listener);
					}

				},

				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						// String concatenation puts a minus sign before both values, so error code
						// 404 is sent as "-404" and the message gets a leading "-".
						EventReporter.sendEvent(SdkManager.getContext(), "ebiz_account_check",
								"SDK", "Onboarding", "Ebiz account check",
								new String[]{"Failed", "-"+((ShpException)error).errorCode, "-"+((ShpException)error).errorMessage}, null, null, routerId);

						// Failures go through handleNetworkError with the original VolleyError,
						// not through reportError as in the login paths.
						handleNetworkError(error, listener);
					}
				})));
	}
}
