package com.elmetor.analytics.framework.session;

/**
 * Session of the tracked events.
 */
public interface ISession {

  /**
   * @return the id of the current session.
   */
  String getSessionId();
}
