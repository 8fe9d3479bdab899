package messaging.records;

import app.api.model.BaseAttribute;

/**
 * Messaging event data
 */
public class MessagingEventData extends BaseAttribute { }
