/*
 * Options read by policy and settings lookups, such as CspPolicyClient.getPolicy.
 */
package app.constants;

/**
 * Where a policy or setting may come from: the cache only; the cache, else defaults; the cache,
 * else the server; the cache, the server, then defaults.
 */
public enum CacheMode {
    cache,
    cacheThenDefault,
    cacheThenServer,
    cacheServerThenDefault
}
