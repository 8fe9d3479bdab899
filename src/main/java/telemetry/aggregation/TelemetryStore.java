/*
 * Aggregates telemetry in memory and moves it through a persistent event store for upload.
 * recordMetric and recordEvent fold each incoming item into a TelemetryRecord held in an LRU cache
 * keyed by RecordKey. flush writes the cached records to the event store as JSON and empties the
 * cache once the write succeeds. uploadTelemetry flushes, reads every stored record back, merges
 * those with equal keys, clears the store and sends one aggregated event per merged record. A
 * single fair ReentrantLock guards each of these steps; because it is reentrant, uploadTelemetry
 * can call flush and loadRecords while already holding it.
 */
package telemetry.aggregation;

import android.app.ActivityManager;
import android.content.Context;

import androidx.collection.LruCache;

import app.model.RegexResult;

import app.logging.Logger;

import app.data.DataUtils;
import app.data.DeviceUtils2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class TelemetryStore {
    public static final String TAG = "c";

    /**
     * The fair lock hands itself to the longest-waiting thread; every cache and event-store access
     * in this class takes it.
     */
    public ReentrantLock lock = new ReentrantLock(true);

    public Context context;

    /**
     * A record evicted by the LRU limit before a flush is dropped, not persisted.
     */
    public LruCache<RecordKey, TelemetryRecord> cache;

    public EventStore newEventStore() {
        return new EventStore(context);
    }

    public TelemetryStore(Context context) {
        this.context = context;
        // The memory class in MB times 1 MiB, divided by 32. A 256 MB class gives 8,388,608.
        // Without a sizeOf override this limits the entry count.
        int cacheSize = ((ActivityManager) context.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass()
                * (1024 * 1024) / 32;
        cache = new LruCache<RecordKey, TelemetryRecord>(cacheSize);
    }

    /**
     * Counts one raw event. The key name is the event name, and the bucket is the event timestamp
     * read as epoch seconds. On success it returns the record's new "total".
     */
    public RegexResult<Long> recordMetric(EventOrigin origin,
                                          RawEvent rawEvent) {

        // The result starts unsuccessful, so every early return reports failure and carries no
        // value.
        RegexResult<Long> result = new RegexResult<Long>();
        Long count = 0L;
        if ((origin == null) || (rawEvent == null) || (rawEvent.getTimestamp() == null)
                || (rawEvent.getTimestamp().isEmpty()))
            return result;
        try {
            lock.lock();
            RecordKey key = new RecordKey();
            key.setOrigin(origin);
            key.setName(rawEvent.getName());
            // The key's bucket comes from the event's own timestamp, so events with the same name
            // and origin on different days go into separate records.
            key.setBucketId(TelemetryRecord.toBucketId(rawEvent.getTimestamp()));

            // A non-numeric timestamp yields an empty bucket, so nothing is recorded and the
            // result stays unsuccessful. The finally block still releases the lock.
            if ((key.getBucketId() == null) || (key.getBucketId().isEmpty()))
                return result;
            // A new record's own bucketId comes from DeviceUtils2.getTimestamp rather than from
            // the event, and loadRecords later rebuilds keys from that stored bucketId.
            TelemetryRecord sample = cache.get(key);
            if (sample == null) {
                sample = new TelemetryRecord();
                sample.setCreationTimeStamp(DeviceUtils2.getTimestamp());
                sample.setBucketId(TelemetryRecord.toBucketId(sample.getCreationTimeStamp()));
                sample.setOrigin(key.getOrigin());
                sample.setName(key.getName());
                sample.setType(rawEvent.getType());
            }
            // put the metric
            count = sample.incrementCounter("total", 1);

            // Now update only the summary info only
            if (rawEvent.getType() != null) {
                // The type match ignores case. A binary event adds 1 to success only when
                // is_success is exactly the string 1 and adds 0 otherwise, which still creates the
                // counter, so success over total gives the success rate.
                if (rawEvent.getType().equalsIgnoreCase("binary")) {
                    String issuccess = DataUtils.getFromMap(rawEvent.getAttributes(),
                            "is_success");
                    sample.incrementCounter("success",
                            (issuccess == null || !"1".equals(issuccess)) ? 0 : 1);

                }

                // A timed event feeds time_taken into the timetakenms average; a missing, empty or
                // non-integer value leaves the average untouched while total has already been
                // counted.
                if (rawEvent.getType().equalsIgnoreCase("timed")) {
                    String timeTaken = DataUtils.getFromMap(rawEvent.getAttributes(),
                            "time_taken");
                    if (timeTaken != null && !timeTaken.isEmpty()) {
                        try {
                            sample.recordAverage("timetakenms", Long.valueOf(timeTaken));
                        } catch (NumberFormatException e) {
                            // A time taken that is not an integer is not averaged.
                        }
                    }
                }
            }
            // The latest event's attributes replace the diagnostic snapshot, so each record keeps
            // only the most recent one.
            String diag = DataUtils.mapToJson(rawEvent.getAttributes());
            sample.setLastActiveEvent(diag);
            // Putting the record back also marks it as most recently used for eviction.
            cache.put(key, sample);
        } finally {
            lock.unlock();
        }

        // Reached only when no early return ran, so success always comes with the new total.
        result.setSuccess(true);
        result.setValue(count);
        return result;
    }

    /**
     * Mirrors recordMetric for batch metadata: the app version becomes the record name and the
     * device id is read as epoch seconds for the bucket, so a non-numeric device id records
     * nothing.
     */
    public RegexResult<Long> recordEvent(EventOrigin origin,
                                         BatchMetadata metadata) {
        RegexResult<Long> result = new RegexResult<Long>();
        Long count = 0L;
        if ((origin == null) || (metadata == null)
                || (metadata.getAppVersion() == null)
                || (metadata.getAppVersion().isEmpty()))
            return result;
        try {
            lock.lock();
            RecordKey key = new RecordKey();
            key.setOrigin(origin);
            key.setName(metadata.getAppVersion());
            key.setBucketId(TelemetryRecord.toBucketId(metadata.getDeviceId()));

            if ((key.getBucketId() == null) || (key.getBucketId().isEmpty()))
                return result;
            TelemetryRecord sample = cache.get(key);
            if (sample == null) {
                sample = new TelemetryRecord();
                sample.setCreationTimeStamp(DeviceUtils2.getTimestamp());
                sample.setBucketId(TelemetryRecord.toBucketId(sample.getCreationTimeStamp()));
                sample.setOrigin(key.getOrigin());
                sample.setName(key.getName());
                sample.setType(metadata.getSessionId());
            }
            count = sample.incrementCounter("total", 1);

            // Now update only the summary info only
            if (metadata.isEnabled()) {
                // An enabled batch counts a success and feeds start time and last sent time into
                // the timetakenms and sizeinBytes averages; a disabled one only makes sure the
                // success counter exists.
                sample.incrementCounter("success", 1);
                sample.recordAverage("timetakenms", metadata.getStartTime());
                sample.recordAverage("sizeinBytes", metadata.getLastSentTime());
            } else
                sample.incrementCounter("success", 0);

            sample.setLastActiveEvent(DataUtils.mapToJson(metadata.getProperties()));
            cache.put(key, sample);
        } finally {
            lock.unlock();
        }
        result.setSuccess(true);
        result.setValue(count);
        return result;
    }

    /**
     * Parses each stored JSON record, skips any that fails to load, and merges records with equal
     * keys into the first one seen; a null list gives an empty map.
     */
    public final HashMap<RecordKey, TelemetryRecord> loadRecords(
            ArrayList<String> pairs) {
        lock.lock();

        try {
            HashMap<RecordKey, TelemetryRecord> map = new HashMap<RecordKey, TelemetryRecord>();
            if (pairs == null)
                return map;

            for (String p : pairs) {
                TelemetryRecord sample = new TelemetryRecord();
                if (sample.loadFromJson(p) != true)
                    continue;

                RecordKey key = new RecordKey();
                key.setOrigin(sample.getOrigin());
                key.setBucketId(sample.getBucketId());
                key.setName(sample.getName());

                if (map.containsKey(key)) {
                    // Aggregate the entries
                    TelemetryRecord existing = map.get(key);
                    // Totals and success counts are summed exactly.
                    Long count = sample.getCounter("total");
                    if (count != null)
                        existing.incrementCounter("total", count.longValue());
                    count = sample.getCounter("success");
                    if (count != null)
                        existing.incrementCounter("success", count.longValue());

                    // Averages are merged as means: the other record's mean is added as one
                    // sample, so existing 40 over 4 merged with 30 over 1 gives (40 + 30) / 5 =
                    // 14.
                    TelemetryRecord.RatioCounter average = sample.getAverage("timetakenms");
                    if (average != null)
                        existing.recordAverage("timetakenms", average.getAverage());

                    average = sample.getAverage("sizeinBytes");
                    if (average != null)
                        existing.recordAverage("sizeinBytes", average.getAverage());

                    // A later non-empty diagnostic snapshot replaces the earlier one.
                    String diag = sample.getLastActiveEvent();
                    if (diag != null && !diag.isEmpty())
                        existing.setLastActiveEvent(diag);

                    map.put(key, existing);
                } else
                    map.put(key, sample);
            }
            return map;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Does no setup beyond logging and always returns true.
     */
    public boolean init() {
        Logger.info(TAG, "Init aggregation model");

        return true;
    }

    /**
     * Returns false when nothing is stored; the event store is cleared as soon as its records are
     * in memory, before any of them is sent.
     */
    public boolean uploadTelemetry() {
        Logger.info(TAG, "upload telemetry store to instru event");

        try {
            lock.lock();
            // Flushing first moves the cached records into the store, so this read covers both
            // older and newly recorded data; if that write fails, the cache keeps those records
            // and they miss this upload.
            flush();

            EventStore eventstore = newEventStore();
            // Load the records
            ArrayList<String> pairs = eventstore.retrieveEvents();
            HashMap<RecordKey, TelemetryRecord> records = loadRecords(pairs);
            Logger.info(TAG, "clearing telemetry store as they r copied to memory events map");
            eventstore.clearEvents();
            if (records == null || records.isEmpty()) {
                Logger.info(TAG, "No telemetry events to upload");
                return false;
            }
            for (TelemetryRecord rm : records.values()) {
                EventValidator evalidator = new EventValidator(context);
                evalidator.sendAggregatedEvent(rm);
            }
        } finally {
            lock.unlock();
        }

        return true;
    }

    /**
     * Always returns true; the cache is evicted only after storeEvents succeeds, so a failed write
     * keeps the records for the next flush.
     */
    public boolean flush() {
        try {
            lock.lock();

            if (cache.size() != 0) {
                Map<RecordKey, TelemetryRecord> AVList = cache
                        .snapshot();
                ArrayList<String> pairs = new ArrayList<String>();

                for (TelemetryRecord rm : AVList.values()) {
                    pairs.add(rm.toJson().toString());
                }
                EventStore eventstore = new EventStore(context);
                // Now store the records in event store
                if (eventstore.storeEvents(pairs)) {
                    cache.evictAll(); // clear all
                }
            }
        } finally {
            lock.unlock();
        }

        return true;
    }
}
