package messaging.records;

import app.api.model.BaseAttribute;

/**
 * Messaging error data
 */
public class MessagingErrorData extends BaseAttribute { }
