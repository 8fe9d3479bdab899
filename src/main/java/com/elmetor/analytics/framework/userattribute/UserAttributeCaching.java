package com.elmetor.analytics.framework.userattribute;

import android.content.Context;

import com.elmetor.analytics.framework.utility.Utility;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * UserAttributeCaching makes Map<String,String> of user attributes to be sent to tracking end points
 */

public class UserAttributeCaching {

  public Map<String, String> cache;
  public Context context;

  public UserAttributeCaching(Context context) {
    this.context = context;
    // The cache is seeded from the same store that addAttribute writes to, so both start in step.
    cache = Utility.getAllDataFromSharedPref(context, "USER_ATTRIBUTE_STORE_DB");
  }

  /**
   * This will add collection of KeyValuePair of user Attributes to cache. Iterate through key value pair and
   * add it to this cache.
   * NOTE: This will override the existing user attribute value if key is same.
   * @param userAttributes a Map of userAttributes
   * @return true if the attributes were added to cache, false if userAttributes is null.
   */
  public boolean addAllToCache(Map<String, String> userAttributes) {
    // A null map adds nothing and returns false. An empty map also adds nothing but returns true.
    if (userAttributes == null) {
      return false;
    } else {
      Iterator<Entry<String, String>> iterator = userAttributes.entrySet()
        .iterator();
      while (iterator.hasNext()) {
        Entry<String, String> pair = iterator.next();
        addAttribute(pair.getKey(), pair.getValue());
      }
    }
    return true;
  }

  /**
   * This will add user Attribute with key and value.
   * Check the store. If the key already exists, replace with new value.
   * If it does not exist, add a new key-value.
   * NOTE: This will override the existing user attribute value if key is
   * same.
   * @param key will be the key of the pair.
   * @param value will be the value of the Pair
   */
  public boolean addAttribute(String key, String value) {
    // Each pair is written to the cache and then to the store, so a batch is saved one key at a
    // time.
    cache.put(key, value);
    Utility.saveStringDataFromSharedPref(context, "USER_ATTRIBUTE_STORE_DB",
      key, value);
    return true;
  }

  /**
   * This will provide all the user attributes to be sent to the tracking end points
   * @return Map of user attribute.
   */
  public Map<String, String> getAllUserAttribute() {
    // This returns the live map, not a copy. Changes made through it do not reach the store.
    return cache;
  }

}
