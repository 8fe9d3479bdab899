/*
 * Wraps one org.json JSONObject held in the json field and reads typed values, nested objects,
 * arrays and flattened string maps out of it. The object must first be supplied through setJson,
 * loadJson or loadJsonArray, because every instance reader uses json directly. Most scalar readers
 * go through extractString, which does the optional case-insensitive key match and the mandatory
 * check; the numeric and boolean readers then parse its text. Lookup failures are mostly logged
 * and turned into defaults, empty maps or null, while mandatory misses become EnrollmentException.
 */
package app.json.reader;

import app.exceptions.EnrollmentException;

import app.data.DataUtils;

import app.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonReader {
	public static final String LOG_TAG = "a";
	/**
	 * The object that every instance read uses; setJson, loadJson or a successful loadJsonArray
	 * replaces it as a whole.
	 */
	public JSONObject json = null;
	/**
	 * Static and independent of the json field. Returns null when the text is not a JSON array;
	 * the list is created before the loop, so if getString fails partway the items collected so
	 * far are returned.
	 */
	public static ArrayList<String> parseStringList(String jsonString) {
		ArrayList<String> items = null;
		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			items = new ArrayList<String>();
			for (int i = 0; i < jsonArray.length(); i++)
				items.add(jsonArray.getString(i));
		} catch (Exception e) {
			Logger.error(LOG_TAG, "Exception in deserializeToArrayList" + e.getMessage());
		}
		return items;
	}
	public double getDouble(String key, boolean mandatory, boolean ignoreCase) throws EnrollmentException {
		double doubleValue = 0;
		try {
			// mandatory is passed on, so a missing key throws inside extractString; that exception
			// lands in the generic catch and is rewrapped. With mandatory false, a missing key
			// yields "" or text such as "abc", whose parse fails and leaves 0.
			doubleValue = Double.valueOf(extractString(key, mandatory, false,ignoreCase));
		} catch (NumberFormatException e) {
			if (mandatory) throw new EnrollmentException(e.getMessage(), e.getMessage());
		} catch (Exception e) {
			throw new EnrollmentException(e.getMessage(), e.getMessage());
		}
		return doubleValue;
	}
	public String getStringOrNull(String key) {
		String value = null;
		try {
			// Unlike extractString, a missing key gives null rather than "", so callers can tell
			// an absent key from an empty value.
			Object objValue = json.opt(key);
			if (objValue != null) value = objValue.toString();
		} catch (Exception e) {
			Logger.warn(LOG_TAG, "Exception in extractStringFromJSON " + e.getMessage());
		}
		return value;
	}
	public HashMap<String, String> getAllStrings() {
		HashMap<String, String> strMap = new HashMap<String, String>();
		// Only top-level entries are flattened; keys for which getString throws are logged and
		// left out, so the map can be smaller than the object.
		Iterator<String> jsonKeys = json.keys();
		while (jsonKeys.hasNext()) {
			String key = jsonKeys.next();
			try {
				strMap.put(key, json.getString(key));
			} catch (JSONException e) {
				Logger.error(LOG_TAG, "Exception in extractAllKeyValuesFromJson " + e.getMessage());
			}
		}
		return strMap;
	}
	public HashMap<String, String> getStringMap(String key, boolean mandatory) throws EnrollmentException {
		return getStringHashMap(key, mandatory, false);
	}
	/**
	 * Entries whose getString fails are skipped silently. With lowerCase, keys that differ only in
	 * case, such as "Id" and "ID", collapse to one entry, and the one the key iterator returns
	 * last wins.
	 */
	public HashMap<String, String> getAllStringsNormalized(boolean lowerCase) {
		HashMap<String, String> strMap = new HashMap<String, String>();
		Iterator<String> jsonKeys = json.keys();
		while (jsonKeys.hasNext()) {
			String key = jsonKeys.next();
			String value = null;
			try {
				value = json.getString(key);
			} catch (Exception e) {
			}
			if (value != null) {
				if (lowerCase && key != null) key = key.toLowerCase();
				strMap.put(key, value);
			}
		}
		return strMap;
	}
	public void setJson(JSONObject json) {
		this.json = json;
	}
	/**
	 * An empty or missing value returns defaultValue. Integer text is true only when positive ("2"
	 * true, "0" and "-1" false); other text goes to Boolean.parseBoolean, so "TRUE" is true and
	 * "yes" is false.
	 */
	public boolean getBoolean(String key, boolean mandatory, boolean ignoreCase,boolean defaultValue) throws EnrollmentException{
		String value = extractString(key, mandatory, false,ignoreCase);
		if (!DataUtils.isNotEmpty(value)) return defaultValue;
		try{
			return Integer.parseInt(value) > 0;	
		}catch (NumberFormatException e) {
			return Boolean.parseBoolean(value);
		} catch (Exception e) {
			throw new EnrollmentException(e.getMessage(), e.getMessage());
		}
	}
	public String extractString(String key, boolean mandatory, boolean lookUpDeviceAttr, boolean ignoreCase)
			throws EnrollmentException {
		// Starting from "" means a missing key, or an exception while reading, yields "" rather
		// than null, and that "" is what trips the mandatory check below.
		String value = "";
		try {
			// resolve the key case-insensitively against the object's own keys
			if (ignoreCase) {
				Iterator<String> jsonKeys = json.keys();
				while (jsonKeys.hasNext()) {
					String jsonKey = jsonKeys.next();
					// The first key equal ignoring case wins; if none matches, key stays as given
					// and opt only finds an exact match.
					if (key.compareToIgnoreCase(jsonKey) == 0) {
						key = jsonKey;
						break;
					}
				}
			}
			// opt returns null for an absent key instead of throwing, and toString gives text for
			// any type, so numbers and nested objects come back in textual form.
			Object objValue = json.opt(key);
			if (objValue != null) value = objValue.toString();
		} catch (Exception e) {
			Logger.warn(LOG_TAG, "Exception in extractStringFromJSON " + e.getMessage());
		}
		if (mandatory && (value == null || value.isEmpty()))
			throw new EnrollmentException("Mandatory value extraction failed", String.format(
					"Value extraction for key %s in %s JSON failed", key, json.toString()));
		return value;
	}
	public ArrayList<String> loadJsonArray(String arrayString) {
		/*Iterate through the json array, return an arraylist of the JSON Objects as string & assign the first json object to the json field*/
		ArrayList<String> jsonArray = null;
		try {
			JSONArray jArray = new JSONArray(arrayString);
			// For an empty array the list stays null and getJSONObject(0) then throws, so null is
			// returned and json is unchanged. If the first element is not an object, the already
			// built list is returned while json keeps its old value.
			if (jArray.length() > 0) {
				jsonArray = new ArrayList<String>();
				for (int i = 0; i < jArray.length(); i++)
					jsonArray.add(jArray.get(i).toString());
			}
			json = jArray.getJSONObject(0);
		} catch (Exception e) {
			Logger.error(LOG_TAG, "Exception in loadJSONArray" + e.getMessage());
		}
		return jsonArray;
	}
	public HashMap<String, String> getAllStringsDefault() {
		return getAllStringsNormalized(false);
	}
	/**
	 * The value is read as text and parsed as an object, which works for a nested object or a
	 * string holding object JSON. Each member is trimmed and parsed as Long; the first non-numeric
	 * member ends the loop but keeps members already added, so {"a":"5","b":"x"} yields {a=5} or
	 * an empty map depending on iteration order.
	 */
	public HashMap<String, Long> getLongMap(String key, boolean mandatory) throws EnrollmentException {
		HashMap<String, Long> longMap = new HashMap<String, Long>();
		try {
			String value = extractString(key, false, false,false);
			// This local shadows the field; the json in the exception message below refers to the
			// field.
			JSONObject json = new JSONObject(value);
			Iterator<String> jsonKeys = json.keys();
			while (jsonKeys.hasNext()) {
				String jsonKey = jsonKeys.next();
				longMap.put(jsonKey, Long.valueOf(String.valueOf(json.get(jsonKey)).trim()));
			}
		} catch (Exception e) {
			Logger.warn(LOG_TAG, "Exception in extractHashmapFromJSON " + e.getMessage());
		}
		if (mandatory && longMap.size() == 0) {
			throw new EnrollmentException("Mandatory value extraction failed", String.format("Value extraction for key %s in %s JSON failed", key, json.toString()));
		}
		return longMap;
	}
	public HashMap<String, String> getStringHashMap(String key, boolean mandatory, boolean lowerCase)
			throws EnrollmentException {
		HashMap<String, String> stringMap = new HashMap<String, String>();
		try {
			// Make use of getJsonObject and extract Value and key and return the map
			JSONObject json = getJsonObject(key, false, false);
			if (json == null) {
				String value = extractString(key, false, false, false);
				json = new JSONObject(value);
			}
			if (json != null) {
				Iterator<String> jsonKeys = json.keys();
				while (jsonKeys.hasNext()) {
					String jsonKey = jsonKeys.next();
					// String.valueOf turns nested objects and arrays into their JSON text and
					// numbers into their decimal text.
					String value = String.valueOf(json.get(jsonKey)).trim();
					// Keys are lower-cased and trimmed only when lowerCase is set; keys that
					// collide after this overwrite one another.
					if (lowerCase && jsonKey != null) jsonKey = jsonKey.toLowerCase().trim();
					stringMap.put(jsonKey, value);
				}
			}
		} catch (Exception e) {
			Logger.warn(LOG_TAG, "Exception in extractHashmapFromJSON " + e.getMessage());
		}
		if (mandatory && stringMap.size() == 0) {
			throw new EnrollmentException("Mandatory value extraction failed", String.format("Value extraction for key %s in %s JSON failed", key, json.toString()));
		}
		return stringMap;
	}

	public int getInt(String key, boolean mandatory, boolean ignoreCase) throws EnrollmentException {
		int intValue = 0;
		try {
			// Decimal text such as "3.5", or a number outside the int range, fails Integer.valueOf
			// and gives 0 unless mandatory.
			intValue = Integer.valueOf(extractString(key, mandatory, false, ignoreCase));
		} catch (NumberFormatException e) {
			if (mandatory) throw new EnrollmentException(e.getMessage(), e.getMessage());
		} catch (Exception e) {
			throw new EnrollmentException(e.getMessage(), e.getMessage());
		}
		return intValue;
	}
	/**
	 * Same result as getAllStringsNormalized(true): keys are always lower-cased and values that
	 * getString rejects are skipped.
	 */
	public HashMap<String, String> getLowerCaseStrings() {
		HashMap<String, String> strMap = new HashMap<String, String>();
		Iterator<String> jsonKeys = getJson().keys();
		while (jsonKeys.hasNext()) {
			String jsonKey = jsonKeys.next();
			String key = jsonKey.toLowerCase();
			String value = null;
			try {
				value = getJson().getString(jsonKey);
			} catch (Exception e) {
			}
			if (value != null) strMap.put(key, value);
		}
		return strMap;
	}
	public void loadJson(String jsonString, boolean jsonArray) throws EnrollmentException {
		try {
			// In array mode only the first element is kept and it must be an object; an empty
			// array, a non-object first element or malformed text all become EnrollmentException
			// carrying the parser message.
			if (jsonArray) {
				JSONArray array = new JSONArray(jsonString);
				json = array.getJSONObject(0);
			} else {
				json = new JSONObject(jsonString);
			}
		} catch (Exception e) {
			throw new EnrollmentException(e.getMessage(), e.getMessage());
		}
	}
	public JSONObject getJson() {
		return json;
	}
	public boolean getBooleanFlag(String key, boolean mandatory, boolean ignoreCase) throws EnrollmentException {
		// Same parsing as getBoolean but with no default: an empty or missing value fails the
		// integer parse, and Boolean.parseBoolean("") gives false.
		String value = extractString(key, mandatory, false, ignoreCase);
		try{
			return Integer.parseInt(value) > 0;	
		}catch (NumberFormatException e) {
			return Boolean.parseBoolean(value);
		} catch (Exception e) {
			throw new EnrollmentException(e.getMessage(), e.getMessage());
		}
	}
	public JSONArray getJsonArray(String key, boolean mandatory, boolean ignoreCase) throws EnrollmentException {
		if (ignoreCase) {
			try {
				Iterator<String> jsonKeys = json.keys();
				while (jsonKeys.hasNext()) {
					String jsonKey = jsonKeys.next();
					if (key.compareToIgnoreCase(jsonKey) == 0) {
						key = jsonKey;
						break;
					}
				}
			} catch (Exception e) {
				Logger.warn(LOG_TAG, "Exception in extractJsonObject " + e.getMessage());
			}
		}
		// optJSONArray returns null both when the key is absent and when the value is not an
		// array, so the mandatory check treats both cases alike.
		JSONArray jArray = json.optJSONArray(key);
		if (jArray == null && mandatory) {
			throw new EnrollmentException("Mandatory value extraction failed", String.format("Value extraction for key %s in %s JSON failed", key, json.toString()));
		}
		return jArray;
	}
	public JSONObject getJsonObject(String key, boolean mandatory, boolean ignoreCase) throws EnrollmentException {
		if (ignoreCase) {
			try {
				Iterator<String> jsonKeys = json.keys();
				while (jsonKeys.hasNext()) {
					String jsonKey = jsonKeys.next();
					if (key.compareToIgnoreCase(jsonKey) == 0) {
						key = jsonKey;
						break;
					}
				}
			} catch (Exception e) {
				Logger.warn(LOG_TAG, "Exception in extractJsonObject " + e.getMessage());
			}
		}
		// optJSONObject likewise returns null for an absent key or a non-object value.
		JSONObject jsonObj = json.optJSONObject(key);
		if (jsonObj == null && mandatory) {
			throw new EnrollmentException("Mandatory value extraction failed", String.format("Value extraction for key %s in %s JSON failed", key, json.toString()));
		}
		return jsonObj;
	}
	public long getLong(String key, boolean mandatory, boolean ignoreCase) throws EnrollmentException {
		long longValue = 0;
		try {
			// Same handling as getInt: text that is not an integer, or lies outside the long
			// range, gives 0 unless mandatory.
			longValue = Long.valueOf(extractString(key, mandatory, false, ignoreCase));
		} catch (NumberFormatException e) {
			if (mandatory) throw new EnrollmentException(e.getMessage(), e.getMessage());
		} catch (Exception e) {
			throw new EnrollmentException(e.getMessage(), e.getMessage());
		}
		return longValue;
	}
}
