package messaging.records;

import platform.shared.common.data.storage.records.DataRecord;

/**
 * Messaging status data
 */
public class MessagingStatusData extends DataRecord { }
