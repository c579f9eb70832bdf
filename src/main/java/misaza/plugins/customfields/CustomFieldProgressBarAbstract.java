/*
 * Provides the base for text custom fields that render as a template element, where each subclass
 * supplies only a field id and a tag name. Each getVelocityParameters call builds a fresh
 * ConfigurationProvider and CustomFieldXmlController and checks whether the viewer holds
 * WORK_ISSUE permission on the issue. It then adds the tag name, the issue's ids, the user and
 * helper objects to the standard parameters. getValueFromIssue ignores persisted data and returns
 * the same constant for every issue.
 */
package misaza.plugins.customfields;

import misaza.plugins.BaseDataProvider;
import misaza.plugins.configuration.ConfigurationProvider;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.bc.issuetype.property.IssueTypePropertyService;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.BulkEditBean;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class CustomFieldProgressBarAbstract extends GenericTextCFType {
    private final ManagedCustomFieldsService managedCustomFieldsService;
    private final IssueTypePropertyService issueTypePropertyService;
    private final ProjectPropertyService projectPropertyService;
    private final IssuePropertyService issuePropertyService;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    /**
     * Protected so that subclasses can reach the same ActiveObjects instance.
     */
    protected final ActiveObjects activeObjects;

    protected CustomFieldProgressBarAbstract(CustomFieldValuePersister customFieldValuePersister,
                                             JiraAuthenticationContext jiraAuthenticationContext,
                                             GenericConfigManager genericConfigManager,
                                             ManagedCustomFieldsService managedCustomFieldsService,
                                             IssueTypePropertyService issueTypePropertyService,
                                             ProjectPropertyService projectPropertyService,
                                             IssuePropertyService issuePropertyService,
                                             ActiveObjects activeObjects) {
        super(customFieldValuePersister, genericConfigManager);
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.managedCustomFieldsService = managedCustomFieldsService;
        this.issueTypePropertyService = issueTypePropertyService;
        this.projectPropertyService = projectPropertyService;
        this.issuePropertyService = issuePropertyService;
        this.activeObjects = activeObjects;
    }

    @Override
    @Nonnull
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        // Built anew on each render, so each view reads the configuration current at that moment.
        ConfigurationProvider configurationProvider = new ConfigurationProvider(
                issueTypePropertyService,
                projectPropertyService,
                issuePropertyService,
                managedCustomFieldsService,
                activeObjects
        );
        CustomFieldXmlController customFieldXmlController = new CustomFieldXmlController(
                managedCustomFieldsService,
                field,
                configurationProvider
        );
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        Boolean hasPermission;
        // Any exception from the permission check, such as one raised for a null issue, yields
        // false instead of failing the render.
        try {
            hasPermission = ComponentAccessor.getPermissionManager().hasPermission(
                    Permissions.WORK_ISSUE,
                    issue,
                    user
            );
        } catch (Exception exception) {
            hasPermission = false;
        }

        final Map<String, Object> parameters = super.getVelocityParameters(issue, field, fieldLayoutItem);

        // Gives each instance on a page its own element id; for example, 0.25 gives
        // "misaza-esu-custom-field-250000000".
        parameters.put("randomDomId", "misaza-esu-custom-field-" + Math.round(Math.random() * 1000000000));
        parameters.put("issue", issue);
        parameters.put("tagName", getTagName());

        // These ids are absent when there is no issue, so the template has to cope without them.
        if (issue != null) {
            parameters.put("issueId", issue.getId());
            parameters.put("projectId", issue.getProjectId());
            parameters.put("issueTypeId", issue.getIssueTypeId());
        }

        parameters.put("fieldId", this.getFieldId());
        parameters.put("userObject", jiraAuthenticationContext.getLoggedInUser());
        parameters.put("customFieldXmlController", customFieldXmlController);
        parameters.put("hasPermission", hasPermission);
        parameters.put("baseDataProvider", new BaseDataProvider());

        return parameters;
    }

    @Nullable
    @Override
    public String getValueFromIssue(final CustomField field, final Issue issue) {
        // Returns the same non-null string for every field and issue, whatever is persisted.
        return "value";
    }

    /**
     * Put into the template parameters as "fieldId".
     */
    protected abstract String getFieldId();

    /**
     * Put into the template parameters as "tagName", which selects the element the template
     * renders.
     */
    protected abstract String getTagName();

    /**
     * Returns "-" for any bulk edit bean.
     */
    public String availableForBulkEdit(BulkEditBean bulkEditBean) {
        return "-";
    }
}
