// Stand-in for Jira's com.atlassian.jira.entity.property.EntityPropertyQuery.
package com.atlassian.jira.entity.property;

import java.util.List;

public interface EntityPropertyQuery<T extends EntityPropertyQuery<T>> {
    ExecutableQuery key(String propertyKey);

    T entityName(String entityName);

    T entityId(Long entityId);

    interface ExecutableQuery extends EntityPropertyQuery<ExecutableQuery> {
        List<EntityProperty> find();
    }
}
