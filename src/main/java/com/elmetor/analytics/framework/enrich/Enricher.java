/*
 * Abstract base for enrichers: the constructor keeps the Android context and reads the enricher's
 * name from its configuration. The final enrich method hands each item straight to the subclass's
 * performEnrichment, so a subclass supplies only that step.
 */
package com.elmetor.analytics.framework.enrich;

import android.content.Context;

import com.elmetor.analytics.framework.configuration.IConfiguration;

/// <summary>
/// Base class for <see cref="IEnricher"/> implementations; subclasses perform the actual enrichment.
/// </summary>
public abstract class Enricher implements IEnricher {

    // member fields
    public final Context context;
    public String name;

    public Enricher(Context context, IConfiguration iConfiguration) {
        this.context = context;
        initialize(iConfiguration);

    }

    /**
     * A null configuration is rejected with NullPointerException before any value is read.
     */
    private void initialize(IConfiguration configuration) {
        if (configuration == null) {
            throw new NullPointerException("IConfiguration object cannot be null!");
        }
        this.name = configuration.getValue("name");
    }

    @Override
    public final boolean enrich(IEnrichmentItem iEnrichmentItem) {
        return performEnrichment(iEnrichmentItem);
    }

    @Override
    public String getName(){
        return name;
    }

    public abstract boolean performEnrichment(IEnrichmentItem iEnrichmentItem);
}
