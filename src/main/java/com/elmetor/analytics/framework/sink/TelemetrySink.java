package com.elmetor.analytics.framework.sink;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.framework.broadcast.ISink;
import com.elmetor.analytics.framework.broadcast.ITrackingItem;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.framework.filter.AttributeFilter;
import com.elmetor.analytics.framework.filter.AttributeFilterManager;
import com.elmetor.analytics.framework.filter.FilterContext;
import com.elmetor.analytics.framework.filter.IConditionCollection;
import com.elmetor.analytics.framework.filter.RegexConditionCollection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * A base class for TelemetrySink that sends data to specific endpoint.
 */
public abstract class TelemetrySink implements ISink {

  public static final String TAG = "TelemetrySink";
  public final static String HIGH_LEVEL_HIT_TYPE = "Event.Type";
  public final static String EVENT_TYPE_USER_ATTRIBUTE = "User_Attribute";

  public final static String REGEX_ESCAPE_SEQUENCE = "(\\r\\n|\\r|\\n|\\u0001)";
  public final static String ESCAPE_SEQUENCE_REPLACEMENT = " ";

  public static final String FILTER = "filter";
  public static final String CONDITIONS = "conditions";
  public static final String TYPE = "type";
  public static final String INCLUDE = "include";
  public static final String EXCLUDE = "exclude";

  public final Context mContext;
  public IConfiguration mConfiguration;
  public String name;

  public Map<String, String> mKeyMap = new HashMap<>();
  public IConditionCollection conditions;
  public boolean isIncludeFilter = false;

  // Key for telemetry sink
  public static final String ATTRIBUTE_FILTER = "attributeFilter";
  public static final String ATTRIBUTES_KEYS = "attributes";
  public static final String ATTRIBUTE_FILTER_TYPE = "type";

  public AttributeFilter attributeFilter; // the filter that does all the filtering work

  public TelemetrySink(Context context, IConfiguration configuration) throws InitializationException {
    mContext = context;

    try {
      initialize(configuration);
      initializeFilter(configuration.getConfiguration(FILTER));
      FilterContext filterContext = initializeAttributeFilter(configuration.getConfiguration(ATTRIBUTE_FILTER));
      // It's null when no attribute filter is configured, or its type or attributes are missing
      if (filterContext != null) {
        attributeFilter = new AttributeFilterManager(filterContext);
      }
    } catch (InitializationException ex) {
      InitializationException rethrown = new InitializationException(ex.getMessage());
      rethrown.setStackTrace(ex.getStackTrace());
      throw rethrown;
    }
  }

  private void initialize(IConfiguration configuration) {
    if (configuration == null) {
      throw new NullPointerException("Cannot initialize Telemetry Sink with null configuration.");
    }

    mConfiguration = configuration;
    mKeyMap = defaultKeyMap();
    name = this.mConfiguration.getValue("name");

    if (name == null || "".equals(name)) {
      return;
    }

    List<IConfiguration> keyMap = this.mConfiguration.getConfigurations("keyMap");

    if (keyMap != null) {
      initializeKeyMap(keyMap);
    }

    IConfiguration configurationOptions = this.mConfiguration.getConfiguration("options");

    if (configurationOptions != null) {
      initializeOptions(configurationOptions);
    }
  }

  private FilterContext initializeAttributeFilter(IConfiguration configuration) {
    if (configuration == null) {
      return null;
    }
    FilterContext filterContext = null;
    String type = configuration.getValue(ATTRIBUTE_FILTER_TYPE);
    List<String> attributes = configuration.getValues(ATTRIBUTES_KEYS);
    if (!TextUtils.isEmpty(type)
        && (attributes != null && attributes.size() > 0)) {
      filterContext = new FilterContext();
      filterContext.setType(type);
      // The way we are doing here, the duplicated key will be removed if there are more than one. But this
      // does not matter.
      filterContext.setAttributes(new HashSet<>(attributes));
    }
    return filterContext;
  }

  /**
   * initializeFilter(<FILTER_JSON_NODE>)
   */
  private void initializeFilter(IConfiguration configuration) {
    if (configuration == null || configuration.getConfigurations(CONDITIONS) == null
        || configuration.getConfigurations(CONDITIONS).size() <= 0) {
      return;
    }
    if (configuration.getValue(TYPE) == null || "".equalsIgnoreCase(configuration.getValue(TYPE))) {
      return;
    }
    if (INCLUDE.equalsIgnoreCase(configuration.getValue(TYPE)) == false
        && EXCLUDE.equalsIgnoreCase(configuration.getValue(TYPE)) == false) {
      return;
    }
    if (INCLUDE.equalsIgnoreCase(configuration.getValue(TYPE)) == true) {
      isIncludeFilter = true;
    }

    conditions = new RegexConditionCollection(configuration.getConfigurations(CONDITIONS));

  }

  public boolean allowData(Map<String, String> data) {
    if (conditions != null) {
      if (conditions.evaluate(data) == true) {
        if (!isIncludeFilter) {
          return false;
        }
      } else {
        if (isIncludeFilter) {
          return false;
        }
      }
    }
    return true;
  }

  public Map<String, String> addDefaultAttributes(Map<String, String> attributeMap) {
    return attributeMap;
  }

  public Map<String, String> filterAttribute(Map<String, String> attributeMap) {
    if (attributeFilter != null) {
      attributeMap = attributeFilter.filter(attributeMap);
    }
    return attributeMap;
  }

  public abstract Map<String, String> defaultKeyMap();

  /**
   * This method is implemented by the sub class to handle its specified options. The input is the options json having
   * all the sub options.
   *
   * @param configuration configuration
   */
  public abstract void initializeOptions(IConfiguration configuration);

  /**
   * Provide a keyMap so it can be accessed via a getter
   *
   * @return keyMap
   */
  public Map<String, String> getKeyMap() {
    return mKeyMap;
  }

  public Map<String, String> keyMapScope = new HashMap<>();

  /**
   * Provide a keyMapScope so that it can be accessed as a getter
   *
   * @return keyMapScope
   */
  public Map<String, String> getKeyMapScope() {
    return keyMapScope;
  }

  /**
   * The keyMap is used to transform received parameters to an appropriate member of the Tracker Provider Map
   */
  public void initializeKeyMap(List<IConfiguration> configurations) {
    if (configurations == null) {
      return;
    }
    for (IConfiguration configuration : configurations) {
      getKeyMap().put(configuration.getValue("attributeKey"), configuration.getValue("sinkKey"));
      if (!TextUtils.isEmpty(configuration.getValue("scope"))
          && "Hit".equalsIgnoreCase(configuration.getValue("scope"))) {
        keyMapScope.put(configuration.getValue("sinkKey"),
          configuration.getValue("attributeKey"));
      }
    }
  }

  /**
   * Returns the name of the sink.
   *
   * @return a string.
   */
  @Override
  public String getName() {
    return name;
  }


  /**
   * Post data.
   *
   * @param data the data
   * @return true, if successful
   */
  public abstract boolean post(Map<String, String> data);

  /**
   * Post user attribute.
   *
   * @param data the data
   * @return true, if successful
   */
  public abstract boolean userAttribute(Map<String, String> data);

  public String removeEscapeSequence(String body) {
    if (!TextUtils.isEmpty(body)) {
      body = body.replaceAll(REGEX_ESCAPE_SEQUENCE, ESCAPE_SEQUENCE_REPLACEMENT);
    }
    return body;
  }

  @Override
  public boolean send(final ITrackingItem item) {
    final Map<String, String> data = item.getData();
    boolean msgHasUserAttribute = EVENT_TYPE_USER_ATTRIBUTE.equals(data.get(HIGH_LEVEL_HIT_TYPE));
    // If this is not a user attribute, check if the data passes the filter
    if (msgHasUserAttribute != true) {
      if (!allowData(item.getData())) {
        return false;
      }
    }

    // Whenever any data has to be sent to its own endpoint, add any default attributes, filter and
    // transform
    Map<String, String> toPost;

    toPost = addDefaultAttributes(data);
    toPost = filterAttribute(toPost);
    toPost = transform(toPost);

    if (msgHasUserAttribute) {
      return sendUserAttribute(toPost);
    }

    return post(toPost);
  }

  @Override
  public boolean sendUserAttribute(Map<String, String> attributeMap) {
    return userAttribute(attributeMap);
  }

  /**
   * Transform.
   *
   * @param data the data
   * @return the map
   */
  public Map<String, String> transform(Map<String, String> data) {
    Map<String, String> retVal = new HashMap<>();

    for (Entry<String, String> e : data.entrySet()) {
      retVal.put(
        getKeyMap().get(e.getKey()) == null || "".equalsIgnoreCase(getKeyMap().get(e.getKey())) ? e.getKey()
          : getKeyMap().get(e.getKey()), e.getValue());
    }

    retVal = transformEscapeSequence(retVal);
    return retVal;
  }

  public Map<String, String> transformEscapeSequence(Map<String, String> data) {
    for (Entry<String, String> e : data.entrySet()) {
      String value = removeEscapeSequence(e.getValue());
      data.put(e.getKey(), value);
    }
    return data;
  }
}
