/*
 * Condition that tests one attribute's value against a case-insensitive regular expression,
 * compiled once in the constructor from the configured regex.
 */
package com.elmetor.analytics.framework.filter;

import android.text.TextUtils;

import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/// <summary>
/// Implementation of the <see cref="ICondition"/> interface.
/// </summary>
/// <remarks>
/// Condition implementation for RegularExpression match.
/// </remarks>
public class RegexCondition extends Condition {
    public Pattern mPattern;
    public static final String TAG = "RegexCondition";

    /**
     * Lombok's SneakyThrows lets the constructor throw the checked InitializationException, raised
     * when the regex fails to compile, without declaring it.
     */
    @SneakyThrows
    public RegexCondition(IConfiguration configuration) {
        super(configuration);
        mPattern = null;
        try {
            if (!TextUtils.isEmpty(value)){
				mPattern = Pattern.compile(value, Pattern.CASE_INSENSITIVE);
            }
        }

        catch (Exception ex) {

            throw new InitializationException("Invalid regex pattern " + value + "." +
                    " Please enter valid regex.", ex);
        }
    }

    @Override
    public boolean evaluateCondition(Map<String, String> attributes) {
        Matcher matches = null;
        if (attributes.get(attribute) != null &&
                    mPattern != null) {
            matches = mPattern.matcher(attributes.get(attribute));
        }

        // False when the attribute is missing or no regex was configured. Otherwise the whole
        // value must match, so pattern ab accepts AB but not xaby.
        return matches != null && matches.matches();
    }
}
