/*
 * Implements a numeric custom field whose stored value is the id of a chosen container issue, kept
 * as a Double. When the field is viewed, getVelocityParameters and renderTemplate both go through
 * getContainerLinkParameters. That method reads the stored id, clears the field on the issue if
 * the id no longer resolves to an issue, and fills template parameters with the selected key,
 * summary, icon and a visibility flag. When the field is edited, getSingularObjectFromString turns
 * a number or an issue key into that id. validateFromParams then checks the choice against a
 * whitelist JQL built from project or global configuration, and against the
 * container-in-container, self-link and sub-task rules.
 */
package misaza.plugins.customfields;

import misaza.plugins.ExceptionHelper;
import misaza.plugins.IssueCollector;
import misaza.plugins.configuration.ConfigurationModel;
import misaza.plugins.configuration.ConfigurationProvider;
import misaza.plugins.configuration.GlobalConfigurationManager;
import misaza.plugins.configuration.JQLStringProvider;
import misaza.plugins.tools.IssueTypeProvider;
import misaza.plugins.tools.NumericTools;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService;
import com.atlassian.greenhopper.api.issuetype.ManagedIssueTypesService;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.bc.issuetype.property.IssueTypePropertyService;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueKey;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;

public class CustomFieldContainerLink extends NumberCFType {
    private final TemplateRenderer templateRenderer;
    private final DoubleConverter doubleConverter;
    /**
     * Resolved once in the constructor and used by both getWhitelistJQL overloads;
     * getContainerLinkParameters instead looks the epic type up again on each call.
     */
    private final String epicIssueTypeId;
    private JiraAuthenticationContext jiraAuthenticationContext;
    private ManagedIssueTypesService managedIssueTypesService;
    private ConfigurationProvider configurationProvider;
    private ManagedCustomFieldsService managedCustomFieldsService;
    private IssueCollector issueCollector;
    private I18nResolver i18nResolver;
    private Logger logger;
    /**
     * Starts as false and is overwritten with the global configuration value each time
     * getContainerLinkParameters renders a non-sub-task issue.
     */
    private Boolean isContainerInContainerAllowed = false;
    private IssueTypeProvider issueTypeProvider;
    private ActiveObjects activeObjects;
    private GlobalConfigurationManager globalConfigurationManager;

    protected CustomFieldContainerLink(CustomFieldValuePersister customFieldValuePersister, DoubleConverter doubleConverter, GenericConfigManager genericConfigManager, ManagedCustomFieldsService managedCustomFieldsService, ManagedIssueTypesService managedIssueTypesService, I18nResolver i18nResolver, TemplateRenderer templateRenderer, ActiveObjects activeObjects) {
        super(customFieldValuePersister, doubleConverter, genericConfigManager);
        logger = Logger.getLogger("misaza.plugins.customfields.CustomFieldContainerLink");
        this.templateRenderer = templateRenderer;
        this.jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
        this.managedIssueTypesService = managedIssueTypesService;
        this.managedCustomFieldsService = managedCustomFieldsService;
        this.issueCollector = new IssueCollector(managedCustomFieldsService);
        this.epicIssueTypeId = managedIssueTypesService.getEpicIssueType().get().getId();
        final IssuePropertyService issuePropertyService =
                ComponentAccessor.getComponent(IssuePropertyService.class);
        final IssueTypePropertyService issueTypePropertyService =
                ComponentAccessor.getComponent(IssueTypePropertyService.class);
        final ProjectPropertyService projectPropertyService =
                ComponentAccessor.getComponent(ProjectPropertyService.class);
        this.activeObjects = activeObjects;
        this.issueTypeProvider = new IssueTypeProvider(activeObjects);
        this.globalConfigurationManager = new GlobalConfigurationManager(activeObjects);
        // The fourth constructor argument is null here, while the progress-bar fields pass their
        // ManagedCustomFieldsService in that position.
        this.configurationProvider = new ConfigurationProvider(
                issueTypePropertyService,
                projectPropertyService,
                issuePropertyService,
                null,
                activeObjects
        );
        this.i18nResolver = i18nResolver;
        this.doubleConverter = doubleConverter;
    }

    @Override
    @Nonnull
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        // Passing null means the value stored on the issue decides which container is shown.
        final Map<String, Object> parameters = getContainerLinkParameters(issue, field, fieldLayoutItem, null);
        // Put again here because getContainerLinkParameters returns early without "this" for a
        // null issue, a sub-task or an exception.
        parameters.put("this", this);

        return parameters;
    }

    /**
     * Always returns a map: a null issue yields only the default Velocity parameters, and a
     * sub-task yields those plus an errorMessage. Any exception is logged, and its message is put
     * under errorMessage, so the template still renders. A non-null selectedIssueId overrides the
     * stored value, as renderTemplate does.
     */
    public Map<String, Object> getContainerLinkParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem, Long selectedIssueId) {
        final Map<String, Object> parameters = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        try {
            if (issue == null) {
                return parameters;
            }
            if (issue.isSubTask()) {
                parameters.put("errorMessage", i18nResolver.getText("epic-sum-up-container-link-subtask-error"));
                return parameters;
            }
            // Refreshed from the global configuration on every render.
            this.isContainerInContainerAllowed = isContainerInContainerAllowed();
            selectedIssueId = (selectedIssueId == null) ?
                    getSelectedIssueId(field, issue)
                    : selectedIssueId;
            String selectedIssueKey = getIssueKeyById(selectedIssueId);
            // A stored id that matches no issue is cleared from the field without dispatching
            // events, so viewing the field can write to the issue. Rendering then continues as if
            // nothing were selected.
            if (selectedIssueId != null && selectedIssueKey == null) {
                deleteSelectedContainerId(field, issue);
                selectedIssueId = null;
            }
            // This runs after the clearing step because getIssueSummaryById dereferences the
            // lookup without a null check; a null id gives a null summary.
            String selectedIssueSummary = getIssueSummaryById(selectedIssueId);

            // Used only to decide visibility, since an epic cannot show the link field unless
            // nesting is allowed.
            Boolean isIssueEpic = issue.getIssueTypeId()
                    .equals(managedIssueTypesService.getEpicIssueType().getReturnedValue().getId());

            parameters.put("this", this);
            parameters.put("selectedIssueKey", selectedIssueKey);
            parameters.put("selectedIssueSummary", selectedIssueSummary);
            parameters.put("isIssueInEpic", isIssueInEpic(issue));
            parameters.put("issueCannotBeLinkedMessage", i18nResolver.getText("epic-sum-up-custom-field-container-error-message"));
            parameters.put("baseUrl", ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));
            parameters.put("containerLinkFieldVisible", isContainerLinkFieldVisible(issue, isIssueEpic));
            // Lets several instances on one page have distinct element ids; for example, 0.4213
            // gives "misaza-esu-custom-field-421300000".
            parameters.put("randomDomId", "misaza-esu-custom-field-" + Math.round(Math.random() * 1000000000));
            parameters.put("issueTypeIconUrl", getIssueTypeIconByIssueId(selectedIssueId));
            parameters.put("epicLinkCustomFieldId", CustomFieldProvider.getEpicLinkCustomField(managedCustomFieldsService).getId());
        } catch (Exception exception) {
            logger.error(ExceptionHelper.getStacktraceForException(exception));
            parameters.put("errorMessage", exception.getLocalizedMessage());
        }

        return parameters;
    }

    /**
     * The given id is both the issue to render for and the selected container; for example,
     * 10001.0 loads issue 10001 and shows it as the selection. A null id renders as an empty
     * string, an id matching no issue gives only default parameters, and an IOException's message
     * is returned in place of the HTML.
     */
    public String renderTemplate(Double issueId, CustomField customField, FieldLayoutItem fieldLayoutItem) {
        if (issueId == null) {
            return "";
        }
        IssueManager issueManager = ComponentAccessor.getIssueManager();
        MutableIssue issue = issueManager.getIssueObject(issueId.longValue());
        final Map<String, Object> parameters = getContainerLinkParameters(issue, customField, fieldLayoutItem, issueId.longValue());
        try {
            Writer writer = new StringWriter();
            this.templateRenderer.render("/templates/customFieldContainerLinkViewInternal.vm", parameters, writer);

            return writer.toString();
        } catch (IOException exception) {
            return exception.getLocalizedMessage();
        }
    }

    /**
     * Only FieldValidationException is turned into an error; it is added on the field's id with
     * reason VALIDATION_FAILED, and other exceptions propagate. With no issue id, as on creation,
     * only the whitelist check can apply because no current issue is passed. With an issue id,
     * checks run only when the submitted value differs from the stored one, so resubmitting the
     * same container always passes.
     */
    @Override
    public void validateFromParams(CustomFieldParams relevantParams, ErrorCollection errorCollectionToAddTo, FieldConfig config) {
        try {
            // Params holding at most one key are accepted without any check.
            if (relevantParams.getKeysAndValues().size() <= 1) return;

            Double value = this.getValueFromCustomFieldParams(relevantParams);

            Long issueId = this.getIssueIdFromCustomFieldParams(relevantParams);
            Long projectId = this.getProjectIdFromCustomFieldParams(relevantParams);
            if (issueId == null && value != null) {
                // The submitted value is an issue id held as a Double and truncated to a long; if
                // no issue has that id, nothing is checked.
                Issue selectedIssue = this.getIssue(value.longValue());
                if (selectedIssue != null) {
                    this.validateContainerLinkValue(
                            null,
                            this.issueTypeProvider.getContainerIssueTypeIds(),
                            selectedIssue.getId(),
                            projectId
                    );
                }
            } else if (issueId != null && value != null) {
                Issue issue = this.getIssue(issueId);
                if (issue != null && !value.equals(this.getValueFromIssue(relevantParams.getCustomField(), issue))) {
                    this.validateContainerLinkValue(
                            issue,
                            this.issueTypeProvider.getContainerIssueTypeIds(),
                            value.longValue(),
                            projectId
                    );
                }
            }
        } catch (FieldValidationException exception){
            errorCollectionToAddTo.addError(config.getCustomField().getId(), exception.getMessage(), ErrorCollection.Reason.VALIDATION_FAILED);
        }
    }

    private Issue getIssue(Long issueId) {
        IssueManager issueManager = ComponentAccessor.getIssueManager();
        return issueManager.getIssueObject(issueId);
    }

    /**
     * A null JQL yields null, which validateContainerLinkValue reads as "no whitelist". A
     * SearchException is rethrown as FieldValidationException so validateFromParams reports it as
     * a field error.
     */
    private List<Issue> getWhiteListedIssues(String whitelistJQL) {
        ApplicationUser currentUser = this.jiraAuthenticationContext.getLoggedInUser();
        try {
            List<Issue> whitelistedIssues = null;
            if (whitelistJQL != null) {
                whitelistedIssues = this.issueCollector.getIssuesByJql(currentUser, whitelistJQL);
            }

            return whitelistedIssues;
        } catch (SearchException exception) {
            throw new FieldValidationException(exception.getMessage());
        }
    }

    /**
     * Checks run in this order: whitelist, then, only when an issue is given,
     * container-in-container, self-link and sub-task. The first failing check throws.
     */
    private void validateContainerLinkValue(
            Issue issue,
            String[] issueTypeIds,
            Long selectedIssueId,
            Long projectId
    ) {
        String whitelistJQL = this.getWhitelistJQL(selectedIssueId, projectId);
        // Narrows the search to the selected issue, so at most that one issue comes back; for
        // example, whitelist q with id 10001 becomes "q AND issue = 10001".
        if (whitelistJQL != null && selectedIssueId != null) {
            whitelistJQL = whitelistJQL.concat(" AND issue = " + selectedIssueId);
        }
        Issue selectedIssue = this.getIssue(selectedIssueId);
        List<Issue> whitelistedIssues = this.getWhiteListedIssues(whitelistJQL);

        // The whitelist check is skipped when no whitelist JQL exists. An id that matches no
        // issue is named by the id itself.
        if (whitelistedIssues != null && whitelistedIssues.indexOf(selectedIssue) == -1) {
            throw new FieldValidationException(
                    i18nResolver.getText(
                            "epic-sum-up-container-whitelist-error",
                            selectedIssue != null ? selectedIssue.getKey() : String.valueOf(selectedIssueId)
                    )
            );
        }
        // This check re-reads the global configuration through the method rather than using the
        // cached field.
        if (
                issue != null && isIssueOfContainerType(issueTypeIds, issue) &&
                        !this.isContainerInContainerAllowed()
                ) {
            throw new FieldValidationException(
                    i18nResolver.getText("epic-sum-up-container-in-container-not-available")
            );
        }
        // Without a current issue, as on creation, the self-link and sub-task checks have nothing
        // to compare.
        if (issue == null) return;
        if (issue.getId().equals(selectedIssueId)) {
            throw new FieldValidationException(
                    i18nResolver.getText("epic-sum-up-container-self-link-error")
            );
        }
        // Applies to the issue being edited, not to the selected container.
        if (issue.isSubTask()) {
            throw new FieldValidationException(
                    i18nResolver.getText("epic-sum-up-container-link-subtask-error")
            );
        }
    }

    /**
     * Null when the internal issue-id key is absent, which validateFromParams treats as the
     * creation case.
     */
    private Long getIssueIdFromCustomFieldParams(CustomFieldParams customFieldParams) {
        Long issueId = null;
        Object issueIdFromParams = customFieldParams.getFirstValueForKey("com.atlassian.jira.internal.issue_id");
        if (issueIdFromParams != null) {
            issueId = NumericTools.parseLong(issueIdFromParams.toString());
        }

        return issueId;
    }

    private Long getProjectIdFromCustomFieldParams(CustomFieldParams customFieldParams) {
        Object parametersProjectId = customFieldParams.getFirstValueForKey("com.atlassian.jira.internal.project_id");
        if (parametersProjectId != null) {
            return NumericTools.parseLong(parametersProjectId.toString());
        }

        return null;
    }

    /**
     * Always visible when nesting is allowed; otherwise it is visible only for an issue that has
     * no epic link, is not one of the container types and is not an epic. For example, a story
     * already in an epic returns false.
     */
    private boolean isContainerLinkFieldVisible(Issue issue, Boolean isIssueEpic) {
        if (this.isContainerInContainerAllowed()) {
            return true;
        }
        if (
                !isIssueInEpic(issue)
                        && !isIssueOfContainerType(this.issueTypeProvider.getContainerIssueTypeIds(), issue)
                        && !isIssueEpic
        ) {
            return true;
        }
        return false;
    }

    /**
     * Reloads a mutable copy and saves it with DO_NOT_DISPATCH and the send-mail flag false,
     * acting as the logged-in user.
     */
    private void deleteSelectedContainerId(CustomField field, Issue issue) {
        IssueManager issueManager = ComponentAccessor.getIssueManager();
        MutableIssue mutableIssue = issueManager.getIssueObject(issue.getId());
        mutableIssue.setCustomFieldValue(field, null);
        ApplicationUser user =  ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        issueManager.updateIssue(user, mutableIssue, EventDispatchOption.DO_NOT_DISPATCH, false);
    }

    /**
     * The stored Double is rounded to the nearest long, so 10001.0 gives 10001; a missing value
     * gives null.
     */
    private Long getSelectedIssueId(CustomField field, Issue issue) {
        Long issueId = null;
        if (field.getValue(issue) != null) {
            issueId = Math.round((Double)field.getValue(issue));
        }

        return issueId;
    }

    private String getIssueKeyById(Long issueId) {
        String issueKey = null;
        if (issueId != null) {
            IssueManager issueManager = ComponentAccessor.getIssueManager();
            MutableIssue selectedIssue = issueManager.getIssueObject(issueId);
            if (selectedIssue != null) {
                issueKey = selectedIssue.getKey();
            }
        }

        return issueKey;
    }

    /**
     * The result of getIssueObject is used without a null check, so the id must resolve to an
     * issue; getContainerLinkParameters ensures this by clearing unresolved ids first.
     */
    private String getIssueSummaryById(Long issueId) {
        String summary = null;
        if (issueId != null) {
            summary = ComponentAccessor.getIssueManager().getIssueObject(issueId).getSummary();
        }

        return summary;
    }

    private String getIssueTypeIconByIssueId(Long issueId) {
        String issueTypeIconUrl = null;
        if (issueId != null) {
            IssueManager issueManager = ComponentAccessor.getIssueManager();
            MutableIssue selectedIssue = issueManager.getIssueObject(issueId);
            if (selectedIssue != null) {
                issueTypeIconUrl = selectedIssue.
                        getIssueType().
                        getCompleteIconUrl();
            }
        }

        return issueTypeIconUrl;
    }

    /**
     * Plain membership test of the issue's type id in the given array.
     */
    private Boolean isIssueOfContainerType(String[] issueTypeIds, Issue issue) {
        List<String> list = Arrays.asList(issueTypeIds);

        return list.contains(issue.getIssueTypeId());
    }

    /**
     * True when the issue has any value in the Epic Link field.
     */
    private Boolean isIssueInEpic(Issue issue) {
        return issue.getCustomFieldValue(CustomFieldProvider.getEpicLinkCustomField(managedCustomFieldsService)) != null;
    }

    /**
     * An issue with no issue type counts as a sub-task.
     */
    private Boolean isSubTask(Issue issue) {
        return issue.getIssueType() == null || issue.getIssueType().isSubTask();
    }

    /**
     * A missing global configuration counts as "not allowed".
     */
    public Boolean isContainerInContainerAllowed() {
        ConfigurationModel globalConfiguration = this.configurationProvider.getGlobalConfiguration();

        if (globalConfiguration == null) return false;

        return globalConfiguration.getAllowContainerInContainer();
    }

    @Override
    public Double getSingularObjectFromString(String string) throws FieldValidationException {
        if (NumericTools.parseDouble(string) != null) {
            return doubleConverter.getDouble(string);
        }
        if (IssueKey.isValidKey(string)) {
            MutableIssue issue = ComponentAccessor.getIssueManager().getIssueByCurrentKey(string);
            // A key that matches no issue cannot be chosen.
            if (issue == null) {
                throw new FieldValidationException(i18nResolver.getText("epic-sum-up-container-whitelist-error", string));
            }
            return issue.getId().doubleValue();
        }

        return null;
    }

    /**
     * Resolves configuration from the issue itself; the container type ids come from the global
     * configuration manager.
     */
    private String getWhitelistJQL(Issue issue) {
        JQLStringProvider jqlStringProvider = new JQLStringProvider();
        String[] containerIssueTypes = this.globalConfigurationManager.getContainerIssueTypeIds();
        ConfigurationModel projectOrGlobalConfiguration = this.configurationProvider.getProjectOrGlobalConfiguration(
                this.jiraAuthenticationContext.getLoggedInUser(),
                issue
        );

        return jqlStringProvider.getContainerWhitelistJql(
                this.epicIssueTypeId,
                containerIssueTypes,
                projectOrGlobalConfiguration
        );
    }

    /**
     * Resolves configuration from an issue id and project id, so it works when only request
     * parameters are at hand, as in validation.
     */
    private String getWhitelistJQL(Long issueId, Long projectId) {
        JQLStringProvider jqlStringProvider = new JQLStringProvider();
        String[] containerIssueTypes = this.globalConfigurationManager.getContainerIssueTypeIds();
        ConfigurationModel projectOrGlobalConfiguration = this.configurationProvider.getProjectOrGlobalConfiguration(
                this.jiraAuthenticationContext.getLoggedInUser(),
                issueId,
                projectId
        );

        return jqlStringProvider.getContainerWhitelistJql(
                this.epicIssueTypeId,
                containerIssueTypes,
                projectOrGlobalConfiguration
        );
    }
}
