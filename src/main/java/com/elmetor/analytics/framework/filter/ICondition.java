package com.elmetor.analytics.framework.filter;

import java.util.Map;

/**
 * A condition on the attributes of an event.
 */
public interface ICondition {

    /**
     * @param attributes the attributes.
     * @return true if the condition holds.
     */
    boolean evaluate(Map<String, String> attributes);
}
