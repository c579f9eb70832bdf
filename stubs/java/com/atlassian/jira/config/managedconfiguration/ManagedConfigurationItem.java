// Stand-in for Jira's com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItem.
package com.atlassian.jira.config.managedconfiguration;

public class ManagedConfigurationItem {
    private final String itemId;
    private final boolean managed;
    private final ConfigurationItemAccessLevel accessLevel;

    public ManagedConfigurationItem(String itemId, boolean managed, ConfigurationItemAccessLevel accessLevel) {
        this.itemId = itemId;
        this.managed = managed;
        this.accessLevel = accessLevel;
    }

    public String getItemId() {
        return itemId;
    }

    public boolean isManaged() {
        return managed;
    }

    public ConfigurationItemAccessLevel getConfigurationItemAccessLevel() {
        return accessLevel;
    }

    public ManagedConfigurationItemBuilder newBuilder() {
        return new ManagedConfigurationItemBuilder(this);
    }
}
