package com.elmetor.analytics.framework.configuration;

import java.util.List;

/**
 * One node of the analytics configuration. Accessors return null when a key is missing or holds
 * another kind of value.
 */
public interface IConfiguration {

    /**
     * @param key name of a nested object.
     * @return the nested node, or null.
     */
    IConfiguration getConfiguration(String key);

    /**
     * @param key name of an array of objects.
     * @return the nodes of the array, or null.
     */
    List<IConfiguration> getConfigurations(String key);

    /**
     * @param key name of a plain value.
     * @return the value as text, or null.
     */
    String getValue(String key);

    /**
     * @param key name of an array of strings.
     * @return the strings of the array, or null.
     */
    List<String> getValues(String key);
}
