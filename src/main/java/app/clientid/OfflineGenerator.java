/*
 * Builds an offline enrollment token whose client id is derived from a random UUID and a shared
 * key read from the app's key store. generateClientId fetches the key entry through getKeyStore,
 * hashes the dash-free UUID together with the key, and packs the UUID, part of the hash and two
 * check characters into one string. Any failed step leaves the token null, and the caller receives
 * that null.
 */
package app.clientid;

import app.core.AppKeyEntry;
import app.security.request.SecurityUtils;
import csp.enrollment.EnrollmentToken;

import android.content.Context;

import app.logging.Logger;

import java.util.UUID;

public class OfflineGenerator {
	public static final String tag = "a";
	public Context context;
	public OfflineGenerator(Context context){
		this.context = context;
	}
	/**
	 * The do/while(false) acts as a breakable block, so each failed check skips straight to the
	 * return with a null token.
	 */
	public EnrollmentToken generateClientId(){
		String mainClientId="";
		EnrollmentToken enrollmentToken = null;
		String sharedKey = null;
		long ttl=0;
		do{
			AppKeyEntry appKeyEntry = getKeyStore();
			if (appKeyEntry == null){
				Logger.error(tag, "CspTokenKeyStore object was null, so failed");
				break;
			}  
			sharedKey = appKeyEntry.getToken();
			if (sharedKey == null || sharedKey.isEmpty()){
				Logger.error(tag, "sharedKey was empty, so failed");
				break;
			}
			mainClientId = UUID.randomUUID().toString();
			if (mainClientId == null || mainClientId.isEmpty()){
				Logger.error(tag, "main guid generation empty.so failed");
				break;
			}
			// With the dashes removed the UUID is 32 hex characters, so a finished id is 32 + 1 +
			// 10 + 2 = 45 characters long.
			mainClientId = mainClientId.replace("-", "");
			String parityBits = mainClientId + "-";
			String hash = SecurityUtils.hash(mainClientId + sharedKey);
			// Guards the substring calls below; a hash shorter than 10 characters would throw in
			// substring.
			if (hash == null || hash.length() < 10 || parityBits.length() < 2)
				break;
			// client id: guid + "-" + first 10 hash chars + first 2 guid chars
			parityBits += hash.substring(0, 10) + parityBits.substring(0, 2);
			mainClientId = parityBits;
			// The nonce is a second, independent UUID that keeps its dashes, and the ttl stays 0.
			String guid = UUID.randomUUID().toString();
			enrollmentToken = new EnrollmentToken();
			enrollmentToken.setClientId(mainClientId);
			enrollmentToken.setNonce(guid);
			enrollmentToken.setTtl(ttl);
		}while(false);
		if(enrollmentToken != null)
			Logger.info(tag, "Offline clientid has been generated :" + mainClientId);
		return enrollmentToken;
	}
	public AppKeyEntry getKeyStore() {
		return AppKeyEntry.getInstance(context,"APP_ID_PLACEHOLDER_1");
	}
}
