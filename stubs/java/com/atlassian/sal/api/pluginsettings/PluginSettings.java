// Stand-in for SAL's com.atlassian.sal.api.pluginsettings.PluginSettings: legacy key/value settings.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    Object get(String key);
}
