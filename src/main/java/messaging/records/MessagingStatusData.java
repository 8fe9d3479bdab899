package messaging.records;

import app.api.model.BaseAttribute;

/**
 * Messaging status data
 */
public class MessagingStatusData extends BaseAttribute { }
