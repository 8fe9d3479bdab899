/*
 * Holds a policy read from JSON (id, version and a PolicySettings block) and turns it into
 * per-event upload settings. applyJson or loadFromString fill policyId, policyVersion and
 * settings, and settings must be set before any event lookup, because getEventConfig,
 * buildModuleMap, buildEventNames and buildEventSettings all read it. The first getEventSettings
 * call, under the shared fair lock, builds defaultSettings and one EventSettings per event name.
 * Each one is configured from runtime properties, looked up first by an event-specific key and
 * then by the shared "re" key. The event map is built once and reused while it has entries, and
 * toJson writes back only the id, version and general settings.
 */
package app.policy;

import app.data.DataUtils;
import app.constants.PolicyType;
import app.event.model.EventSettings;
import analytics.upload2.Destination;
import app.json.reader.JsonReader;
import app.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class Policy {

  public static final String LOG_TAG = "h";
  /**
   * Static and fair, so every Policy instance shares one lock and waiting threads get it in
   * arrival order; getEventSettings holds it while building, so two such calls never fill the map
   * at the same time.
   */
  public static ReentrantLock policyLock = new ReentrantLock(true);

  public String policyId;
  public String policyVersion;
  public PolicySettings settings;
  /**
   * Filled by buildEventSettings and keyed by event name; while it has entries buildEventSettings
   * returns early, so later changes to settings do not reach it.
   */
  public HashMap<String, EventSettings> eventSettings;
  /**
   * Returned for unknown names; the blank instance from the constructor is replaced by a
   * configured one on the first build.
   */
  public EventSettings defaultSettings;
  
  // this section contains the methods for building and maintaining policy
  // settings
  // for event types. Policy is not required to give this information but can
  // give list of event types and we will create default event settings for them

  public Policy() {
    eventSettings = new HashMap<String, EventSettings>();
    defaultSettings = new EventSettings();

  }

  /**
   * A name that buildEventNames never produced gets the shared defaultSettings object itself, so
   * changes to the returned object affect every such name.
   */
  public EventSettings getEventSettings(String name) {
    policyLock.lock();
    try {
      buildEventSettings();
      if (eventSettings.get(name) != null)
        return eventSettings.get(name);
      else
        return defaultSettings;
    } finally {
      policyLock.unlock();
    }
  }

  public PolicySettings getSettings() {
    return settings;
  }
  
  /**
  Get event specific config added from the policy.
  @param eventName name of the event
  @param keyConfig name of the configuration key
  @return the value of the event specific configuration
  **/
  public final String getEventConfig(String eventName,String keyConfig)
  {
	  // A null settings throws here. The event-specific key is tried before the shared fallback:
	  // for eventName "log" and keyConfig "_event_enabled" it checks "log_event_enabled", then
	  // "re_event_enabled", and returns the first value DataUtils.isNotEmpty accepts, else null.
	  if(DataUtils.isNotEmpty(eventName) &&
			  DataUtils.isNotEmpty(keyConfig) &&
			  settings.getRuntimeProperties() != null &&
			  !settings.getRuntimeProperties().isEmpty())
	  {
		  ArrayList<String> keys = new ArrayList<String>();
		  keys.add(eventName + keyConfig);
		  keys.add("re" + keyConfig);
		  for(String key : keys)
		  {
			  String val = settings.getRuntimeProperties().get(key);
			  if(DataUtils.isNotEmpty(val))
				  return val;
		  }
	  }
	  return null;	  
  }

  // build map for exclusive and inclusive settings
  public final HashMap<String, ArrayList<String>> buildModuleMap(
      ArrayList<String> eventNames) {
    // Every event name starts with an empty list, so listed names never map to null; a null name
    // list yields an empty map.
    HashMap<String, ArrayList<String>> moduleSettings = new HashMap<String, ArrayList<String>>();
    if (eventNames == null)
      return moduleSettings;

    for (String name : eventNames) {
      moduleSettings.put(name, new ArrayList<String>());
    }

    String modulesFilter = settings.getModulesFilter();
    if (modulesFilter != null && !modulesFilter.isEmpty()) {
      // Specs are comma-separated. Without a colon the whole spec applies to every event;
      // "setting:a|b" applies it only to events a and b, trimmed. Example: "x,y:log|warning" gives
      // log and warning [x, y] and every other event [x].
      String[] specifiers = modulesFilter.split(",");
      for (String spec : specifiers) {
        String[] finalSpecifiers = null;
        String inclExclSetting = "";

        if (spec.isEmpty())
          continue;
        // String.split drops trailing empty parts, so "x:" yields one part and behaves like "x",
        // while ":log" yields an empty setting and is skipped.
        String[] list = spec.split(":");
        if (list.length == 1) // no colon
        {
          finalSpecifiers = eventNames.toArray(new String[eventNames.size()]);
          inclExclSetting = list[0];
        } else if (list.length == 2) {
          inclExclSetting = list[0];
          String moduleList = list[1];
          if (!DataUtils.isNotEmpty(inclExclSetting)
              || !DataUtils.isNotEmpty(moduleList))
            continue;
          finalSpecifiers = moduleList.split("\\|");
        }

        // finalSpecifiers is still null for specs with two or more colons, so those are ignored;
        // module names that are not event names are dropped by the containsKey check.
        if (finalSpecifiers != null && inclExclSetting != null) {
          for (String spec1 : finalSpecifiers) {
            if (spec1 != null && moduleSettings.containsKey((spec1.trim()))) {
              moduleSettings.get(spec1.trim()).add(inclExclSetting.trim());
            }
          }

        }
      }
    }
    return moduleSettings;
  }

  public void setSettings(PolicySettings value) {
    settings = value;
  }

  /**
   * The parameter shadows the field: this.settings is the policy-wide block and settings is the
   * event object being filled. Global flags are copied first and per-event runtime properties then
   * override them, so later lines win.
   */
  public final void configureEventSettings(String name, EventSettings settings) {
        // overrides are set and hence are the last condition to be
        // applied on immediate and enabled flags
        settings.setName(policyId);

        settings.setRemote(this.settings.isRemoteUpload());
        settings.setEncrypted(this.settings.isEncryptUpload());
        // A max size below 2048 is raised to 2048; the 1400 default from PolicyDefaults therefore
        // ends up as 2048.
        settings.setMaxSize(this.settings.getMaxUploadSize());

        // now check min size overrides
        if (settings.getMaxSize() < 2048)
          settings.setMaxSize(2048);

        // now check immediate flag
        settings.setImmediate(this.settings.isUploadImmediate());
        
        settings.setDebug(this.settings.isDebugUpload());
        
        settings.setEnabled(this.settings.isUploadEnabled());
        // An explicit value replaces the global upload flag and also requires remote events to be
        // on, so "1" still gives disabled when isRemoteEventsEnabled is false.
        String enabled = getEventConfig(name,"_event_enabled");
        if (enabled != null) {
          settings.setEnabled(this.settings.isRemoteEventsEnabled()
              && isItemEnabled(enabled));
        }
        String dump = getEventConfig(name,"_arefilters_blacklist");
        if (dump != null)
          settings.setSampled(isItemEnabled(dump));
        
        dump = getEventConfig(name,"_enable_raw");
        if (dump != null)
          settings.setDebug(isItemEnabled(dump));
        
        dump = getEventConfig(name,"_enable_jsontoraw");
        if (dump != null)
          settings.setVerbose(isItemEnabled(dump));
        
        // The interval is stored as priority; any negative result is clamped to -1, so "-30"
        // becomes -1.
        String time = getEventConfig(name,"_event_upload_interval");
        if(time != null)
        {
          int numSec = DataUtils.safeParseInt(time);
          settings.setPriority( numSec );
          if(settings.getPriority() < 0)
            settings.setPriority(-1);
        }
        
        String list = getEventConfig(name, "_modules_filter");
        if(list != null) {
          // A null parse result leaves the earlier list in place; includes are added afterwards by
          // buildEventSettings from buildModuleMap.
          ArrayList<String> mList = JsonReader.parseStringList(list);
          if(mList != null)
            settings.setExcludes(mList);
        }
        list = getEventConfig(name,"_regex_filter");
        if(list != null)
            settings.loadPayloads(list);

        list = getEventConfig(name,"_upload_url");
        if(list != null)
        {
          // If no list is set here, buildEventSettings later gives the event the
          // destination-derived whitelist.
          ArrayList<String> mList = JsonReader.parseStringList(list);
          if(mList != null)
            settings.setWhitelist(mList);
        }
        
        list = getEventConfig(name,"_raw_columnnames");  
        if(list != null)
        {
          ArrayList<String> mList = JsonReader.parseStringList(list);
          if(mList != null)
            settings.setBlacklist(mList);
        }
  }

  public boolean loadFromJson(JSONObject json) {
    return applyJson(json);
  }
  
  public JsonReader createParser() {
	    return new JsonReader();
  }
  
  public boolean loadFromString(String json) {
	  boolean ret = false;
	  // Malformed text is logged and reported as false before any field changes.
	  try {
		ret = applyJson(new JSONObject(json));
	  } catch (JSONException e) {
		Logger.debug(LOG_TAG, "Exception in loading json :"+json);
	  }
	  return ret;
  }

  /**
   * An exception part way through is logged and returns false, but policyId and policyVersion may
   * already be overwritten. An event map built earlier is not cleared, so it keeps the values from
   * the previous settings.
   */
  public final boolean applyJson(JSONObject json) {
    boolean ret = false;
    if(json == null) {
      Logger.error(LOG_TAG, "null object passed in load");
      return ret;
    }
    JsonReader p = createParser();
    try
    {
      p.setJson(json);
      
      policyId = p.extractString("policy_id", true, false, false);
      policyVersion = p.extractString("policy_version", true, false, false);
      
      JSONObject jsettings = p.getJsonObject("policy_general_settings", false, false);
      this.settings = createSettings();
      this.settings.load(jsettings);
      ret = true;
    } catch (Exception e)
    {
      Logger.error(LOG_TAG, "Exception in load :" + e.getMessage());
    }
    return ret;
  }
  
  public PolicySettings createSettings() {
	  return new PolicySettings();
  }
  
  public void setPolicyId(String policyId) {
    this.policyId = policyId;
  }

  public JSONObject createJsonObject() {
	  return new JSONObject();
  }
  
  public void setPolicyVersion(String policyVersion) {
    this.policyVersion = policyVersion;
  }
  
  public String getPolicyId() {
    return policyId;
  }

  /**
   * Numbers count as enabled when positive ("2" is true, "0" and "-1" are false); other text goes
   * to Boolean.parseBoolean, so only "true" in any case is enabled, and null ends up false.
   */
  public final boolean isItemEnabled(String enabled) {
    try {
      int num = Integer.parseInt(enabled);
      return (num > 0);
    } catch (NumberFormatException e) {
      return Boolean.parseBoolean(enabled);
    } catch (Exception e) {
      Logger.error(LOG_TAG, "Exception in isItemEnabled :" + e.getMessage());
    }
    return false;
  }
  
   public String toJsonString() {
	  String strJson = null;
	  JSONObject json = toJson();
	  if(json != null)
		  strJson = json.toString();
	  return strJson;
   }
   
      
   /**
    * Event settings are not written. A failed put returns null, and a null settings throws
    * NullPointerException.
    */
   public JSONObject toJson() {
	   JSONObject json = null;
	   try {
		json = createJsonObject();
    	json.put("policy_id", policyId);
    	json.put("policy_version", policyVersion);
    	json.put("policy_general_settings", settings.toJson());
	   } catch (JSONException e) {
		json = null;
	   }
	   return json;
   }
  
  /**
   * Returns at once while the map has entries. The destination mask picks the default uploads:
   * with both the Flume and MSMQ bits set, the list holds the flume server type and then the plain
   * server type.
   */
  public final void buildEventSettings() {
    if (!eventSettings.isEmpty())
      return;
    ArrayList<String> uploads = new ArrayList<String>();
    // set the default destination for default event settings
    int dMask = settings.getDestinationMask();
    if ((Destination.Flume.getCode() & dMask) != 0) {
      uploads.add(PolicyType.SERVER_DATA_ANALYTICS_FLUME.toString());
    }

    if ((dMask & Destination.MSMQ.getCode()) != 0)
      uploads.add(PolicyType.SERVER_DATA_ANALYTICS.toString());
    
    ArrayList<String> tags = DataUtils.splitToList(settings.getEventTags(), ",");
    defaultSettings = new EventSettings();
    defaultSettings.setName(policyId);
    defaultSettings.setEnabled(false);
    // 24 * 60 * 60 is 86400. Enabled ends up equal to isUploadEnabled, because the next call
    // replaces the false.
    defaultSettings.setPriority(24 * 60 * 60);
    defaultSettings.setWhitelist(uploads);
    defaultSettings.setEnabled(settings.isUploadEnabled());
    defaultSettings.setTags(tags);
    {
      // A non-empty "re_upload_url" list replaces the mask-derived whitelist for defaultSettings
      // only; per-event entries reach the same key through the fallback lookup in
      // configureEventSettings.
      String defRemoteUrl = DataUtils.getFromMap(settings.getRuntimeProperties(), "re_upload_url");
      if(defRemoteUrl != null && !defRemoteUrl.isEmpty()) {
          ArrayList<String> mList = JsonReader.parseStringList(defRemoteUrl);
          if(mList != null && !mList.isEmpty())
            defaultSettings.setWhitelist(mList);
        }
    }
    
    // This must run before buildModuleMap and configureEventSettings, because it writes the enable
    // and interval runtime properties they read.
    ArrayList<String> eventList = buildEventNames();
    HashMap<String, ArrayList<String>> moduleSettings = buildModuleMap(eventList);

    if (eventList == null)
      return;

    for (String name : eventList) {
      EventSettings set = new EventSettings();
      configureEventSettings(name, set);
      ArrayList<String> includes = moduleSettings.get(name);
      if (includes != null)
        set.setIncludes(includes);
      set.setTags(tags);
      // Events left with an empty whitelist get the destination list.
      if(set.getWhitelist() == null || set.getWhitelist().isEmpty())
        set.setWhitelist(uploads);
      eventSettings.put(name, set);
    }
  }

  /*
   * following section builds metadata for each event type in a generic manner
   */

  public final ArrayList<String> buildEventNames() {
    // Six built-in names are always present, and remoteEventTypes adds more. This writes runtime
    // properties as a side effect, so each call changes settings. A name that repeats or matches a
    // built-in appears twice in the list, and the event map then keeps one entry for it.
    ArrayList<String> events = new ArrayList<String>();
    events.add("log");
    events.add("warning");
    events.add("exception");
    events.add("instru");
    events.add("tracking");
    events.add("genappevent");
    
    // format: event1:upload_freq(opt),event2
    String enabledEvents = this.settings.getRemoteEventTypes();
    if (enabledEvents != null && !enabledEvents.isEmpty()) {
      // Entries are lower-cased and take the form "name" or "name:seconds". Example:
      // "Crash:600,foo" adds crash and foo, sets both enabled keys to "1", gives crash an interval
      // of "600" and gives foo the policy-wide remote upload frequency.
      String[] enabled = enabledEvents.toLowerCase().trim().split(",");
      for (String e : enabled) {
        String[] event = e.split(":");
        if (event.length > 0) {
          String freqKey = String.format("%s_event_enabled", event[0].trim());
          String numKey = String.format("%s_event_upload_interval", event[0].trim());

          events.add(event[0].trim());
          // mark the event as enabled
          this.getSettings().setRuntimeProperty(freqKey, "1");
          // An interval key already in the runtime properties is kept, so a value set there wins
          // over the one in remoteEventTypes.
          if(this.getSettings().getRuntimeProperties() != null && 
              !this.getSettings().getRuntimeProperties().containsKey(numKey)) 
          {
            int numSec = -1;
            if (event.length == 2) 
            {
              try {
            	  // A missing or non-numeric interval, or a literal -1, falls back to
            	  // getRemoteUploadFrequency.
            	  numSec = Integer.valueOf(event[1].trim());
              } catch (NumberFormatException ne) 
              {
                // some invalid input, log this
                Logger.error(LOG_TAG, ne.getMessage());
                numSec = -1;
              }
            }
            if (numSec == -1) 
            {
              numSec =this.getSettings().getRemoteUploadFrequency();
            }

            this.getSettings().setRuntimeProperty(numKey,
                String.valueOf(numSec));
          }
        }
      }
    }

		return events;
	}

}
