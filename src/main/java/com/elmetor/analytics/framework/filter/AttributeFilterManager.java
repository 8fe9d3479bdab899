/*
 * Narrows an attribute map according to a FilterContext. An exclude context removes its listed
 * keys from the given map in place, while an include context builds a new map holding only its
 * listed keys.
 */
package com.elmetor.analytics.framework.filter;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class AttributeFilterManager implements AttributeFilter {
    public FilterContext filterContext;

    public AttributeFilterManager(FilterContext filterContext) {
        this.filterContext = filterContext;
    }

    @Override
    public Map<String, String> filter(Map<String, String> attributes) {

        if (filterContext != null && attributes != null && !attributes.isEmpty()) {
            // A null context, a null or empty map, or a context with no attribute names returns
            // the input map untouched.
            if ((filterContext.getAttributes() == null || filterContext.getAttributes().isEmpty())) {
                return attributes;
            }
            if (filterContext.getType() == FilterContext.FilterType.EXCLUDE) {
                for (String attr : filterContext.getAttributes()) {
                    attributes.remove(attr);
                }
                return attributes;
            } else {
                Map<String, String> resultAttributes = new HashMap<String, String>();
                for (String attribute : filterContext.getAttributes()) {
                    String value = attributes.get(attribute);
                    // Empty values are dropped as well, so {a=1, b=} filtered to include {a, b}
                    // yields {a=1}.
                    if (!TextUtils.isEmpty(value)) {
                        resultAttributes.put(attribute, value);
                    }
                }

                return resultAttributes;

            }

        }
        return attributes;
    }
}
