/*
 * Models an event waiting in a queue, with a start timestamp, a ttl, a name and a category.
 * isExpired marks the event as expired once timestamp plus ttl has passed. The ORDERING comparator
 * uses that same sum to sort events, so those that expire soonest come first.
 */
package app.event.model;

import java.util.Comparator;

import app.data.DeviceUtils2;

// An event waiting in a queue.
public class QueuedEvent {
	/**
	 * Left at 0, isExpired compares the current time against the ttl alone.
	 */
	public long timestamp = 0;

	public int ttl = 0;

	public String eventName;

	public String category;

	public String getEventName() {
		return eventName;
	}

	public int getTtl() {
		return ttl;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	/**
	 * Strictly greater: with timestamp 100 and ttl 30 the event is live at 130 and expired at 131.
	 */
	public boolean isExpired(long currentTimestamp) {
		return currentTimestamp > (this.timestamp + this.ttl);
	}

	public String getCategory() {
		return this.category;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public static Comparator<QueuedEvent> ORDERING = new Comparator<QueuedEvent>() {
		@Override
		public int compare(QueuedEvent event1, QueuedEvent event2) {
			// Current time is read in seconds on each comparison, so timestamps are assumed to be
			// in seconds.
			long currentTimestamp = DeviceUtils2.getCurrentTimeSeconds();

			if (event1.isExpired(currentTimestamp) && event2.isExpired(currentTimestamp)) {
				// both expired: order by ttl only
				return event1.getTtl() - event2.getTtl();
			}
			// Orders by expiry time, earliest first: (100, 30) against (110, 10) gives 130 − 120 =
			// 10, so the second sorts first. The long difference is cast to int.
			return (int) ((event1.getTimestamp() + event1.getTtl()) - (event2.getTimestamp() + event2.getTtl()));
		}
	};
}
