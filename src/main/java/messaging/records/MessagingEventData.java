package messaging.records;

import platform.shared.common.data.storage.records.DataRecord;

/**
 * Messaging event data
 */
public class MessagingEventData extends DataRecord { }
