package com.elmetor.analytics.framework.filter;

import com.elmetor.analytics.framework.configuration.IConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/// <summary>
/// Implementation of the <see cref="IConditionCollection"/> interface.
/// </summary>
/// <remarks>
/// Regular Expressions implementation of the <see cref="IConditionCollection"/> interface.
/// It contains a collection of <see cref="RegexCondition"/>.
/// </remarks>
public class RegexConditionCollection implements IConditionCollection {

    public List<ICondition> conditions;

    /**
     * A null list throws NullPointerException. An invalid regex in any entry fails construction.
     */
    public RegexConditionCollection(List<IConfiguration> conditions) {
        this.conditions = new ArrayList<ICondition>();

        for (IConfiguration item : conditions) {
            ICondition condition = new RegexCondition(item);
            this.conditions.add(condition);
        }
    }

    /**
     * Conditions are OR-ed in list order, and the first match returns true. An empty list returns
     * false.
     */
    @Override
    public boolean evaluate(Map<String,String> attributes) {

        for (ICondition condition : conditions) {

            if (condition.evaluate(attributes)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<ICondition> getConditions() {
        return conditions;
    }

}
