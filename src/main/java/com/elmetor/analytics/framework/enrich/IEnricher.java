package com.elmetor.analytics.framework.enrich;

/**
 * Adds data to an {@link IEnrichmentItem}.
 */
public interface IEnricher {

    /**
     * @param item the item to enrich.
     * @return true if the item was enriched.
     */
    boolean enrich(IEnrichmentItem item);

    /**
     * @return the configured name of the enricher.
     */
    String getName();
}
