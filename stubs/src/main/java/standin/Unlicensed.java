// Stand-in for the app store's PluginLicenseManager (UPM): no licence is installed, always. Only
// test code may hand in another PluginLicenseManager.
package standin;

import com.atlassian.fugue.Option;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

public class Unlicensed implements PluginLicenseManager {
    private final String pluginKey_m;

    public Unlicensed(String pluginKey) {
        pluginKey_m = pluginKey;
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }

    @Override
    public String getPluginKey() {
        return pluginKey_m;
    }
}
