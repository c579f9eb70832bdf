// Stand-in for UPM's com.atlassian.upm.api.license.entity.PluginLicense.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    boolean isValid();

    Option<String> getSupportEntitlementNumber();
}
