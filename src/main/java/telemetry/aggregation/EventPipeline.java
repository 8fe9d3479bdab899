/*
 * Contract for a sink that takes EventBatch objects and reports whether it is ready and whether it
 * is paused.
 */
package telemetry.aggregation;

public interface EventPipeline
{
	boolean isReady();

	boolean submit(EventBatch batch);

	boolean isPaused();
}
