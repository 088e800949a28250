/*
 * Keeps an ID-to-label map for a subclass, persisted as one string in plugin settings under the
 * subclass's class name. The constructor loads it, first moving any entries from a Bandana context
 * named after the class into plugin settings and removing them from Bandana. addValue hands out
 * positive IDs in sequence, and only those can be renamed or deleted; IDs of zero or below are
 * reserved for addSystemValue and stay fixed. Each change rewrites the whole map to plugin
 * settings.
 */
package net.syrolix.easyforums;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.spring.container.ContainerManager;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.syrolix.common.LicenseCheck;
import net.syrolix.common.MapUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** base class for category like data in the system */
public class IndexedType {

    protected final BandanaManager bandanaManager_m;
    protected final BandanaContext bandanaContext_m;
    /**
     * The highest ID seen; addValue assigns the next one, so user-added IDs start at 1.
     */
    protected Integer lastID_m = 0;
    /**
     * A TreeMap keeps entries ordered by ID, so negative system IDs come before user IDs.
     */
    public Map<Integer, String> typeValues_m = new TreeMap<>();

    private final Logger logger_m = LoggerFactory.getLogger(this.getClass().getName());

    private PluginSettings pluginSettings_m = null;

    public IndexedType( final PluginSettingsFactory pluginSettingsFactory) {
        bandanaManager_m = (BandanaManager) ContainerManager.getComponent("bandanaManager");
        // For StatusType the context is "EF-net.syrolix.easyforums.StatusType".
        bandanaContext_m = new ConfluenceBandanaContext("EF-"+this.getClass().getName());
        logger_m.info("Bandana Context: EF-"+this.getClass().getName());
        LicenseCheck licenseCheck = LicenseCheck.getInstance();
        pluginSettings_m = pluginSettingsFactory.createSettingsForKey (licenseCheck.getPluginKey());
        // Runs from the base constructor, before any subclass field is assigned, so loading must
        // not depend on subclass state.
        LoadValues();
    }

    private void LoadValues() {
        boolean migrate = false;
        for (String key: bandanaManager_m.getKeys(bandanaContext_m)) {
            // Bandana keys must be numeric; a non-numeric key makes parseInt throw
            // NumberFormatException out of the constructor.
            int ID = Integer.parseInt(key);
            typeValues_m.put(ID,(String)bandanaManager_m.getValue(bandanaContext_m,key));
            bandanaManager_m.removeValue(bandanaContext_m,key);
            lastID_m = Math.max(ID, lastID_m);
            migrate = true;
        }

        if (migrate) {
            // The migrated map is written to plugin settings, so the read just below picks it up.
            pluginSettings_m.put  (this.getClass().getName(), MapUtil.mapToString(typeValues_m));
        }

        String storedMap = (String) pluginSettings_m.get(this.getClass().getName());

        if (storedMap != null)
        {
            Map<Integer,String> map = MapUtil.stringToISMap(storedMap);
            // The stored map replaces the in-memory one entirely, including any entries just
            // migrated.
            typeValues_m = new TreeMap<>(map);

            // keep new IDs above the stored ones
            for (Integer id : typeValues_m.keySet()) {
                lastID_m = Math.max(id, lastID_m);
            }
        }
    }

    protected boolean addSystemValue(final Integer id, final String newValue) {
        if (typeValues_m.containsValue(newValue)) {
            return false;
        }
        else {
            // Only IDs of zero or below are accepted, which keeps system values clear of the
            // positive IDs that addValue hands out.
            if (id > 0L) {
                return false;
            }

            typeValues_m.put(id, newValue);
            pluginSettings_m.put (this.getClass().getName(), MapUtil.mapToString(typeValues_m));
            return true;
        }
    }


    public Integer addValue(final String newValue) {
        if (typeValues_m.containsValue(newValue)) {
            // 0 means "not added", both for a duplicate label and for the literal text "null"; for
            // example, with lastID_m at 3 a new label gets 4.
            return 0;
        }
        else {
            if (newValue.equals("null")) {
                return 0;
            }

            lastID_m += 1;
            typeValues_m.put(lastID_m,newValue);

            pluginSettings_m.put (this.getClass().getName(), MapUtil.mapToString(typeValues_m));

            return lastID_m;
        }
    }

    public boolean renameValue(final String oldValue, final String newValue ) {
        if (typeValues_m.containsValue(oldValue) && !typeValues_m.containsValue(newValue)) {
            Integer ID = MapUtil.getKeyByValue(typeValues_m, oldValue);

            // System values (ID of zero or below) cannot be renamed, and neither can a label whose
            // ID lookup fails.
            if ((ID == null) || (ID <= 0)) {
                return false;
            }

            typeValues_m.remove(ID);
            typeValues_m.put(ID,newValue);

            pluginSettings_m.put (this.getClass().getName(), MapUtil.mapToString(typeValues_m));
            return true;
        }

        return false;
    }

    public boolean deleteValue(final String value ) {
        if (typeValues_m.containsValue(value)) {
            Integer ID = MapUtil.getKeyByValue(typeValues_m, value);
            // As with renaming, system values cannot be deleted.
            if ((ID == null) || (ID <= 0)) {
                return false;
            }

            typeValues_m.remove(ID);
            pluginSettings_m.put (this.getClass().getName(), MapUtil.mapToString(typeValues_m));
            return true;
        }

        return false;
    }

    public Set<Map.Entry<Integer, String>> getValues() {
        // Returns the map's live entry view in ID order, so later changes to the map show through
        // it.
        return typeValues_m.entrySet();
    }

    public Integer getKey(final String value) {
        if (typeValues_m.containsValue(value)) {
            return MapUtil.getKeyByValue(typeValues_m, value);
        }
        return null;
    }

    public String getValue(final Integer key) {
        if (typeValues_m.containsKey(key)) {
            return typeValues_m.get(key);
        }
        return null;
    }
}
