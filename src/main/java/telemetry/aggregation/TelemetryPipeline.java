/*
 * Construction wires a store and a reporter, and registers the reporter so policy refreshes reach
 * it. After that, submit feeds events in, isReady persists the aggregates and isPaused uploads
 * them. The EventPipeline method names do not match what they do here: isReady writes and isPaused
 * uploads.
 */
package telemetry.aggregation;

import android.content.Context;

import app.csp.store.EventListener;

/**
 * The SDK's own telemetry: batches go through the reporter, which drops, reports in full or
 * aggregates each event per the telemetry policy. The instrumentation tasks sync the aggregates to
 * storage (isReady) and upload them (isPaused).
 */
public class TelemetryPipeline implements EventPipeline
{
	public TelemetryStore store;
	public TelemetryReporter reporter;

	/**
	 * The reporter registers with the dispatcher, so a policy refresh reloads its policy.
	 */
	public TelemetryPipeline(Context context, EventListener dispatcher)
	{
		store = new TelemetryStore(context);
		// The store is initialised before it is handed to the reporter, so the reporter never
		// receives an uninitialised store.
		store.init();
		reporter = new TelemetryReporter(context, store);
		reporter.register(dispatcher);
	}

	/**
	 * Writes the aggregated records to storage.
	 */
	@Override
	public boolean isReady()
	{
		return store.flush();
	}

	/**
	 * Every event of the batch is reported under the batch's origin; metadata, when present, is
	 * aggregated too.
	 */
	@Override
	public boolean submit(EventBatch batch)
	{
		// A batch without an origin is rejected before anything is reported, because every report
		// is keyed by that origin.
		if (batch == null || batch.getOrigin() == null)
			return false;

		if (batch.getEvents() != null)
		{
			for (RawEvent event : batch.getEvents())
			{
				reporter.reportWithPolicy(batch.getOrigin(), event);
			}
		}
		// This runs even when the event list is null, so a batch made of metadata alone is still
		// aggregated.
		reporter.reportEvent(batch.getOrigin(), batch.getMetadata());
		return true;
	}

	/**
	 * Uploads the stored records as aggregated events; false when there was nothing to upload.
	 */
	@Override
	public boolean isPaused()
	{
		return store.uploadTelemetry();
	}
}
