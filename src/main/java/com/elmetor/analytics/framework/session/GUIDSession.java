package com.elmetor.analytics.framework.session;

import java.util.UUID;

/**
 * GUID session implementation.
 */
public class GUIDSession implements ISession {

  public long mSessionDuration = 0;
  public String mSessionId;

  public long lastUsedTime;

  /**
   * Create GUIDSession instance.
   *
   * @param sessionTimeoutInMillis the value in milliseconds
   */
  public GUIDSession(long sessionTimeoutInMillis) {
    mSessionDuration = sessionTimeoutInMillis;
  }

  /**
   * Creates a new session id or retrieve an existing one. The GUID is regenerated if more than the session duration
   * elapses since the last time this method was invoked.
   *
   * @return the session id
   */
  @Override
  public String getSessionId() {
    long currentTimestamp = System.currentTimeMillis();

    // A new id is made on first use, or when the gap since the previous call is longer than
    // mSessionDuration. A gap exactly equal to it keeps the id.
    if (mSessionId == null || (currentTimestamp - lastUsedTime) > mSessionDuration) {
      mSessionId = UUID.randomUUID().toString();
    }

    // Every call refreshes lastUsedTime, so steady calls keep the same id indefinitely.
    lastUsedTime = currentTimestamp;

    return mSessionId;
  }
}
