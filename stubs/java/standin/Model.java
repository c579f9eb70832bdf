// Stand-in Jira host: the plain value objects of the in-memory Jira (users, projects, issue types,
// statuses, resolutions, priorities, versions, components, security levels, comments, custom
// fields, entity properties).
package standin;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.json.JsonType;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Each class keeps its constructor arguments in fields and hands them back from getters, with no
 * lookup, validation or translation; several getters give the name where Jira keeps a separate
 * value.
 */
public final class Model {
    private Model() {
    }

    public static class User implements ApplicationUser {
        final String name;
        final String displayName;
        final boolean systemAdmin;

        public User(String name, String displayName, boolean systemAdmin) {
            this.name = name;
            this.displayName = displayName;
            this.systemAdmin = systemAdmin;
        }

        /**
         * The username doubles as the key here, while in Jira the user key is a separate
         * identifier that can differ from the username, for example after a rename.
         */
        public String getKey() {
            return name;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public boolean isSystemAdmin() {
            return systemAdmin;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class ProjectImpl implements Project {
        final Long id;
        final String key;
        final String name;
        final Set<String> admins = new HashSet<String>();
        final Set<String> members = new HashSet<String>();

        public ProjectImpl(Long id, String key, String name) {
            this.id = id;
            this.key = key;
            this.name = name;
        }

        public Long getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }
    }

    public static class IssueTypeImpl implements IssueType {
        final String id;
        final String name;
        final boolean subTask;
        final String iconUrl;

        public IssueTypeImpl(String id, String name, boolean subTask, String iconUrl) {
            this.id = id;
            this.name = name;
            this.subTask = subTask;
            this.iconUrl = iconUrl;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the name as the description, whereas Jira gives the issue type's own description
         * text.
         */
        public String getDescription() {
            return name;
        }

        public String getCompleteIconUrl() {
            return iconUrl;
        }

        public boolean isSubTask() {
            return subTask;
        }
    }

    public static class StatusCategoryImpl implements StatusCategory {
        final Long id;
        final String key;
        final String colorName;
        final String name;

        public StatusCategoryImpl(Long id, String key, String colorName, String name) {
            this.id = id;
            this.key = key;
            this.colorName = colorName;
            this.name = name;
        }

        public Long getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public String getColorName() {
            return colorName;
        }

        /**
         * Returns the stored name as is, where Jira gives it translated into the user's language.
         */
        public String getTranslatedName() {
            return name;
        }
    }

    /** A resolution, priority or status. */
    public static class Named implements Resolution, Priority, Status {
        final String id;
        final String name;
        final String iconUrl;
        final StatusCategory category;

        public Named(String id, String name, String iconUrl, StatusCategory category) {
            this.id = id;
            this.name = name;
            this.iconUrl = iconUrl;
            this.category = category;
        }

        public StatusCategory getStatusCategory() {
            return category;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * The name comes back untranslated, unlike Jira's translated name.
         */
        public String getNameTranslation() {
            return name;
        }

        /**
         * Resolutions, priorities and statuses all give their name as description, unlike Jira,
         * which keeps separate description text.
         */
        public String getDescription() {
            return name;
        }

        public String getIconUrl() {
            return iconUrl;
        }
    }

    public static class LongNamed implements ProjectComponent, IssueSecurityLevel {
        final Long id;
        final String name;

        public LongNamed(Long id, String name) {
            this.id = id;
            this.name = name;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public static class VersionImpl implements Version {
        final Long id;
        final String name;
        final boolean archived;
        final boolean released;
        final Date releaseDate;

        public VersionImpl(Long id, String name, boolean archived, boolean released, Date releaseDate) {
            this.id = id;
            this.name = name;
            this.archived = archived;
            this.released = released;
            this.releaseDate = releaseDate;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * The version's name stands in for its description, which Jira stores separately.
         */
        public String getDescription() {
            return name;
        }

        public boolean isArchived() {
            return archived;
        }

        public boolean isReleased() {
            return released;
        }

        public Date getReleaseDate() {
            return releaseDate;
        }
    }

    public static class CommentImpl implements Comment {
        final ApplicationUser author;
        final Date created;
        final String body;
        final String roleLevel;

        public CommentImpl(ApplicationUser author, Date created, String body, String roleLevel) {
            this.author = author;
            this.created = created;
            this.body = body;
            this.roleLevel = roleLevel;
        }

        public ApplicationUser getAuthorApplicationUser() {
            return author;
        }

        public Date getCreated() {
            return created;
        }

        public String getBody() {
            return body;
        }
    }

    public static class CustomFieldImpl implements CustomField {
        final Long id;
        final String name;
        final CustomFieldType type;
        final CustomFieldSearcher searcher;
        final JsonType schema;

        public CustomFieldImpl(Long id, String name, CustomFieldType type, CustomFieldSearcher searcher, JsonType schema) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.searcher = searcher;
            this.schema = schema;
        }

        public String getId() {
            return "customfield_" + id;
        }

        public Long getIdAsLong() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getFieldName() {
            return name;
        }

        public CustomFieldType getCustomFieldType() {
            return type;
        }

        public CustomFieldSearcher getCustomFieldSearcher() {
            return searcher;
        }

        public Object getValue(Issue issue) {
            return type.getValueFromIssue(this, issue);
        }

        public boolean hasValue(Issue issue) {
            return getValue(issue) != null;
        }

        public JsonType getJsonSchema() {
            return schema;
        }
    }

    public static class Property implements EntityProperty {
        final Long id;
        final String entityName;
        final Long entityId;
        final String key;
        String value;

        public Property(Long id, String entityName, Long entityId, String key, String value) {
            this.id = id;
            this.entityName = entityName;
            this.entityId = entityId;
            this.key = key;
            this.value = value;
        }

        public Long getId() {
            return id;
        }

        public String getEntityName() {
            return entityName;
        }

        public Long getEntityId() {
            return entityId;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }
}
