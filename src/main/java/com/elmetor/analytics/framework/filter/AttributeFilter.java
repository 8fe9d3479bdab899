package com.elmetor.analytics.framework.filter;

import java.util.Map;

/**
 * Filters the attributes a sink sends.
 */
public interface AttributeFilter {

    /**
     * @param attributes the attributes.
     * @return the attributes that pass.
     */
    Map<String, String> filter(Map<String, String> attributes);
}
