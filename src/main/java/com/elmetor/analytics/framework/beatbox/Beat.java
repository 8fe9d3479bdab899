package com.elmetor.analytics.framework.beatbox;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;

/**
 * BeatBox contains repeated service fired based on time expiry. 
 * This class provide core functionality and capability to implement your services.
 * In a time expiry alarm will trigger.
 * Two method should be implement to initialize scheduler.
 *  	Provide broadcast information to call method beat
 *  	perform provide the operation which you want to perform
 */
public abstract class Beat implements IBeat{
	public Context context;
	public IConfiguration configuration;

	/**
	 * initialize() runs inside this constructor, before subclass fields are assigned, so
	 * getIntent() must not depend on subclass instance state.
	 */
	public Beat(Context _context, IConfiguration _configuration) throws InitializationException{
		context = _context;
		configuration = _configuration;
		initialize();
	}

	private PendingIntent getPendingIntent(Intent intent, int requestCode){
		// FLAG_NO_CREATE returns null when no matching broadcast is pending, rather than creating
		// one.
		int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
		return PendingIntent.getBroadcast(context, requestCode, intent, flags);
	}

	/***
	 * Verify configuration and create the alarm
	 * @exception InitializationException
	 */
	private void initialize() throws InitializationException{ 

		String schedulerName = configuration.getValue("name");
		IConfiguration schedularConfig = configuration.getConfiguration("schedule");

		try{
			if (schedularConfig == null) {
				throw new InitializationException(
						"Invalid configuration - <scheduler> schedule key is missing.");
			}
			if (schedularConfig.getValue("intervalMinutes") == null) {
				throw new InitializationException(
						"Invalid configuration - <schedule> intervalMinutes key is missing.");
			}
			
			long timeInmilliSeconds = Long.parseLong(schedularConfig.getValue("intervalMinutes")) * 60000L;

			// Zero and negative intervals are rejected; the helper returns true only for positive
			// values.
			if (!isNegativeOrZero(timeInmilliSeconds)){
				throw new InitializationException(
						"Invalid configuration - <schedule> intervalMinutes<" + schedularConfig.getValue("intervalMinutes") +"> is invalid!");
			}

			Intent  myIntent = getIntent();
			if (myIntent == null) {
				throw new InitializationException("In BeatBox, BroadcastReceiver is not defined.");
			}
			myIntent.putExtra("schedulerName", schedulerName);
			// Despite the key name, this extra holds milliseconds: 15 minutes gives "900000".
			myIntent.putExtra("intervalMinutes", String.valueOf(timeInmilliSeconds));
			// The request code is the scheduler name's hash, so an alarm already pending for this
			// name is kept and not rescheduled.
			PendingIntent pendingIntent = getPendingIntent(myIntent, schedulerName.hashCode());
			if (pendingIntent == null) {
				PendingIntent pending = PendingIntent.getBroadcast(context, schedulerName.hashCode(), myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// On M and later the alarm may fire during Doze. Either way it fires once, not
				// repeatedly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeInmilliSeconds, pending);
				} else {
					alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeInmilliSeconds, pending);
				}

				if (AnalyticsContext.getContext().isDebug()) {
					Log.d("Scheduler", "BeatBox has been initialized with the " + schedularConfig.getValue("intervalMinutes") + " interval scheduler name " + schedulerName);
				}
			}
		}
		catch(NumberFormatException e) {
			throw new InitializationException("Invalid configuration - <schedule> intervalMinutes<" + schedularConfig.getValue("intervalMinutes") +"> is invalid!");
		}
	}

	/***
	 * Returns true when the value is greater than zero.
	 */
	private boolean isNegativeOrZero(long val) {
		return val > 0;
	}

	@Override
	public final boolean beat() {
		return performOperation();
	}

	/***
	 * Get value of intent for the scheduler.
	 */
	public abstract Intent getIntent();
	
	/***
	 * Perform the operation for the scheduler.
	 */
	public abstract boolean performOperation();
}
