/*
 * Composite key that identifies one aggregated telemetry record by event name, bucket and origin,
 * and is used as the key of the store's LRU cache and of its merge map. Equality requires the
 * name, the bucket and the origin's module, app id and component to be non-null and equal on both
 * sides. hashCode joins the same fields with dashes and hashes that string, so keys that are equal
 * always hash alike.
 */
package telemetry.aggregation;

public class RecordKey {
    public String name;
    public EventOrigin origin;
    public String bucketId;

    public RecordKey() {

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
     * @param origin the origin to set
     */
    public void setOrigin(EventOrigin origin) {
        this.origin = origin;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    public EventOrigin getOrigin() {
        return origin;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if ((obj == null) || (obj.getClass() != RecordKey.class))
            return false;
        RecordKey key = (RecordKey) obj;
        // A key whose origin is null equals only the very same instance, through the identity
        // check above, so a freshly built key with a null origin never matches a stored entry.
        if ((origin == null) || (key.getOrigin() == null))
            return false;
        // Each part counts only when the field on this side is non-null, so a null name or bucket
        // makes two otherwise matching keys unequal.
        boolean funcEquals = (name != null) && (name.equals(key.getName()));
        boolean bucketTypeEquals = (bucketId != null)
                && (bucketId.equals(key.getBucketId()));
        boolean moduleEquals = (origin.getModule() != null)
                && (key.getOrigin().getModule() != null)
                && (origin.getModule().equals(key.getOrigin().getModule()));
        boolean appidEquals = (origin.getAppId() != null)
                && (key.getOrigin().getAppId() != null)
                && (origin.getAppId().equals(key.getOrigin().getAppId()));
        boolean compEquals = (origin.getComponent() != null)
                && (key.getOrigin().getComponent() != null)
                && (origin.getComponent().equals(key.getOrigin().getComponent()));
        return funcEquals && bucketTypeEquals && moduleEquals && appidEquals && compEquals;

    }

    @Override
    public int hashCode() {

        // The origin's version is left out, so origins that differ only in version hash alike; a
        // null field appends the text null rather than throwing.
        StringBuilder hashString = new StringBuilder();
        hashString.append(bucketId + "-");
        if (origin != null) {
            hashString.append(origin.getAppId() + "-");
            hashString.append(origin.getModule() + "-");
            hashString.append(origin.getComponent() + "-");
        }
        hashString.append(name);
        return hashString.toString().hashCode();
    }

}
