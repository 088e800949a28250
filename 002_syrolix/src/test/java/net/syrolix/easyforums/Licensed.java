/*
 * Acts as both the licence manager and the single licence it returns, so the host sees one object
 * answering every licence query with fixed values: active, not an evaluation, commercial, and with
 * no error.
 */
package net.syrolix.easyforums;

import com.atlassian.fugue.Option;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;

/** A paid commercial licence without error, handed to the host by the tests alone. */
public class Licensed implements PluginLicenseManager, PluginLicense {

    @Override
    public Option<PluginLicense> getLicense() {
        // Wrapping this object itself means a licence is always present and carries the fixed
        // answers below.
        return Option.some(this);
    }

    @Override
    public String getPluginKey() {
        return "net.syrolix.easy-forums";
    }

    @Override
    public Option<LicenseError> getError() {
        return Option.none();
    }

    @Override
    public boolean isEvaluation() {
        return false;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public LicenseType getLicenseType() {
        return LicenseType.COMMERCIAL;
    }

    @Override
    public Option<String> getSupportEntitlementNumber() {
        return Option.none();
    }
}
