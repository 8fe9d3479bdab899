/*
 * Empty marker type; the JSON key lookup implements it without adding any members.
 */
package config.json;

public interface ValueLookup {
}
