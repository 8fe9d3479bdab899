/*
 * Value holder for one configured hashed column. It keeps the attribute key whose value gets
 * hashed, its ID, whether it is a child or a parent column, and an optional set of event IDs that
 * limits which events it applies to.
 */
package com.elmetor.analytics.framework.hashing;

import java.util.HashSet;

public class HashVO {

    public String columnName;
    public String columnID;
    public String attributeType;
    public HashSet<String> hashedEvents;

    public String getAttributeType() {
        return attributeType;
    }

    public String getColumnID() {
        return columnID;
    }

    public String getColumnName() {
        return columnName;
    }

    public HashSet<String> getHashedEvents() {
        return hashedEvents;
    }

    public void setAttributeType(String attributeType) {
        this.attributeType = attributeType;
    }

    public void setColumnID(String columnID) {
        this.columnID = columnID;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setHashedEvents(HashSet<String> hashedEvents) {

        this.hashedEvents = hashedEvents;
    }
}
