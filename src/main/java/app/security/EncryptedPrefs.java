package app.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.core2.SdkManager;
import app.telemetry.AppPrefs;

/**
 * Utility helper class to provide access to encrypted shared preferences
 */
public class EncryptedPrefs {
	
	/**
	 * One shared instance. prefs and context are static and captured on the first getInstance
	 * call.
	 */
	public final static EncryptedPrefs instance = new EncryptedPrefs();
	public static SharedPreferences prefs;
	public static Context context;

	public static EncryptedPrefs getInstance() {
		// Uses SdkManager's stored context, which is only set once initialize has accepted a
		// context.
		return getInstance(SdkManager.getContext());
	}
	
	public static EncryptedPrefs getInstance(Context context) {
		// Once prefs is set, later context arguments are ignored.
		if (prefs == null) {
			EncryptedPrefs.context = context;
			prefs = AppPrefs.getPrefs(EncryptedPrefs.context);
		}
		
		return instance;
	}
	
	public String decrypt(String encdata) {
		String data = encdata;
		
		// Null and empty strings pass through without decryption.
		if(!TextUtils.isEmpty(encdata)) {
			// Decrypt string
			data = KeyStoreCipher.decrypt(context, encdata);
			
		}
		
		return data;
	}
	
	public String getStringOrDefault(String key, String defaultValue) {
		String data = defaultValue;
		
		// A missing key returns the default as-is, without decrypting it.
		if (prefs.contains(key)) {
			// Get string as encrypted string and decrypt it
			String encdata = prefs.getString(key, defaultValue);
			data = decrypt(encdata);
		} 
		
		return data;
	}

	public String encrypt(String data) {
		String encdata = data;
		if (!TextUtils.isEmpty(data)) {
			encdata = KeyStoreCipher.encrypt(context, data);
		}
		
		return encdata;
	}

	public void putString(String key, String value) {
		// Encrypt the string and write it as a string value
		SharedPreferences.Editor editor = prefs.edit();
		// Null and empty values are stored unencrypted. If encryption fails, the plain value is
		// stored.
		editor.putString(key, encrypt(value));
		editor.apply();
	}
}
