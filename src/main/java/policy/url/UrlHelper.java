/*
 * Builds environment-specific URLs from a template and makes URL roots end in a slash.
 */
package policy.url;

import app.environment.DeviceInfoProvider;

import android.content.Context;

public class UrlHelper {
	/**
	 * Environment ab.cd fills the two slots with .ab. and cd; ab gives .ab. and com; a lone dot
	 * passes as is.
	 */
	public static String buildUrl(Context context, String urlTemplate) {
		DeviceInfoProvider deviceinfo = new DeviceInfoProvider(context);
		String url = null;
		String domain = null;
		String path = null;
		String tld = "com";
		domain = deviceinfo.getEnvironmentOrDefault();
		if (domain.compareTo(".") != 0) {
			String[] segments = domain.split("\\.");
			if (segments.length > 1) {
				path = "." + segments[0] + ".";
				tld = segments[1];
			} else {
				path = "." + domain + ".";
			}
		} else {
			path = domain;
		}
		if (tld == null || tld.isEmpty()) {
			tld = "com";
		}
		url = String.format(urlTemplate, path, tld);
		return url;
	}

	/**
	 * Null gives empty. Otherwise text from the first ( is cut and a slash added if missing:
	 * a/b(x) gives a/b/.
	 */
	public static String ensureTrailingSlash(String url) {
		if (url == null) {
			return "";
		}
		if ((url.compareToIgnoreCase("null") == 0) || url.isEmpty()) {
			return url;
		}
		StringBuffer urlBuilder = new StringBuffer();
		int bracketIndex = url.indexOf("(");
		if (bracketIndex != -1) {
			url = url.substring(0, bracketIndex);
		}
		url = urlBuilder.append(url).toString();
		if (url.charAt(url.length() - 1) != '/') {
			url += '/';
		}
		return url;

	}

}
