package messaging.records;

import platform.shared.common.data.storage.records.DataRecord;

/**
 * Messaging error data
 */
public class MessagingErrorData extends DataRecord { }
