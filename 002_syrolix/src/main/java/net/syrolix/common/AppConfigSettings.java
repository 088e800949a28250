package net.syrolix.common;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class AppConfigSettings {
  private final BandanaManager bandanaManager_m;
  private BandanaContext bandanaContext_m;
  private final Logger logger_m = LoggerFactory.getLogger(this.getClass().getName());
  private PluginSettings pluginSettings_m = null;
  private final String delimiter_m = "±";

  @Inject
  public AppConfigSettings(@ComponentImport BandanaManager bandanaManager,
    @ComponentImport PluginSettingsFactory pluginSettingsFactory, LicenseCheck licenseCheck) {
    bandanaManager_m = bandanaManager;    
    pluginSettings_m = pluginSettingsFactory.createSettingsForKey(licenseCheck.getPluginKey());
  }

  /**
   * Must run before any add method, because those read older values from the Bandana context set
   * here.
   */
  public void initialise(String appStoreContext) {
    bandanaContext_m = new ConfluenceBandanaContext(appStoreContext);
  }

  public PluginSettings getPluginSettings() {
    return pluginSettings_m;
  }

  /**
   * Add String data
   * If a key with valid data does not exist, then add it
   * 
   * @param key Unique key to store value
   * @param defaultValue Default value if none is found
   */
  public void addString(String key, String defaultValue) {
    logger_m.info("Key: {} Default: {}", key, defaultValue);
    // The cast fails if the older Bandana value under this key is not a String.
    String value = (String) bandanaManager_m.getValue(bandanaContext_m, key);
    // Migration runs before the default check, so a migrated value wins over the default and the
    // Bandana copy is removed afterwards.
    if(value != null) {
      pluginSettings_m.put(key, value);      
      logger_m.info("Migrating Key: {} Data: {}", key, value);
      bandanaManager_m.removeValue(bandanaContext_m,key);
    }
    // An existing stored value is never overwritten, so calling this on every start keeps user
    // changes.
    if(pluginSettings_m.get(key) == null) {
      pluginSettings_m.put(key, defaultValue);
      logger_m.info("Adding Key: {} Data: {}", key, defaultValue);
    }
  }

  /**
   * Set String data
   * Overwrite data
   * @param key Unique registered key
   * @param newData Data
   */
  public void setString(String key, String newData) {
    logger_m.info("Setting Key: {} Data: {}", key, newData);
    String currentData = (String)pluginSettings_m.get(key);
    // Unregistered keys are refused and only logged, so a set method never creates a key.
    if (currentData == null) {
      logger_m.error("Key not found: {} not storing new value: {}", key, newData);
    } else {
      pluginSettings_m.put(key, newData);
    }
  }

  @Nullable
  public String getString(String key) {
    return (String)pluginSettings_m.get(key);
  }

  /**
   * Add Boolean data
   * If a key with valid data does not exist, then add it
   * 
   * @param key Unique key to store value
   * @param defaultValue Default value if none is found
   */
  public void addBoolean(String key, Boolean defaultValue) {
    logger_m.info("Key: {} Default: {}", key, defaultValue);
    Boolean value = (Boolean) bandanaManager_m.getValue(bandanaContext_m, key);
    if(value != null) {
      pluginSettings_m.put(key, Boolean.toString(value));      
      logger_m.info("Migrating Key: {} Data: {}", key, value);
      bandanaManager_m.removeValue(bandanaContext_m,key);
    }
    if( pluginSettings_m.get(key) == null) {
      // The default must not be null, since unboxing it for Boolean.toString throws.
      pluginSettings_m.put(key, Boolean.toString(defaultValue));
      logger_m.info("Adding Key: {} Data: {}", key, defaultValue);
    }
  }

  /**
   * Set Boolean data
   * Overwrite data
   * @param key Unique registered key
   * @param newData Data
   */
  public void setBoolean(String key, Boolean newData) {
    logger_m.info("Setting Key: {} Data: {}", key, newData);
    String currentData = (String)pluginSettings_m.get(key);
    if (currentData == null) {
      logger_m.error("Key not found: {} not storing new value: {}", key, newData);
    } else {
      pluginSettings_m.put(key, Boolean.toString(newData));
    }
  }

  /**
   * Get Boolean from settings,
   * @param key Unique key in storage
   * @return Data or null if error
   */
  public Boolean getBoolean(String key) {
    String value = (String)pluginSettings_m.get(key);
    if(value == null) {
      logger_m.error("Key not found: {}", key);
      return null;
    } 
    // Any text other than "true", in any case, reads back as false.
    return Boolean.valueOf(value);
  }

  /**
   * Add Long data
   * If a key with valid data does not exist, then add it
   * 
   * @param key Unique key to store value
   * @param defaultValue Default value if none is found
   */
  public void addLong(String key, Long defaultValue) {
    logger_m.info("Key: {} Default: {}", key, defaultValue);
    Long value = (Long) bandanaManager_m.getValue(bandanaContext_m, key);
    if(value != null) {
      pluginSettings_m.put(key, Long.toString(value));
      logger_m.info("Migrating Key: {} Data: {}", key, value);
      bandanaManager_m.removeValue(bandanaContext_m,key);
    }
    if( pluginSettings_m.get(key) == null) {
      // The default must not be null, since unboxing it for Long.toString throws.
      pluginSettings_m.put(key, Long.toString(defaultValue));
      logger_m.info("Adding Key: {} Data: {}", key, defaultValue);
    }
  }

  /**
   * Set Long data
   * Overwrite data
   * @param key Unique registered key
   * @param newData Data
   */
  public void setLong(String key, Long newData) {
    logger_m.info("Setting Key: {} Data: {}", key, newData);
    String currentData = (String)pluginSettings_m.get(key);
    if (currentData == null) {
      logger_m.error("Key not found: {} not storing new value: {}", key, newData);
    } else {
      pluginSettings_m.put(key, Long.toString(newData));
    }
  }

  /**
   * Get Long from settings,
   * @param key Unique key in storage
   * @return Data or null if error
   */
  @Nullable
  public Long getLong(String key) {
    String value = (String)pluginSettings_m.get(key);
    if(value == null) {
      logger_m.error("Key not found: {}", key);
      return null;
    } 
    // Throws NumberFormatException if the stored text is not a whole number.
    return Long.valueOf(value);
  }

  /**
   * Add Instant data
   * If a key with valid data does not exist, then add it
   * 
   * @param key Unique key to store value
   * @param defaultValue Default value if none is found
   */
  public void addInstant(String key, Instant defaultValue) {
    logger_m.info("Key: {} Default: {}", key, defaultValue);
    Instant value = (Instant) bandanaManager_m.getValue(bandanaContext_m, key);
    if(value != null) {
      pluginSettings_m.put(key, value.toString());
      logger_m.info("Migrating Key: {} Data: {}", key, value);
      bandanaManager_m.removeValue(bandanaContext_m,key);
    }
    if( pluginSettings_m.get(key) == null) {
      pluginSettings_m.put(key, defaultValue.toString());
      logger_m.info("Adding Key: {} Data: {}", key, defaultValue);
    }
  }

  /**
   * Set Instant data
   * Overwrite data
   * @param key Unique registered key
   * @param newData Data
   */
  public void setInstant(String key, Instant newData) {
    logger_m.info("Setting Key: {} Data: {}", key, newData);
    String currentData = (String)pluginSettings_m.get(key);
    if (currentData == null) {
      logger_m.error("Key not found: {} not storing new value: {}", key, newData);
    } else {
      pluginSettings_m.put(key, newData.toString());
    }
  }

  @Nullable
  public Instant getInstant(String key) {
    String value = (String)pluginSettings_m.get(key);
    if(value == null) {
      logger_m.error("Key not found: {}", key);
      return null;
    } 
    // Values are stored with Instant.toString, so the ISO-8601 text parses back to the same
    // instant.
    return Instant.parse(value);
  }

  /**
   * Add List of Strings
   * If a key with valid data does not exist, then add it
   * @param key Unique registered key
   * @param defaultValue Default value
   */
  public void addList(String key, List<String> defaultValue) {
    logger_m.info("Key: {} Default: {}", key, defaultValue);
    List<String> value = (List<String>) bandanaManager_m.getValue(bandanaContext_m, key);
    if(value != null) {
      // Items are joined with the delimiter, so an item that contains it comes back as separate
      // items.
      pluginSettings_m.put(key, String.join(delimiter_m, value));
      logger_m.info("Migrating Key: {} Data: {}", key, String.join(delimiter_m, value));
      bandanaManager_m.removeValue(bandanaContext_m,key);
    }
    if(pluginSettings_m.get(key) == null) {
      pluginSettings_m.put(key, String.join(delimiter_m, defaultValue));
      logger_m.info("Adding Key: {} Data: {}", key, defaultValue);
    }    
  }

  /**
   * Set List of Strings
   * Overwrite data
   * @param key Unique registered key
   * @param newData Data
   */
  public void setList(String key, List<String> newData) {
    logger_m.info("Setting Key: {} Data: {}", key, newData);
    String currentData = (String)pluginSettings_m.get(key);
    if (currentData == null) {
      logger_m.error("Key not found: {} not storing new value: {}", key, newData);
    } else {
      pluginSettings_m.put(key, String.join(delimiter_m, newData));
    }
  }

  /**
   * Get List of strings
   * @param key Unique key in storage
   * @return Non-empty values, or null if the key is not found
   */
  @Nullable
  public List<String> getList(String key) {
    String values = (String)pluginSettings_m.get(key);
    if(values == null) {
      logger_m.error("Key not found: {}", key);
      return null;
    } 
    // Empty items are dropped. For example, ["a", "", "b"] is stored as "a±±b" and read back as
    // ["a", "b"]. An empty list is stored as "" and read back as an empty list.
    return Arrays.stream(values.split(delimiter_m)).filter(value -> !value.isEmpty()).collect(Collectors.toList());    
  }
}
