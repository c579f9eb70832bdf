// Stand-in for Jira's com.atlassian.jira.entity.property.EntityProperty: one JSON property of an entity.
package com.atlassian.jira.entity.property;

public interface EntityProperty {
    String getEntityName();

    Long getEntityId();

    String getKey();

    String getValue();
}
