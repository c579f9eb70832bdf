// Stand-in for Jira's com.atlassian.jira.entity.property.EntityPropertyService.
package com.atlassian.jira.entity.property;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import io.atlassian.fugue.Option;

public interface EntityPropertyService<E> {
    PropertyResult getProperty(ApplicationUser user, Long entityId, String propertyKey);

    SetPropertyValidationResult validateSetProperty(ApplicationUser user, Long entityId, PropertyInput propertyInput);

    PropertyResult setProperty(ApplicationUser user, SetPropertyValidationResult propertyValidationResult);

    class PropertyInput {
        private final String propertyValue;
        private final String propertyKey;

        public PropertyInput(String propertyValue, String propertyKey) {
            this.propertyValue = propertyValue;
            this.propertyKey = propertyKey;
        }

        public String getPropertyValue() {
            return propertyValue;
        }

        public String getPropertyKey() {
            return propertyKey;
        }
    }

    class PropertyResult {
        private final Option<EntityProperty> entityProperty;

        /**
         * Ignores the error collection, unlike Jira, whose PropertyResult keeps it for isValid and
         * getErrorCollection.
         */
        public PropertyResult(ErrorCollection errorCollection, Option<EntityProperty> entityProperty) {
            this.entityProperty = entityProperty;
        }

        public Option<EntityProperty> getEntityProperty() {
            return entityProperty;
        }
    }

    class SetPropertyValidationResult {
        private final ErrorCollection errorCollection;
        private final Long entityId;
        private final PropertyInput propertyInput;

        public SetPropertyValidationResult(ErrorCollection errorCollection, Long entityId, PropertyInput propertyInput) {
            this.errorCollection = errorCollection;
            this.entityId = entityId;
            this.propertyInput = propertyInput;
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }

        public Long getEntityId() {
            return entityId;
        }

        public PropertyInput getPropertyInput() {
            return propertyInput;
        }

        public boolean isValid() {
            return !errorCollection.hasAnyErrors();
        }
    }
}
