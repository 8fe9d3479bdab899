/*
 * Wraps the five column strings of one tb_deviceinfo row so KeyedEntryCache can hold them.
 */
package csp.enrollment;

import app.cache.db.DbMarker;

import java.util.ArrayList;

public class DeviceInfoRow implements DbMarker{

	public ArrayList<String> values;

	public DeviceInfoRow(ArrayList<String> values) {
		this.values = values;
	}

	public ArrayList<String> getValues() {
		return values;
	}
}
