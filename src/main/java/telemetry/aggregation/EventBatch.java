/*
 * Groups raw events with the origin that posted them and the batch metadata, as the unit that
 * EventPipeline.submit takes.
 */
package telemetry.aggregation;

import java.util.ArrayList;

/**
 * Pipeline object that carries batches of events
 */
public class EventBatch
{
	public EventOrigin origin;

	public ArrayList<RawEvent> events;

	public BatchMetadata metadata;

	public ArrayList<RawEvent> getEvents()
	{
		return events;
	}

	public void setMetadata(BatchMetadata metadata)
	{
		this.metadata = metadata;
	}

	public void setOrigin(EventOrigin origin)
	{
		this.origin = origin;
	}

	/**
	 * The list is created on the first add, so getEvents returns null for a batch that never had
	 * an event.
	 */
	public void addEvent(RawEvent event)
	{
		if (events == null)
		{
			events = new ArrayList<>();
		}
		events.add(event);
	}

	public BatchMetadata getMetadata()
	{
		return metadata;
	}

	public EventOrigin getOrigin()
	{
		return origin;
	}
}
