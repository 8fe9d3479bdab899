/*
 * Static helpers for building signed requests: SHA-256 hex digests, UTC date reformatting, PBKDF2
 * key derivation, AES/CBC encryption to Base64 and random UUID-based identifiers. Both derivation
 * methods keep their result in public static fields shared by every caller in the process. After
 * the first call that cached value is returned whatever salt, password or iteration count is
 * passed, unless forceUpdate is true.
 */
package app.security.request;

import android.util.Base64;

import app.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {
	public static final String LOG_TAG = "a";
	
	/**
	 * Cached 16-byte (128-bit) result of deriveKeyBytes, kept separately from aesKey.
	 */
	public static byte[] cachedKeyBytes;
	/**
	 * Cached 256-bit key built by deriveAesKey.
	 */
	public static SecretKey aesKey;
	
	public static String hash(String value){
		return sha256Hex(value);
	}
	public static String reformatRequestDate(String date,String reformatPattern){
		try {
			// Replacing "T" with a space lets ISO-style timestamps fit the parse patterns.
			date = date.replace("T", " ");
			SimpleDateFormat parser;
			// Zero or one slash selects the dash pattern, two or more the slash pattern; text
			// lacking the seconds and milliseconds fails to parse.
			if (date.indexOf("/") == date.lastIndexOf("/")){
				parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			}else{
				parser = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
			}
			SimpleDateFormat formatter = new SimpleDateFormat(reformatPattern);
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			parser.setTimeZone(TimeZone.getTimeZone("UTC"));
			return formatter.format(parser.parse(date));
	    } catch (Exception e) {
	    	Logger.error(LOG_TAG, "Exception at reformatRequestDate :"+e.getMessage());
	        // Any failure is logged and this fixed text is returned instead of an exception.
	        return "reformated date";
	    }
	}
	/**
	 * Hashes the UTF-8 bytes of message; toHex gives upper case, and toLower converts the result.
	 * An unknown algorithm or any other failure is logged and "" is returned.
	 */
	public static String digest(String fomatType,String message, boolean toLower){
		try {
		    MessageDigest md = MessageDigest.getInstance(fomatType);
		    md.update(message.getBytes("UTF-8"));
		    
		    if (toLower)
		    	return new String(toHex(md.digest())).toLowerCase();
		     else
		    	return new String(toHex(md.digest()));
		    
		} catch (NoSuchAlgorithmException nse) {
			Logger.error(LOG_TAG, "NoSuchAlgorithmException at getDigest :"+nse.getMessage());
		} catch (UnsupportedEncodingException e) {
			Logger.error(LOG_TAG, "UnsupportedEncodingException at getDigest :"+e.getMessage());
		} catch (Exception e) {
			Logger.error(LOG_TAG, "Exception at getDigest :"+e.getMessage());
		}		
		return "";
	}
	/**
	 * toLower is false, so the result is 64 upper-case hex digits.
	 */
	public static String sha256Hex(String message){
		return digest("SHA-256", message, false);	
	}
	/**
	 * PBKDF2-HMAC-SHA1 runs only when no key is cached or forceUpdate is true, producing 256 bits
	 * (32 bytes).
	 */
	public static SecretKey deriveAesKey(byte[] saltBytes,String key, int iterationCount,  boolean forceUpdate) throws NoSuchAlgorithmException, InvalidKeySpecException {
		if (aesKey==null||forceUpdate) {
			/* Get the key from password, salt and iteration count */
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			SecretKey tmpKey = factory.generateSecret(new PBEKeySpec(key.toCharArray(),saltBytes, iterationCount, 256));
			aesKey = new SecretKeySpec(tmpKey.getEncoded(),"Rijndael");
		}		
	    return aesKey;
	}
	
	/**
	 * Same derivation but 128 bits, returned as 16 raw bytes, which TokenRequest uses as the CBC
	 * IV.
	 */
	public static byte[] deriveKeyBytes(byte[] saltBytes,String key, int iterationCount,  boolean forceUpdate) throws NoSuchAlgorithmException, InvalidKeySpecException {
		if (cachedKeyBytes==null||forceUpdate) {
			/* Get the key from password, salt and iteration count */
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			SecretKey tmpKey = factory.generateSecret(new PBEKeySpec(key.toCharArray(),saltBytes, iterationCount, 128));
			cachedKeyBytes = tmpKey.getEncoded();
		}		
	    return cachedKeyBytes;
	}
	public static String encryptAes(String plainText, SecretKey secureKey, byte[] ivbytes) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
		// A new Cipher is built on each call; ivbytes must be 16 bytes for AES/CBC or init throws
		// InvalidAlgorithmParameterException.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secureKey, new IvParameterSpec(ivbytes));		
		return encryptToBase64(cipher,plainText);			
	}
	public static String encryptToBase64(Cipher cipher, String plainText) throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException{		
		byte[] encrypted = doCipher(cipher, plainText.getBytes("UTF-8"));
		// NO_WRAP keeps the Base64 text on one line with no line breaks.
		return new String(Base64.encodeToString(encrypted, Base64.NO_WRAP));
	}
	public static byte[] doCipher(Cipher cipher,byte[] plainBytes) throws BadPaddingException, IllegalBlockSizeException{
		return cipher.doFinal(plainBytes);	
	}
	/**
	 * randomUUID gives 36 characters with four hyphens; truncate strips them to 32 hex characters
	 * and cuts to length when shorter, so 8 gives the first 8 and 40 keeps all 32. Without
	 * truncate, length is ignored.
	 */
	public static String randomId(boolean truncate,int length){
		String id = UUID.randomUUID().toString();
		if(truncate){
			id = id.replace("-", "");
			if (length< id.length()) id = id.substring(0,length);
		}
		return id;
	}
	public static String toHex(byte[] bytes) {
		// Signum 1 reads the bytes as unsigned; the width is twice the byte count and zero-padded,
		// so a 32-byte SHA-256 digest formats as "%064X" and leading zero bytes survive.
		BigInteger bi = new BigInteger(1, bytes);
	    return String.format("%0" + (bytes.length << 1) + "X", bi);
	}
}
