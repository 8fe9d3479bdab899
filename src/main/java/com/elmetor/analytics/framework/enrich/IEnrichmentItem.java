package com.elmetor.analytics.framework.enrich;

import java.util.Set;

/**
 * An item that enrichers can add data to.
 */
public interface IEnrichmentItem {

    /**
     * @param name name of the enrichment data set.
     * @return the live set of values for that name.
     */
    Set<String> getEnrichmentData(String name);
}
