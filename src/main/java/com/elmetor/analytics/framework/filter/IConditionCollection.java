package com.elmetor.analytics.framework.filter;

import java.util.List;
import java.util.Map;

/**
 * A collection of conditions evaluated together.
 */
public interface IConditionCollection {

    /**
     * @param attributes the attributes.
     * @return true if the collection matches.
     */
    boolean evaluate(Map<String, String> attributes);

    /**
     * @return the conditions.
     */
    List<ICondition> getConditions();
}
