/*
 * Holds the attribute names and the include or exclude mode that AttributeFilterManager applies.
 */
package com.elmetor.analytics.framework.filter;

import java.util.Set;

public class FilterContext {

    public enum FilterType {
        EXCLUDE("Exclude"),
        INCLUDE("Include");

        public final String value;

        FilterType(String value) {
            this.value = value;
        }
    }

    public Set<String> attributes;
    public FilterType type;

    public Set<String> getAttributes() {
        return attributes;
    }

    public FilterType getType() {
        return type;
    }

    public void setAttributes(Set<String> attributes) {
        this.attributes = attributes;
    }

    public void setType(String type) {
        // Only a case-insensitive match of Include selects INCLUDE; any other text, null included,
        // gives EXCLUDE.
        this.type = FilterType.INCLUDE.value.equalsIgnoreCase(type) ? FilterType.INCLUDE : FilterType.EXCLUDE;
    }
}
