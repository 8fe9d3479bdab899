/*
 * Replaces configured user attribute values with hashes and builds mapping records that pair each
 * hash with its original value. Columns from configuration are split into parent and child lists.
 * applyHash hashes parent columns and then child columns in place, storing hash-to-original pairs
 * through SharedPrefDbHelper. createAttributeMap treats the current values as hashes and looks
 * their originals up, so it expects the attributes to have been hashed first with hashEventType
 * true. Both steps honour a column's optional event-ID list.
 */
package com.elmetor.analytics.framework.hashing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Responsible for applying hashing on user attributes using any available hashing algorithm implementation.
 */
public class HashingManager {
    /**
     * Columns whose attributeType is not child; a configuration with child columns but no parent
     * column is rejected.
     */
    public List<HashVO> mParentHashedColumns;
    public List<HashVO> mChildHashedColumns;
    /**
     * Passed with every value to mHash, so all columns share it; when parent columns exist it must
     * not be empty.
     */
    public String mHashedID;
    public String mHashedAttributeEventType;
    public IHash mHash;
    public List<String> mHashedIndex;
    public Context mContext;
    public SharedPrefDbHelper sharedPrefDbHelper;
    public static final String TAG = "com.elmetor.analytics.framework.hashing.HashingManager";

    public HashingManager(Context context, IConfiguration configuration) throws InitializationException {
        this.mParentHashedColumns = new ArrayList<HashVO>();
        this.mChildHashedColumns = new ArrayList<HashVO>();
        mHash = new HashSHA256();
        this.mContext = context;
        sharedPrefDbHelper = new SharedPrefDbHelper(context);

        // initializeHashedColumn fills the lists created above, and initializeHashedIndex must
        // follow it because its check depends on the parent list already being filled.
        initializeHashedColumn(configuration);
        initializeHashedIndex(configuration);
    }

    /**
     * Builds one mapping record. It holds the parent's ID, hash and original value (looked up from
     * the stored pairs), then the child's ID, hash and original, or attr_type_id 0 when there is
     * no child, plus the app name under ref_app_id.
     */
    private Map<String, String> getAttributeObject(Map<String, String> eventAttibutes, String name, HashVO prentHashedColumn, HashVO childHashedColumn) {
        Map<String, String> attribtueObject = new HashMap<String, String>();
        attribtueObject.put("key_type_id", prentHashedColumn.getColumnID());
        attribtueObject.put("key_value", sharedPrefDbHelper.getAttribute((eventAttibutes.get(prentHashedColumn.getColumnName()))));
        attribtueObject.put("key_value_hash", eventAttibutes.get(prentHashedColumn.getColumnName()));
        if (childHashedColumn != null) {
            attribtueObject.put("attr_type_id", childHashedColumn.getColumnID());
            attribtueObject.put("attr_original_value", sharedPrefDbHelper.getAttribute((eventAttibutes.get(childHashedColumn.getColumnName()))));
            attribtueObject.put("attr_hash_value", eventAttibutes.get(childHashedColumn.getColumnName()));
        } else {
            attribtueObject.put("attr_type_id", "0");
        }
        attribtueObject.put("ref_app_id", name);
        return attribtueObject;
    }

    private void hashAttribute(Map<String, String> eventAttibutes, boolean hashEventType, HashVO column, String value)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // Null or blank values are left as they are and nothing is stored.
        if (value == null || value.trim().length() == 0) {
            return;
        }
        String hashedValue = mHash.getHashValue(getHashedID(), value);
        // The pair is persisted and IsAttributeMap is set to Yes on the event only when
        // hashEventType is set and the hash is new. The value is replaced with its hash either
        // way.
        if (hashEventType && !sharedPrefDbHelper.isExist(hashedValue)) {
            eventAttibutes.put("IsAttributeMap", "Yes");
            sharedPrefDbHelper.setAttribute(hashedValue, value);
        }
        eventAttibutes.put(column.getColumnName(), hashedValue);
    }

    private void initializeHashedColumn(IConfiguration configuration) throws InitializationException {
        // A missing hashedColumns list skips every check here and leaves both lists empty.
        List<IConfiguration> hashedColumns = configuration.getConfigurations("hashedColumns");
        if (hashedColumns != null) {
            for (IConfiguration key : hashedColumns) {
                HashVO column = new HashVO();
                column.setColumnName(key.getValue("columnName"));
                column.setColumnID(key.getValue("columnID"));
                column.setAttributeType(key.getValue("attributeType"));

                String attributeType = key.getValue("attributeType");

                List<String> values = key.getValues("hashedEvent");
                if (values != null && !values.isEmpty()) {
                    column.setHashedEvents(new HashSet<String>(key.getValues("hashedEvent")));
                }

                column.setAttributeType(attributeType);
                // Any attributeType other than child, null included, makes a parent column.
                if ("child".equalsIgnoreCase(attributeType)) {
                    mChildHashedColumns.add(column);
                } else {
                    mParentHashedColumns.add(column);
                }
            }

            if (mParentHashedColumns.size() == 0 && mChildHashedColumns.size() > 0) {
                throw new InitializationException("Initialization is failed as Parent Hashed Attribute is not defined.");
            }
            mHashedID = configuration.getValue("hashedID");
            mHashedAttributeEventType = configuration.getValue("hashedEventType");
            // With parent columns present, an empty hashedID or hashedEventType stops
            // initialization.
            if (mParentHashedColumns.size() > 0 && "".equals(mHashedID)) {
                throw new InitializationException("Initialization is failed as HashedID is not defined.");
            }
            if (mParentHashedColumns.size() > 0 && "".equals(mHashedAttributeEventType)) {
                throw new InitializationException("Initialization is failed as HashedEventType is not defined.");
            }
        }
    }

    private void initializeHashedIndex(IConfiguration configuration) throws InitializationException {
        mHashedIndex = configuration.getValues("hashDataIndex");
        if (mParentHashedColumns.size() > 0 && mHashedIndex == null) {
            throw new InitializationException("Initialization is failed as HashDataIndex is not defined.");
        }
    }

    /**
     * True when the column has no event list or the event carries no Event.UniqueId; otherwise the
     * event ID must be in the list.
     */
    private boolean isQualifiedAttributeToMap(Map<String, String> eventAttibutes, HashSet<String> hashedEvents) {
        if (hashedEvents != null && !hashedEvents.isEmpty()) {
            String eventId = eventAttibutes.get("Event.UniqueId");
            if (TextUtils.isEmpty(eventId)) {
                return true;
            }
            return hashedEvents.contains(eventId);
        }

        return true;
    }

    /**
     * Apply hash on attributes.
     */
    public Map<String, String> applyHash(Map<String, String> attributes, boolean hashEventType) {
        // Parents are hashed before children, and the same map is modified and returned.
        applyHashingOnAttributes(attributes, getParentHashedColumns(), hashEventType);
        applyHashingOnAttributes(attributes, getChildHashedColumns(), hashEventType);
        return attributes;
    }

    public void applyHashingOnAttributes(Map<String, String> eventAttibutes, List<HashVO> hashedColumns, boolean hashEventType) {
        try {
            if (hashedColumns == null) {
                return;
            }
            // Columns absent from the map are skipped, as are columns whose event list excludes
            // the current Event.UniqueId. An event without that ID is hashed for every present
            // column.
            for (HashVO column : hashedColumns) {
                if (!eventAttibutes.containsKey(column.getColumnName())) {
                    continue;
                }
                String value = eventAttibutes.get(column.getColumnName());
                if ((column.getHashedEvents() != null) && (!column.getHashedEvents().isEmpty())) {
                    String eventId = eventAttibutes.get("Event.UniqueId");
                    if (!TextUtils.isEmpty(eventId) && !column.getHashedEvents().contains(eventId)) {
                        continue;
                    }
                }
                hashAttribute(eventAttibutes, hashEventType, column, value);
            }
        } catch (NoSuchAlgorithmException e) {
            // A hashing failure ends the whole loop, so later columns in this list keep their
            // original values; the error is logged only in debug mode.
            if (AnalyticsContext.getContext().isDebug()) {
                Log.d(TAG, e.getMessage());
            }
        } catch (UnsupportedEncodingException e) {
            if (AnalyticsContext.getContext().isDebug()) {
                Log.d(TAG, e.getMessage());
            }
        }
    }

    public List<HashVO> getChildHashedColumns() {
        return mChildHashedColumns;
    }

    public String getHashedAttributeEventType() {
        return mHashedAttributeEventType;
    }

    /**
     * Get the hashedID mapping.
     *
     * @return the hashedID mapping.
     */
    public String getHashedID() {
        return mHashedID;
    }

    /**
     * Get all hashed indexes/attributes.
     *
     * @return the hashed indexes/attributes list.
     */
    public List<String> getHashedIndex() {
        return mHashedIndex;
    }

    /**
     * Get all parent hashed column mapping.
     *
     * @return the list of {@link HashVO}.
     */
    public List<HashVO> getParentHashedColumns() {
        return mParentHashedColumns;
    }

    /**
     * Returns an empty list when no parent column qualifies.
     */
    public ArrayList<Map<String, String>> createAttributeMap(Map<String, String> eventAttributes, String nameOfApp) {
        ArrayList<Map<String, String>> attributeList = new ArrayList<Map<String, String>>();

        // For example, a parent P with children C1 and C2, where only C1 has a value, yields one
        // record (P, C1). If neither child has a value, it yields one record (P) with attr_type_id
        // 0.
        for (HashVO prentHashedColumn : getParentHashedColumns()) {

            String value = eventAttributes.get(prentHashedColumn.getColumnName());
            // A parent with no value, or one not qualified for this event, produces no record, and
            // its children are not considered.
            if (value == null || value.trim().length() == 0 || !isQualifiedAttributeToMap(eventAttributes, prentHashedColumn.getHashedEvents())) {
                continue;
            }
            boolean isChildAdded = false;
            if (getChildHashedColumns() != null && getChildHashedColumns().size() != 0) {

                // Each qualifying child with a value adds its own record, so one parent can
                // produce several records.
                for (HashVO childHashedColumn : getChildHashedColumns()) {
                    if (!isQualifiedAttributeToMap(eventAttributes, childHashedColumn.getHashedEvents())) {
                        continue;
                    }
                    value = eventAttributes.get(childHashedColumn.getColumnName());
                    if (value == null || value.trim().length() == 0) {
                        continue;
                    } else {
                        isChildAdded = true;
                    }
                    attributeList.add(getAttributeObject(eventAttributes, nameOfApp, prentHashedColumn, childHashedColumn));
                }
            }
            if (!isChildAdded) {
                attributeList.add(getAttributeObject(eventAttributes, nameOfApp, prentHashedColumn, null));
            }
        }

        return attributeList;
    }
}
