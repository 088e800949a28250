// Stand-in for the host's Bandana store and SAL plug-in settings, both kept in the host database.
package standin;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

public class HostStore implements BandanaManager, PluginSettingsFactory {
    private final HostDatabase db_m;

    public HostStore(HostDatabase db) {
        db_m = db;
    }

    @Override
    public Object getValue(BandanaContext context, String key) {
        // Only this exact context is searched, while Bandana's getValue also looks in the parent
        // contexts when the key is not set.
        return db_m.get("SELECT bandanavalue FROM bandana WHERE bandanacontext = ? AND bandanakey = ?", context.getContextKey(), key);
    }

    @Override
    public synchronized void setValue(BandanaContext context, String key, Object value) {
        removeValue(context, key);
        db_m.update("INSERT INTO bandana (bandanacontext, bandanakey, bandanavalue) VALUES (?, ?, ?)", context.getContextKey(), key, HostDatabase.toBytes(value));
    }

    @Override
    public void removeValue(BandanaContext context, String key) {
        db_m.update("DELETE FROM bandana WHERE bandanacontext = ? AND bandanakey = ?", context.getContextKey(), key);
    }

    @Override
    public Iterable<String> getKeys(BandanaContext context) {
        return db_m.list("SELECT bandanakey FROM bandana WHERE bandanacontext = ? ORDER BY bandanaid", context.getContextKey());
    }

    @Override
    public PluginSettings createSettingsForKey(String key) {
        return settings(key == null ? "global." : "key." + key + ".");
    }

    private PluginSettings settings(String prefix) {
        return new PluginSettings() {
            @Override
            public Object get(String key) {
                return db_m.get("SELECT settingvalue FROM pluginsettings WHERE settingkey = ?", prefix + key);
            }

            @Override
            public Object put(String key, Object value) {
                Object old = remove(key);
                db_m.update("INSERT INTO pluginsettings (settingkey, settingvalue) VALUES (?, ?)", prefix + key, HostDatabase.toBytes(value));
                return old;
            }

            @Override
            public Object remove(String key) {
                Object old = get(key);
                db_m.update("DELETE FROM pluginsettings WHERE settingkey = ?", prefix + key);
                return old;
            }
        };
    }
}
