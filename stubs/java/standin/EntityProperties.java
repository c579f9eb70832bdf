// Stand-in Jira host: entity properties (issue, project and issue type properties) with Jira's
// property services and the JsonEntityPropertyManager over one in-memory list.
package standin;

import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.bc.issuetype.property.IssueTypePropertyService;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyQuery;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.entity.property.JsonEntityPropertyManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

import io.atlassian.fugue.Option;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

final class EntityProperties {
    private EntityProperties() {
    }

    static void register(final Jira jira) {
        jira.register(IssuePropertyService.class, new IssueProperties(jira));
        jira.register(ProjectPropertyService.class, new ProjectProperties(jira));
        jira.register(IssueTypePropertyService.class, new IssueTypeProperties(jira));
        jira.register(JsonEntityPropertyManager.class, new JsonEntityPropertyManager() {
            public EntityPropertyQuery<?> query() {
                return new Query(jira);
            }

            public void put(ApplicationUser user, String entityName, long entityId, String key, String json,
                            BiFunction<ApplicationUser, EntityProperty, ?> eventFunction, boolean dispatchEvent) {
                EntityProperty property = EntityProperties.put(jira, entityName, entityId, key, json);
                // Only prints the event, whereas Jira's manager publishes it so that listeners
                // receive it.
                if (dispatchEvent && eventFunction != null) {
                    System.out.println("event: " + eventFunction.apply(user, property));
                }
            }
        });
    }

    static Model.Property find(Jira jira, String entityName, Long entityId, String key) {
        for (Model.Property property : jira.properties) {
            if (property.entityName.equals(entityName) && property.entityId.equals(entityId) && property.key.equals(key)) {
                return property;
            }
        }
        return null;
    }

    static Model.Property put(Jira jira, String entityName, Long entityId, String key, String value) {
        Model.Property property = find(jira, entityName, entityId, key);
        if (property == null) {
            property = new Model.Property(jira.nextId(), entityName, entityId, key, value);
            jira.properties.add(property);
        } else {
            property.value = value;
        }
        return property;
    }

    static class IssueProperties extends Service<Issue> implements IssuePropertyService {
        IssueProperties(Jira jira) {
            super(jira, "IssueProperty");
        }

        boolean exists(Long entityId) {
            return jira.issues.containsKey(entityId);
        }
    }

    static class ProjectProperties extends Service<Project> implements ProjectPropertyService {
        ProjectProperties(Jira jira) {
            super(jira, "ProjectProperty");
        }

        boolean exists(Long entityId) {
            return jira.projects.containsKey(entityId);
        }
    }

    static class IssueTypeProperties extends Service<IssueType> implements IssueTypePropertyService {
        IssueTypeProperties(Jira jira) {
            super(jira, "IssueTypeProperty");
        }

        boolean exists(Long entityId) {
            return jira.issueTypes.containsKey(String.valueOf(entityId));
        }
    }

    abstract static class Service<E> implements EntityPropertyService<E> {
        final Jira jira;
        private final String entityName;

        Service(Jira jira, String entityName) {
            this.jira = jira;
            this.entityName = entityName;
        }

        abstract boolean exists(Long entityId);

        /**
         * Checks neither the user's permission nor that the entity exists, unlike Jira's service,
         * which reports those as errors; here an unknown entity or key just gives an empty option
         * with no errors.
         */
        public PropertyResult getProperty(ApplicationUser user, Long entityId, String propertyKey) {
            Model.Property property = find(jira, entityName, entityId, propertyKey);
            return new PropertyResult(new SimpleErrorCollection(), property == null ? Option.<EntityProperty>none() : Option.<EntityProperty>some(property));
        }

        /**
         * Jira's service also checks the user's edit permission on the entity and limits on key
         * and value length; this one skips both, so any logged-in user may set any key on any
         * existing entity.
         */
        public SetPropertyValidationResult validateSetProperty(ApplicationUser user, Long entityId, PropertyInput propertyInput) {
            ErrorCollection errors = new SimpleErrorCollection();
            if (user == null) {
                errors.addErrorMessage("You must be logged in to set a property.");
            }
            if (entityId == null || !exists(entityId)) {
                errors.addErrorMessage("The entity " + entityId + " does not exist.");
            }
            try {
                new ObjectMapper().readTree(propertyInput.getPropertyValue());
            } catch (IOException exception) {
                errors.addErrorMessage("The property value must be valid JSON.");
            }
            return new SetPropertyValidationResult(errors, entityId, propertyInput);
        }

        /**
         * Stores the value without firing the property-set event that Jira's service publishes.
         */
        public PropertyResult setProperty(ApplicationUser user, SetPropertyValidationResult result) {
            if (!result.isValid()) {
                return new PropertyResult(result.getErrorCollection(), Option.<EntityProperty>none());
            }
            EntityProperty property = put(jira, entityName, result.getEntityId(),
                    result.getPropertyInput().getPropertyKey(), result.getPropertyInput().getPropertyValue());
            return new PropertyResult(result.getErrorCollection(), Option.some(property));
        }
    }

    static class Query implements EntityPropertyQuery.ExecutableQuery {
        private final Jira jira;
        private String key;
        private String entityName;
        private Long entityId;

        Query(Jira jira) {
            this.jira = jira;
        }

        public ExecutableQuery key(String propertyKey) {
            this.key = propertyKey;
            return this;
        }

        public ExecutableQuery entityName(String name) {
            this.entityName = name;
            return this;
        }

        public ExecutableQuery entityId(Long id) {
            this.entityId = id;
            return this;
        }

        public List<EntityProperty> find() {
            List<EntityProperty> found = new ArrayList<EntityProperty>();
            for (Model.Property property : jira.properties) {
                if ((key == null || key.equals(property.key)) && (entityName == null || entityName.equals(property.entityName))
                        && (entityId == null || entityId.equals(property.entityId))) {
                    found.add(property);
                }
            }
            return found;
        }
    }
}
