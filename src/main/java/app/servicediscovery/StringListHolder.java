/*
 * Holds a list of strings as a DbMarker; getValues returns the same list reference it was given.
 */
package app.servicediscovery;

import app.cache.db.DbMarker;

import java.util.ArrayList;

public class StringListHolder implements DbMarker {
    public ArrayList<String> values;

    public StringListHolder(ArrayList<String> val) {
        values = val;
    }

    public ArrayList<String> getValues() {
        return values;
    }

}
