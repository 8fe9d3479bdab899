/*
 * Base for attribute conditions: the constructor reads the attribute key, regex and operation from
 * configuration, and evaluate gates the subclass's evaluateCondition.
 */
package com.elmetor.analytics.framework.filter;

import android.text.TextUtils;

import com.elmetor.analytics.framework.configuration.IConfiguration;

import java.util.Map;

/// <summary>
/// Implementation of the <see cref="ICondition"/> interface.
/// </summary>
/// <remarks>
/// Super class for conditions.
/// </remarks>
public abstract class Condition implements ICondition {
    public String value;
    public String attribute;
    public final String operation;

    public Condition(IConfiguration configuration) {
        this.attribute = configuration.getValue("attributeKey");
        this.value = configuration.getValue("regex");
        this.operation = configuration.getValue("operation");
    }

    @Override
    public boolean evaluate(Map<String, String> attributes) {

        // The result is false without asking the subclass only when both the attribute key and the
        // regex are empty; if just one is empty, evaluateCondition still decides.
        if (TextUtils.isEmpty(attribute) && TextUtils.isEmpty(value)) {
            return false;
        }
        return evaluateCondition(attributes);
    }

    public abstract boolean evaluateCondition(Map<String, String> attributes);
}
