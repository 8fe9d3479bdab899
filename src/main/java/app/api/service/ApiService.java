/*
 * Contract for a connectable module: its init result, its name and its version.
 */
package app.api.service;

import android.content.Context;

/**
 * A module a client connects. init runs once the core is initialized, for every connect.
 */
public interface ApiService {
    boolean init(Context context);

    String getName();

    String getVersion();
}
