// Stand-in for UPM's com.atlassian.upm.api.license.PluginLicenseManager. The stand-in host's
// implementation always answers "no license".
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {
    Option<PluginLicense> getLicense();

    String getPluginKey();
}
