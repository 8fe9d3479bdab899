/*
 * The static helpers read response header maps without assuming the map compares names ignoring
 * case. Each one goes through getHeader, which joins multi-valued headers before they are parsed.
 */
package policy.url;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Header helpers for the ETag and max-age caching of the SDK requests.
 */
public final class HttpUtils {

	/**
	 * Values of one header joined with ","; null when the header is absent.
	 */
	private static String getHeader(Map<String, List<String>> headers, String name) {
		if (headers == null)
			return null;
		// A linear scan with equalsIgnoreCase rather than map.get, so lookups work on plain
		// HashMaps too; the first matching name wins.
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			// A header whose value list is null is skipped, and the scan goes on to later entries.
			if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name) && entry.getValue() != null) {
				StringBuilder value = new StringBuilder();
				// For example, values ["a", "b"] become "a,b".
				for (String part : entry.getValue()) {
					if (value.length() > 0)
						value.append(",");
					value.append(part);
				}
				return value.toString();
			}
		}
		return null;
	}

	public static String getEtag(Map<String, List<String>> headers) {
		return getHeader(headers, "ETag");
	}

	public static String getContentType(Map<String, List<String>> headers) {
		return getHeader(headers, "Content-Type");
	}

	/**
	 * Every named header with its joined values.
	 */
	public static HashMap<String, String> getHeaderInfo(Map<String, List<String>> headers) {
		HashMap<String, String> info = new HashMap<String, String>();
		if (headers == null)
			return info;
		// Each name is looked up again through getHeader, so n headers cost n scans; names are
		// stored as the map spells them.
		for (String name : headers.keySet()) {
			if (name != null)
				info.put(name, getHeader(headers, name));
		}
		return info;
	}

	/**
	 * The max-age of Cache-Control in seconds. "no-cache, max-age=3600" gives 3600; no header, no
	 * max-age or a bad number gives 0.
	 */
	public static long getMaxAge(Map<String, List<String>> headers) {
		String cacheControl = getHeader(headers, "Cache-Control");
		if (cacheControl == null)
			return 0;
		// Because getHeader joins with ",", directives spread across several Cache-Control lines
		// are all examined here.
		for (String directive : cacheControl.split(",")) {
			String[] pair = directive.trim().split("=", 2);
			// The first max-age directive decides; "s-maxage=60" does not match, since the whole
			// name must equal max-age.
			if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("max-age")) {
				try {
					// Quotes are stripped, so max-age="60" gives 60; a negative number such as
					// "-5" parses and is returned as -5.
					return Long.parseLong(pair[1].trim().replace("\"", ""));
				} catch (NumberFormatException e) {
					// A malformed value returns 0 at once, without looking at any later directive.
					return 0;
				}
			}
		}
		return 0;
	}
}
