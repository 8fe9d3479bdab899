/*
 * Builds the authentication parameters for one request. Request fields are signed with SHA-256 and
 * placed with the signature in a JSON text, which is encrypted with AES using a key derived from
 * the access key and an IV derived from the secret key. The ciphertext plus a random suffix is
 * then Base64-encoded into one token. Constructor fields and setOmitVolatile feed every
 * buildTokens call, and key derivation relies on the static caches in SecurityUtils.
 */
package app.security.request;

import app.sdk.core.internal.net.NameValuePair;

import android.util.Base64;

import app.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

public class TokenRequest {
	public static final String LOG_TAG = "b";
	public String accessKey;
	public String secretKey;
	public String clientId;
	public String sdkVersion;
	public String storeName;
	public int idLength;
	public int iterations;
	/**
	 * When true, buildTokens blanks both the request date and the message unique id in the signed
	 * payload and in the JSON.
	 */
	public boolean omitVolatile;

	public TokenRequest(
		String accessKey,
		String secretKey,
		String clientId,
		String sdkVersion,
		String storeName,
		int iterations,
		int idLength) {

		this.accessKey = accessKey;
		this.secretKey = secretKey;
		this.clientId = clientId;
		this.sdkVersion = sdkVersion;
		this.storeName = storeName;
		this.iterations = iterations;
		this.idLength = idLength;
	}
	public void setOmitVolatile(boolean omitVolatile){
		this.omitVolatile = omitVolatile;
	}

	/**
	 * Returns five name/value pairs on success and null on any exception, for example an access
	 * key shorter than 12 characters, which makes substring throw.
	 */
	public NameValuePair[] buildTokens(String httpmethod,String token, String requestTime, String machineName, String clientIP,boolean forceUpdate){		
		try{
			String messageUniqueId = "";	
			// A non-empty token is replaced by its upper-case SHA-256 hex; null or empty becomes
			// "", so the concatenation never contains "null".
			if (token!=null&&!token.equals("")) token = SecurityUtils.hash(token);
			else token = "";	
			String requestDate = SecurityUtils.reformatRequestDate(requestTime, "yyyySSS$MM#,dd.HHmm-ss");
			String uniqueId = SecurityUtils.randomId(false,0);
			if (omitVolatile){
				requestDate = "";
			}
			else{
				messageUniqueId = uniqueId;
			}
			String payload = machineName+requestDate+clientIP+accessKey+secretKey+httpmethod+messageUniqueId+clientId+token;		
			payload = SecurityUtils.hash(payload);		
			// The 64-character hex digest text, not the raw digest bytes, is Base64-encoded,
			// giving 88 characters.
			String base64Digest = new String(Base64.encodeToString(payload.getBytes("UTF-8"), Base64.NO_WRAP));
			String payloadJson = "{\"MachineName\":\""+ machineName + "\",\"RequestDate\":\""+requestDate+"\",\"IPAddress\":\""+clientIP+"\",\"MsgUniqueId\":\""+ messageUniqueId+"\",\"HttpMethod\":\""+httpmethod+"\",\"ClientId\":\""+clientId+"\",\"SignatureHash\":\""+ base64Digest+"\"}";
			
			// the first 12 characters of the access key serve as the PBKDF2 salt
			byte[] ivBytes = accessKey.substring(0, 12).getBytes("UTF-8");
			
			// This local shadows the field, which is why the IV derivation below uses
			// this.secretKey. Both derivations use the same salt but different passwords:
			// accessKey for the key and the secret key for the IV.
			SecretKey secretKey = SecurityUtils.deriveAesKey(ivBytes, accessKey, iterations, forceUpdate);
			
			String tokenPart1 = SecurityUtils.encryptAes(payloadJson, secretKey, SecurityUtils.deriveKeyBytes(ivBytes,this.secretKey,iterations,forceUpdate));
			// The random suffix has idLength hex characters, at most 32, and is appended after the
			// ciphertext before the outer Base64.
			String tokenPart2 = SecurityUtils.randomId(true,idLength);			
			payload = tokenPart1 + tokenPart2;

			String encodedToken = new String(Base64.encodeToString(payload.getBytes("UTF8"), Base64.NO_WRAP));
			
			if (encodedToken.length() > 0) {
				 // The pairs are always added in this fixed order: access key, client id, token,
				 // store name, SDK version.
				 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();			      
			     nameValuePairs.add(new NameValuePair("ak", accessKey));
			     nameValuePairs.add(new NameValuePair("cd", clientId));
			     nameValuePairs.add(new NameValuePair("ac", encodedToken));
			     nameValuePairs.add(new NameValuePair("st", storeName));
			     nameValuePairs.add(new NameValuePair("sv", sdkVersion)); 
			     return nameValuePairs.toArray(new NameValuePair[nameValuePairs.size()]);
			}
		}
		catch (Exception e) {
			Logger.error(LOG_TAG, "Exception at GetTokens :"+e.getMessage());
		}
		return null;
	}
}
