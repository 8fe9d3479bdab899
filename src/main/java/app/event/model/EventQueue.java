package app.event.model;

import app.error2.ErrorInfo;

/**
 * A queue that decides what it accepts, either a full Event or a QueuedEvent, and hands out the
 * next pending entry.
 */
public interface EventQueue {
  
  /**
   * Check whether event is accepted by the queue.
   * @param event
   * @return {@code true} if event can be accepted for processing, otherwise {@code false}
   */
  boolean accepts(Event event);

  /**
   * Check whether event is accepted by the queue.
   * @param event
   * @return {@code true} if event can be accepted for processing, otherwise {@code false}
   */
  boolean accepts(QueuedEvent event);
  
  /**
   * Provides the next event that needed to be processed
   */
  QueuedEvent getPending();
  
  /**
   * Retrieve the error information of the queue provider
   * @return Config error
   */
  ErrorInfo getConfig();
}
