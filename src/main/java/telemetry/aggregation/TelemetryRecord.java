/*
 * Holds one aggregated telemetry record: its identity (name, origin, bucket), its type, two
 * timestamps, named long counters and named running averages. The counter and average maps are
 * created lazily on their first update. toJson writes the record as a flat JSON object and
 * loadFromJson reads the same keys back, with the averages nested under avgcounters as
 * numerator/denominator objects that RatioCounter parses itself. toBucketId turns epoch seconds
 * into a yyyyMMdd day string, which groups records by day.
 */
package telemetry.aggregation;

import app.json.reader.JsonReader;

import app.logging.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TelemetryRecord {
    public static final String TAG = "a";
    public String name;
    public EventOrigin origin;
    public String bucketId;
    public String type;

    public String creationTimeStamp;

    public String lastActiveEvent;
    public HashMap<String, Long> numericCounters;

    /**
     * A running mean kept as a sum (numerator) and a sample count (denominator); it is an inner
     * class, so each instance belongs to an enclosing record, which newAverage and recordAverage
     * provide.
     */
    public class RatioCounter {
        public double numerator = 0;
        public double denominator = 0;

        /**
         * On any exception it logs and returns false; a field read before the failure keeps its
         * new value.
         */
        public boolean loadFromJson(String json) {
            JsonReader jsonParser = newJsonHelper();

            try {
                jsonParser.loadJson(json, false);
                numerator = jsonParser.getDouble("numerator", false, false);
                denominator = jsonParser.getDouble("denominator", false, false);

                return true;
            } catch (Exception e) {
                Logger.error(TelemetryRecord.getTag(), "Exception in load :" + e.getMessage());
            }

            return false;
        }

        /**
         * @return the numerator
         */
        public double getNumerator() {
            return numerator;
        }

        /**
         * @param numerator the numerator to set
         */
        public void setNumerator(double numerator) {
            this.numerator = numerator;
        }

        /**
         * @return the denominator
         */
        public double getDenominator() {
            return denominator;
        }

        /**
         * @param denominator the denominator to set
         */
        public void setDenominator(double denominator) {
            this.denominator = denominator;
        }

        public double getAverage() {
            // A zero or negative count returns 0 instead of dividing: numerator 30 with
            // denominator 0 gives 0, while 30 over 3 gives 10.
            if (denominator <= 0)
                return 0;
            return numerator / denominator;
        }

        public JSONObject toJson() {
            JSONObject parse = newJsonObject();
            try {
                parse.put("numerator", numerator);
                parse.put("denominator", denominator);

            } catch (JSONException e) {
                Logger.error(TelemetryRecord.getTag(), "Exception in toJSON " + e.getMessage());
            }
            return parse;
        }
    }

    public HashMap<String, RatioCounter> averageCounters;

    /**
     * Reads the string as epoch seconds and formats that day in the default time zone as yyyyMMdd;
     * a null or non-numeric input, or any other failure, is logged and returns an empty string,
     * which callers treat as no bucket.
     */
    public static String toBucketId(String dateInEpoch) {
        try {
            long epoch = Long.parseLong(dateInEpoch);
            // Multiplying by 1000 converts seconds to the milliseconds Date expects, so 86400
            // becomes 86,400,000 ms.
            Date date = new java.util.Date(epoch * 1000L);
            // the format of your date
            SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMdd");
            return sdf.format(date);
        } catch (NumberFormatException ne) {
            Logger.error(TAG, "NumberFormatException in getBucketId :" + ne.getMessage());
        } catch (Exception ex) {
            Logger.error(TAG, "Exception in getBucketId :" + ex.getMessage());
        }
        return "";
    }

    public static String getTag() {
        return TAG;
    }

    public RatioCounter newAverage() {
        return new RatioCounter();
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the bucketId
     */
    public String getBucketId() {
        return bucketId;
    }

    /**
     * @param bucketId the bucketId to set
     */
    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    /**
     * @return the creationTimeStamp
     */
    public String getCreationTimeStamp() {
        return creationTimeStamp;
    }

    /**
     * @param creationTimeStamp the creationTimeStamp to set
     */
    public void setCreationTimeStamp(String creationTimeStamp) {
        this.creationTimeStamp = creationTimeStamp;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the origin
     */
    public EventOrigin getOrigin() {
        return origin;
    }

    /**
     * @param origin the origin to set
     */
    public void setOrigin(EventOrigin origin) {
        this.origin = origin;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the lastActiveEvent
     */
    public String getLastActiveEvent() {
        return lastActiveEvent;
    }

    /**
     * @param lastActiveEvent the lastActiveEvent to set
     */
    public void setLastActiveEvent(String lastActiveEvent) {
        this.lastActiveEvent = lastActiveEvent;
    }

    /**
     * Adds value to the named counter, treating a missing counter as 0, and returns the new total:
     * a counter at 4 plus 1 stores and returns 5. Adding 0 still creates the key, so the counter
     * then shows up in toJson.
     */
    public long incrementCounter(String key, long value) {
        if (numericCounters == null) {
            numericCounters = new HashMap<String, Long>();
        }

        long prevCount = 0;
        if (numericCounters.containsKey(key))
            prevCount = numericCounters.get(key);

        prevCount += value;
        numericCounters.put(key, prevCount);
        return prevCount;
    }

    /**
     * Returns null rather than 0 when the counter or the whole map is absent, so callers can tell
     * an unrecorded counter from a zero one.
     */
    public Long getCounter(String key) {
        Long count = null;
        if (numericCounters != null && numericCounters.containsKey(key)) {
            count = numericCounters.get(key);
        }

        return count;
    }

    public RatioCounter getAverage(String key) {
        RatioCounter av = null;
        if (averageCounters != null && averageCounters.containsKey(key)) {
            av = averageCounters.get(key);
        }
        return av;
    }

    /**
     * Adds one sample to the named average and returns the updated mean: after 10 and 20,
     * recording 30 gives numerator 60, denominator 3, result 20.
     */
    public double recordAverage(String key, double value) {
        if (averageCounters == null) {
            averageCounters = new HashMap<String, RatioCounter>();
        }

        RatioCounter current = null;

        if (averageCounters != null && averageCounters.containsKey(key))
            current = averageCounters.get(key);

        if (current == null) {
            current = new RatioCounter();
        }

        current.setNumerator(current.getNumerator() + value);
        current.setDenominator(current.getDenominator() + 1);

        // Needed to store a newly created counter; for an existing one it puts back the same
        // object.
        averageCounters.put(key, current);
        return current.getAverage();
    }

    /**
     * Overwrites the fields from the JSON and always builds a new origin, even when no origin keys
     * are present; any exception returns false and leaves the fields already read overwritten.
     */
    public boolean loadFromJson(String json) {
        JsonReader jsonParser = newJsonHelper();

        try {
            jsonParser.loadJson(json, false);
            type = jsonParser.getStringOrNull("type");
            name = jsonParser.getStringOrNull("name");

            origin = new EventOrigin();
            origin.setModule(jsonParser.getStringOrNull("origin_module"));
            origin.setComponent(jsonParser.getStringOrNull("origin_component"));
            // The origin's version is stored under origin_location, the same key toJson writes.
            origin.setVersion(jsonParser.getStringOrNull("origin_location"));
            origin.setAppId(jsonParser.getStringOrNull("origin_appid"));
            bucketId = jsonParser.getStringOrNull("bucketId");

            creationTimeStamp = jsonParser.getStringOrNull("creationTimeStamp");
            lastActiveEvent = jsonParser.getStringOrNull("lastActiveEvent");

            numericCounters = jsonParser.getLongMap("numericCounters", false);

            HashMap<String, String> averages = jsonParser.getStringMap("avgcounters",
                    false);
            // averageCounters is replaced only when the JSON has entries, so an empty or missing
            // avgcounters leaves the earlier map in place; an entry that fails to parse is skipped
            // instead of failing the whole load.
            if (averages != null && averages.size() > 0) {
                averageCounters = new HashMap<String, RatioCounter>();
                for (Map.Entry<String, String> entry : averages.entrySet()) {
                    RatioCounter ratio = newAverage();
                    String key = entry.getKey();
                    if (ratio.loadFromJson(entry.getValue()))
                        averageCounters.put(key, ratio);
                }
            }
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "Exception in load :" + e.getMessage());
        }

        return false;
    }

    /**
     * Factory methods used by loading and serialization, RatioCounter's included, so each call
     * gets a fresh reader or object.
     */
    public JsonReader newJsonHelper() {
        return new JsonReader();
    }

    public JSONObject newJsonObject() {
        return new JSONObject();
    }

    /**
     * Writes every field under the key loadFromJson reads; org.json's put removes a key given
     * null, so null fields, including all origin fields when origin is null, are left out, and
     * empty counter maps are omitted altogether.
     */
    public JSONObject toJson() {
        JSONObject json = newJsonObject();

        try {
            json.put("type", type);
            json.put("name", name);
            json.put("origin_component", origin == null ? null : origin.getComponent());
            json.put("origin_location", origin == null ? null : origin.getVersion());
            json.put("origin_appid", origin == null ? null : origin.getAppId());
            json.put("origin_module", origin == null ? null : origin.getModule());
            json.put("bucketId", bucketId);

            json.put("creationTimeStamp", creationTimeStamp);

            json.put("lastActiveEvent", lastActiveEvent);

            if (numericCounters != null && numericCounters.size() > 0) {
                JSONObject counters = new JSONObject();
                for (String key : numericCounters.keySet()) {
                    counters.put(key, numericCounters.get(key));
                }
                json.put("numericCounters", counters);
            }

            if (averageCounters != null && averageCounters.size() > 0) {
                JSONObject averages = new JSONObject();
                for (String key : averageCounters.keySet()) {
                    // Each average is nested as its numerator/denominator pair, which keeps the
                    // sample count and not only the mean.
                    JSONObject sample = averageCounters.get(key).toJson();
                    averages.put(key, sample);

                }
                json.put("avgcounters", averages);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Exception in toJSON " + e.getMessage());
        }
        return json;
    }

}
