package com.elmetor.analytics.framework.sink;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.framework.broadcast.ISink;
import com.elmetor.analytics.framework.broadcast.ISinkManager;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.framework.utility.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for initializing the Telemetry sinks.
 */
public class TelemetrySinkManager implements ISinkManager {

  public static final String KEY_FULL_NAME = "typeFullName";

  public final List<ISink> sinks = new ArrayList<ISink>();

  /**
   * Simple constructor.<br> Used to iterate through the telemetrySinks configuration keys and create any existing
   * sinks that wish to be initialized.
   *
   * @param trackerEngineConfiguration the configuration
   * @param telemetrySinks the sink configurations
   */
  public TelemetrySinkManager(Context context, IConfiguration trackerEngineConfiguration,
                              List<IConfiguration> telemetrySinks) throws InitializationException {
    if (telemetrySinks == null) {
      throw new InitializationException("Invalid configuration - <telemetrySinks> key is not found!");
    }
    if (telemetrySinks.size() == 0) {
      throw new InitializationException("Invalid configuration - <telemetrySinks> list is Empty!");
    }

    // Any bad entry aborts the whole construction, including sinks already built from earlier
    // entries.
    for (IConfiguration configuration : telemetrySinks) {
      String fullName = configuration.getValue(KEY_FULL_NAME);
      if (TextUtils.isEmpty(fullName)) {
        throw new InitializationException("Invalid configuration - <telemetrySinks> typeFullName is missing!");
      }

      TelemetrySink sink = null;
      try {
        // The cast means typeFullName must name a TelemetrySink subclass. Any other type is caught
        // below and reported as an invalid typeFullName.
        sink = (TelemetrySink) Utility.createObject(fullName, context, configuration);
      } catch (Exception ex) {
        // When the cause is an InitializationException, its message and stack trace are kept, so
        // the sink's own reason reaches the caller instead of the generic message.
        if (ex.getCause() instanceof InitializationException) {
          InitializationException rethrown = new InitializationException(ex.getCause().getMessage(), ex);
          rethrown.setStackTrace(ex.getCause().getStackTrace());
          throw rethrown;
        }
        throw new InitializationException("Invalid configuration - <telemetrySinks> typeFullName <" + fullName + "> is invalid!");
      }

      // A sink that could not be created is skipped
      if (sink != null) {
        sinks.add(sink);
      }
    }
  }

  /**
   * Gets the supported Telemetry Sink objects.
   *
   * @return the sinks
   */
  @Override
  public List<ISink> getSinks() {
    return sinks;
  }
}
