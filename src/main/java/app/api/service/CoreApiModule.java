/*
 * ApiService whose name is given at construction and whose version is the SDK's
 * VersionInfo.version for every instance.
 */
package app.api.service;

import android.content.Context;

import sdk.core.client.CoreClient;
import sdk.version.VersionInfo;

/**
 * A module of the core SDK's requests, which a client adds to use them; init starts the core
 * client.
 */
public class CoreApiModule implements ApiService {
    public final String name;

    public CoreApiModule(String name) {
        this.name = name;
    }

    @Override
    public boolean init(Context context) {
        return CoreClient.getInstance(context) != null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return VersionInfo.version;
    }
}
