/*
 * Declares an empty interface with no methods, usable only as a type tag.
 */
package app.cache.db;

public interface DbMarker {
}
