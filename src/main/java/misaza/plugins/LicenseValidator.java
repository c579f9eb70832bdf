/*
 * Reads the plugin license from the plugin license manager to report whether a valid license is
 * present and to expose its support entitlement number.
 */
package misaza.plugins;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.NoSuchElementException;

public class LicenseValidator {
    private final PluginLicenseManager pluginLicenseManager;

    public LicenseValidator(
            final PluginLicenseManager pluginLicenseManager
    ) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * Checks whether the current license is valid
     */
    public boolean hasValidLicense() {
        Option<PluginLicense> license = this.pluginLicenseManager.getLicense();
        // An empty Option means no license is installed, which counts as invalid.
        if (!license.isDefined()) {
            return false;
        }

        if (!license.get().isValid()) {
            return false;
        }

        return true;
    }

    /**
     * Returns the support entitlment number
     * @return String
     */
    public String getSupportEntitlmentNumber() {
        Option<PluginLicense> license = this.pluginLicenseManager.getLicense();

        try {
            // Both Option.get calls throw NoSuchElementException when empty, so a missing license
            // and a missing entitlement number both end as "Undefined".
            return license.get().getSupportEntitlementNumber().get();
        } catch (NoSuchElementException exception) {
            return "Undefined";
        }
    }
}
