/*
 * Wraps one parsed PolicyResponse so that it can be stored wherever a DbMarker is expected; it
 * adds no behaviour of its own.
 */
package app.policy;

import app.cache.db.DbMarker;

/**
 * A tb_policy row held in the shared KeyedEntryCache, as its parsed PolicyResponse.
 */
public class CachedPolicy implements DbMarker {
    public PolicyResponse response;

    public CachedPolicy(PolicyResponse response) {
        this.response = response;
    }

    public PolicyResponse getResponse() {
        return response;
    }
}
