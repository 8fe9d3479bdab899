/*
 * Checks events and origins for required fields, then turns them into payloads for the background
 * EventQueue from SdkManager. Raw events pass validateOrigin and validateRawEvent and become one
 * EventPayload. Aggregated TelemetryRecords pass validateAggregate, which also checks the origin,
 * and become up to two AggregateEvent sends. Each validator logs the first missing field and
 * returns false. Each send method returns false when validation fails or no queue is available.
 */
package telemetry.aggregation;

import app.core.SdkManager;
import app.data.DataUtils;
import app.data.DeviceUtils2;
import app.event.model.EventQueue;
import app.telemetry.payload.AggregateEvent;
import app.telemetry.payload.EventPayload;

import android.content.Context;

import app.logging.Logger;

/**
 * Validates the events before storing.
 */
public class EventValidator
{
	public static final String TAG = "h";

	public EventValidator(Context context)
	{

	}

	// translate to event source format
	public final String toCategory(String name)
	{
		// Maps a raw event type to the payload event type. Binary, named and timed all become
		// genappevent, and error becomes exception. Any other type gives an empty string, and a
		// null name throws NullPointerException from the string switch.
		String result = "";
		switch (name)
		{
			case "binary":
			case "named":
			case "timed":
				result = "genappevent";
				break;
			case "error":
				result = "exception";
				break;
			case "warning":
				result = "warning";
				break;
			case "log":
				result = "log";
				break;
		}
		return result;
	}

	/**
	 * Checks run in this order: null, origin, creation timestamp, name, bucket id. The first
	 * failure is logged and ends the check.
	 */
	public boolean validateAggregate(TelemetryRecord aggregateEvent)
	{
		String msg = "";
		if (aggregateEvent == null)
		{
			msg = "aggregateEvent is null ";
			Logger.error(TAG, msg);
			return false;
		}

		// validate origin
		if (!validateOrigin(aggregateEvent.getOrigin()))
		{
			msg = "origin invalid";
			Logger.error(TAG, msg);
			return false;
		}

		if (aggregateEvent.getCreationTimeStamp() == null || aggregateEvent.getCreationTimeStamp().isEmpty())
		{
			msg = "creationtimestamp empty";
			Logger.error(TAG, msg);
			return false;
		}

		if (aggregateEvent.getName() == null || aggregateEvent.getName().isEmpty())
		{
			msg = "name empty";
			Logger.error(TAG, msg);
			return false;
		}
		if (aggregateEvent.getBucketId() == null || aggregateEvent.getBucketId().isEmpty())
		{
			msg = "bucketid empty";
			Logger.error(TAG, msg);
			return false;
		}
		return true;
	}

	/**
	 * Checks for null, then appId, component and module in that order. Version is not required.
	 */
	public boolean validateOrigin(EventOrigin origin)
	{
		String msg = "";
		if (origin == null)
		{
			msg = "origin is null";
			Logger.error(TAG, msg);
			return false;
		}
		if (origin.getAppId() == null || origin.getAppId().isEmpty())
		{
			msg = "appid empty";
			Logger.error(TAG, msg);
			return false;
		}
		if (origin.getComponent() == null || origin.getComponent().isEmpty())
		{
			msg = "component empty";
			Logger.error(TAG, msg);
			return false;
		}
		if (origin.getModule() == null || origin.getModule().isEmpty())
		{
			msg = "module empty";
			Logger.error(TAG, msg);
			return false;
		}
		return true;
	}

	/**
	 * Both inputs are validated before anything is built, so toCategory never receives a null type
	 * here.
	 */
	public boolean sendRawEvent(EventOrigin origin, RawEvent event)
	{
		if (!validateOrigin(origin))
		{
			Logger.error(TAG, "Invalid Origin for event");
			return false;
		}

		if (!validateRawEvent(event))
		{
			Logger.error(TAG, "Invalid raw event");
			return false;
		}

		EventPayload ep = new EventPayload();
		ep.setTimestamp(event.getTimestamp());
		ep.setEventType(toCategory(event.getType()));

		ep.setCspEventTime(DeviceUtils2.getTimestamp());

		ep.setAppId("00000000-0000-0000-0000-000000000000");
		ep.setSourceId(origin.getAppId());

		// Example: origin module ui, component list and an event of type error named crash give
		// component ui.list, message error.crash and event type exception.
		ep.setComponent(origin.getModule() + "." + origin.getComponent());
		ep.setMessage(event.getType() + "." + event.getName());
		ep.setMethodName(origin.getVersion());
		// The error id and the attribute JSON are set only when present; otherwise those setters
		// are never called.
		String errorId = event.getAttribute("error_id");
		if (errorId != null)
		{
			ep.setErrorId(errorId);
		}
		if (event.getAttributes() != null && event.getAttributes().size() > 0)
		{
			ep.setAdditionalInfo(DataUtils.mapToJson(event.getAttributes()));
		}

		EventQueue eq = SdkManager.getBackgroundService();
		if (eq != null)
		{
			return eq.accepts(ep.buildEvent());
		}
		return false;
	}

	/**
	 * Checks for null, then name, timestamp and type. Attributes are optional.
	 */
	public boolean validateRawEvent(RawEvent event)
	{
		String msg = "";
		if (event == null)
		{
			msg = "raw event is null";
			Logger.error(TAG, msg);

			return false;

		}
		if (event.getName() == null || event.getName().isEmpty())
		{
			msg = "event name empty";
			Logger.error(TAG, msg);
			return false;
		}
		if (event.getTimestamp() == null || event.getTimestamp().isEmpty())
		{
			msg = "timestamp empty";
			Logger.error(TAG, msg);
			return false;
		}
		if (event.getType() == null || event.getType().isEmpty())
		{
			msg = "event type empty";
			Logger.error(TAG, msg);
			return false;
		}
		return true;
	}

	/**
	 * One AggregateEvent is filled once and sent up to twice, first as total and then as success.
	 * The success send reuses every other field, including the averages and the additional info.
	 */
	public boolean sendAggregatedEvent(TelemetryRecord aggregateEvent)
	{
		if (!validateAggregate(aggregateEvent))
		{
			Logger.error(TAG, "Invalid aggregated event ");
			return false;
		}

		EventQueue eq = SdkManager.getBackgroundService();
		if (eq == null)
		{
			return false;
		}

		boolean result = false;
		AggregateEvent ae = new AggregateEvent();
		ae.setTimestamp(aggregateEvent.getCreationTimeStamp());
		ae.setDatacenter("instru");
		ae.setCspEventTime(DeviceUtils2.getTimestamp());

		ae.setAppId("00000000-0000-0000-0000-000000000000");
		ae.setSourceId(aggregateEvent.getOrigin().getAppId());
		ae.setComponent(aggregateEvent.getOrigin().getModule() + "." + aggregateEvent.getOrigin().getComponent());
		ae.setMessage("total." + aggregateEvent.getType() + "." + aggregateEvent.getName());
		ae.setMethodName(aggregateEvent.getOrigin().getVersion());
		ae.setAdditionalInfo(aggregateEvent.getLastActiveEvent());
		// -1 marks a missing average. A present average is truncated toward zero by the long cast,
		// so 12.9 becomes 12.
		ae.setAverageRequestSize(-1L);
		Long value = 0L;

		TelemetryRecord.RatioCounter ratioCounter = aggregateEvent.getAverage("sizeinBytes");
		if (ratioCounter != null)
		{
			double average = ratioCounter.getAverage();
			ae.setAverageRequestSize((long) average);
		}
		ae.setAvgTime(-1L);
		ratioCounter = aggregateEvent.getAverage("timetakenms");
		if (ratioCounter != null)
		{
			double average = ratioCounter.getAverage();
			ae.setAvgTime((long) average);
		}
		value = 0L;
		ae.setCallCount(-1L);
		// A total of null or 0 sends nothing for the total. With a total of 5, one event is sent
		// with message total.<type>.<name> and call count 5.
		value = aggregateEvent.getCounter("total");
		if (value != null)
		{
			ae.setCallCount(value);
			if (value > 0L)
			{
				//send event for the total aggregate
				result = eq.accepts(ae.buildEvent());
			}
		}
		value = 0L;
		ae.setCallCount(-1L);
		value = aggregateEvent.getCounter("success");
		if (value != null)
		{
			ae.setMessage("success." + aggregateEvent.getType() + "." + aggregateEvent.getName());
			ae.setCallCount(value);
			if (value > 0L)
			{
				//send event for the success aggregate
				result = eq.accepts(ae.buildEvent());
			}
		}
		// Reflects only the last send attempted: the success send when its count is positive,
		// otherwise the total send, otherwise false.
		return result;
	}
}
