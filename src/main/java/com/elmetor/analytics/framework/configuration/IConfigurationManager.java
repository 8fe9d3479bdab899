package com.elmetor.analytics.framework.configuration;

/**
 * Source of the analytics configuration.
 */
public interface IConfigurationManager {

    /**
     * @return the root node of the configuration.
     */
    IConfiguration getConfiguration();
}
