// Stand-in for Jira's com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemBuilder.
package com.atlassian.jira.config.managedconfiguration;

public class ManagedConfigurationItemBuilder {
    private final String itemId;
    private boolean managed;
    private ConfigurationItemAccessLevel accessLevel;

    ManagedConfigurationItemBuilder(ManagedConfigurationItem item) {
        this.itemId = item.getItemId();
        this.managed = item.isManaged();
        this.accessLevel = item.getConfigurationItemAccessLevel();
    }

    public ManagedConfigurationItemBuilder setManaged(boolean managed) {
        this.managed = managed;
        return this;
    }

    public ManagedConfigurationItemBuilder setConfigurationItemAccessLevel(ConfigurationItemAccessLevel accessLevel) {
        this.accessLevel = accessLevel;
        return this;
    }

    public ManagedConfigurationItem build() {
        return new ManagedConfigurationItem(itemId, managed, accessLevel);
    }
}
