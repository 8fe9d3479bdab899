/*
 * Builds a chain of enrichers from a list of configurations and runs each item through it. The
 * constructor creates one IEnricher per configuration, in list order, from the type named under
 * typeFullName, passing it the context and that configuration. enrich then calls every enricher in
 * that same order.
 */
package com.elmetor.analytics.framework.enrich;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.framework.utility.Utility;

import java.util.ArrayList;
import java.util.List;

/// <summary>
/// EnrichmentManager receives <see cref="IEnrichmentItem"/> object and sends it to the <see cref="IEnricher"/> objects to perform
/// enrichment.
/// </summary>
public class EnrichmentManager {


    // constants
    public static final String KEY_FULL_NAME = "typeFullName";

    // member fields
    public final List<IEnricher> enrichers;

    public EnrichmentManager(Context context, List<IConfiguration> enrichersConfig) throws InitializationException {
        enrichers = new ArrayList<IEnricher>();

        // A null or empty list leaves the chain empty, so enrich then does nothing but return
        // true.
        if (enrichersConfig != null && !enrichersConfig.isEmpty()) {
            for (IConfiguration config : enrichersConfig) {
                String enricherObjectName = config.getValue(KEY_FULL_NAME);
                IEnricher enrichmentManager = null;
                if (TextUtils.isEmpty(enricherObjectName)) {
                    throw new InitializationException("Invalid configuration - <Enricher> typeFullName key is missing or empty!");
                }
                try {
                    enrichmentManager = (IEnricher) Utility.createObject(enricherObjectName, context, config);
                    enrichers.add(enrichmentManager);
                } catch (Exception e) {
                    // When creation fails because of an InitializationException, that exception's
                    // message is kept; any other failure is reported as an invalid typeFullName
                    // that names the type.
                    if (e.getCause() instanceof InitializationException) {
                        throw new InitializationException(e.getCause().getMessage(), e);
                    }
                    throw new InitializationException("Invalid configuration - <Enricher> typeFullName <"
                            + enricherObjectName + "> is invalid!");
                }

            }
        }
    }

    public boolean enrich(IEnrichmentItem pEnrichmentItem) {
        for (IEnricher enricher : enrichers) {
            enricher.enrich(pEnrichmentItem);
        }
        // Returns true whatever each enricher reports.
        return true;
    }
}
