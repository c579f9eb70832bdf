/*
 * Shows, for the viewed issue, one allocation figure taken from the issue structure under it.
 * getVelocityParameters picks the user's relevant configuration, a locale formatter and the global
 * allocation entry for this field id. It then builds and flattens the structure. The entry's type
 * string chooses what is measured: time spent or original estimate, completed or total issue
 * counts, or a sum of another custom field's values ("_done" adds only resolved issues). The
 * include-container and include-subtask flags come from the panel field named by the type without
 * its "_done" or "_max" suffix. Results go into the "issueValue" and "fieldValue" parameters, or
 * an error message and link description when no allocation is set.
 */
package misaza.plugins.customfields;

import misaza.plugins.ExceptionHelper;
import misaza.plugins.FormatterTimeHourDay;
import misaza.plugins.IssueNode;
import misaza.plugins.IssueNodeStructureConverter;
import misaza.plugins.IssueStructureBuilder;
import misaza.plugins.configuration.AllocationFieldModel;
import misaza.plugins.configuration.ConfigurationFieldModel;
import misaza.plugins.configuration.ConfigurationModel;
import misaza.plugins.configuration.ConfigurationProvider;
import misaza.plugins.tools.Profiler;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService;
import com.atlassian.greenhopper.api.issuetype.ManagedIssueTypesService;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.bc.issuetype.property.IssueTypePropertyService;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.sal.api.message.I18nResolver;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.log4j.Logger;

public class CustomFieldTypeAllocation extends CustomFieldProgressBarAbstract {
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final ManagedCustomFieldsService managedCustomFieldsService;
    private final IssueTypePropertyService issueTypePropertyService;
    private final ProjectPropertyService projectPropertyService;
    private final IssuePropertyService issuePropertyService;
    private ManagedIssueTypesService managedIssueTypesService;
    private IssueNodeStructureConverter issueNodeStructureConverter;
    private ConfigurationProvider configurationProvider;
    /**
     * Cached by getEpicIssueType on first use and kept for the life of this field type instance.
     */
    private IssueType epicIssueType = null;
    private Logger logger = Profiler.getLogger();
    private I18nResolver i18nResolver;
    private final ActiveObjects activeObjects;

    public CustomFieldTypeAllocation(CustomFieldValuePersister customFieldValuePersister,
                                     JiraAuthenticationContext jiraAuthenticationContext,
                                     GenericConfigManager genericConfigManager,
                                     ManagedCustomFieldsService managedCustomFieldsService,
                                     IssueTypePropertyService issueTypePropertyService,
                                     ProjectPropertyService projectPropertyService,
                                     IssuePropertyService issuePropertyService,
                                     ManagedIssueTypesService managedIssueTypesService,
                                     I18nResolver i18nResolver,
                                     ActiveObjects activeObjects) {
        super(customFieldValuePersister, jiraAuthenticationContext, genericConfigManager, managedCustomFieldsService,
                issueTypePropertyService, projectPropertyService, issuePropertyService, activeObjects);
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.managedCustomFieldsService = managedCustomFieldsService;
        this.issueTypePropertyService = issueTypePropertyService;
        this.projectPropertyService = projectPropertyService;
        this.issuePropertyService = issuePropertyService;
        this.managedIssueTypesService = managedIssueTypesService;
        this.i18nResolver = i18nResolver;
        // The converter and the configuration provider are built once per field type instance and
        // reused by every render.
        issueNodeStructureConverter = new IssueNodeStructureConverter();
        this.activeObjects = activeObjects;
        configurationProvider = new ConfigurationProvider(
                this.issueTypePropertyService,
                this.projectPropertyService,
                this.issuePropertyService,
                this.managedCustomFieldsService,
                activeObjects
        );
    }

    @Override
    @Nonnull
    public Map<String, Object> getVelocityParameters(Issue issue,
                                                     CustomField field,
                                                     FieldLayoutItem fieldLayoutItem) {
        // Starts from the parent's parameters, so the branches below only add or overwrite keys;
        // early returns keep whatever the parent produced.
        Map<String, Object> parameters = super.getVelocityParameters(issue, field, fieldLayoutItem);
        /* Without a stored Jira issue there is nothing to calculate */
        if (issue != null && issue.getId() != null) {
            // A new builder for each render, so no structure state carries over between issues or
            // users.
            IssueStructureBuilder issueStructureBuilder = new IssueStructureBuilder(getEpicIssueType(), managedCustomFieldsService, activeObjects);
            ConfigurationModel configuration =
                    configurationProvider.getReleventConfiguration(jiraAuthenticationContext.getLoggedInUser(), issue);

            /* Extract user configuration for time display unit, if present */
            ConfigurationFieldModel timePanelField = configuration != null ?
                    configuration.getPanelFieldById("time") : null;
            // Falls back to "hours" when there is no configuration or it has no "time" panel
            // field.
            String timeUnit = timePanelField != null ? timePanelField.getTimeUnit() : "hours";
            
            Locale userLocale = ComponentAccessor.getLocaleManager().getLocaleFor(jiraAuthenticationContext.getLoggedInUser());
            NumberFormat numberFormat = DecimalFormat.getNumberInstance(userLocale);

            // A local formatter, as this field type instance is shared by concurrent renders.
            FormatterTimeHourDay formatterTimeHourDay = new FormatterTimeHourDay(numberFormat, timeUnit);
            
            // The include flags below read panel fields from this configuration, so it must be
            // non-null past this point; without it only the parent's parameters are returned and
            // no "fieldValue" is set.
            if(configuration == null) {
            	return parameters;
            }
            
            // The allocation type is chosen globally per field id, while the include flags come
            // from the configuration relevant to this user and issue.
            ConfigurationModel globalConfiguration = configurationProvider.getGlobalConfiguration();
	        AllocationFieldModel allocationFieldModel = globalConfiguration != null ?
	                globalConfiguration.getAllocationFieldById(field.getId()) : null;
	                
	        // An empty type string counts as unconfigured, the same as a missing allocation entry,
	        // and leads to the error parameters in the else branch.
	        if(allocationFieldModel != null && !allocationFieldModel.getCustomFieldType().equals("")) {
	        	IssueNode structuredIssueNode = null;
				try {
					// A SearchException is only logged; the node stays null and the null check
					// below returns the parent's parameters.
					structuredIssueNode = issueStructureBuilder.getStructuredIssueNode(issue.getId(), globalConfiguration.getAllowContainerInContainer(), managedIssueTypesService);
				} catch (SearchException e) {
					logger.error(ExceptionHelper.getStacktraceForException(e));
				}

	            if (structuredIssueNode == null) {
	                return parameters;
	            }
	            
	            // Flattened so that each counting helper walks one plain list.
	            List<IssueNode> issueNodeList = issueNodeStructureConverter.toFlatStructure(structuredIssueNode);
	            
	            String customFieldType = allocationFieldModel.getCustomFieldType();
	            // Both flags default to true when the type is empty or its panel field is missing,
	            // e.g. "time_max" reads panel "time".
	            Boolean includeContainer = getIncludeContainer(configuration, customFieldType);
                Boolean includeSubTasks = getIncludeSubTasks(configuration, customFieldType);
	            
	            // The four literal types use built-in issue data; any other string is read as a
	            // custom field id with an optional "_done" or "_max" suffix.
	            switch (customFieldType) {
	            	case "time":
	            	case "time_max":
	                	// "issueValue" keeps the raw sum, while "fieldValue" is the string
	                	// formatted in the configured time unit.
	                	Long time = getTime(issueNodeList, customFieldType, includeContainer, includeSubTasks);
	                	parameters.put("issueValue", time);
	                	parameters.put("fieldValue", getFormattedTime(time, formatterTimeHourDay));
	                	break;
	                case "completedIssues":
	                	// Unlike the time branch, only "fieldValue" is set here.
	                	parameters.put("fieldValue", getCompletedIssues(issueNodeList, includeContainer, includeSubTasks));
	                	break;
	                case "completedIssues_max":
	                	// Counts the nodes of the flattened structure by the same include flags as
	                	// the completed count.
	                	int issueCount = 0;
	                	for (IssueNode issueNode : issueNodeList) {
	                		// Container nodes are matched by comparing the type names as strings.
	                		if(!includeContainer && issueNode.getType().toString().equals(IssueNode.Type.ESU_CONTAINER.toString())) continue;
	                		if(!includeSubTasks && issueNode.getIssue().isSubTask()) continue;
	                		issueCount++;
	                	}
	                	parameters.put("fieldValue", issueCount);
	                	break;
	                default:
	            		// For example "customfield_10002_max" looks up "customfield_10002".
	            		CustomField fieldObject = getCustomFieldObjectByTypeString(customFieldType);
	            		// A field that no longer exists leaves the allocation unconfigured.
	            		if (fieldObject == null) {
	            			parameters.put("errorMessage", i18nResolver.getText("epic-sum-up-custom-field-type-allocation.errorMessage"));
	            			parameters.put("linkDescription", i18nResolver.getText("epic-sum-up-custom-field-type-allocation.linkDescription"));
	            			return parameters;
	            		}
	            		// A type that is a bare field id with no suffix matches neither branch in
	            		// getCustomFieldValue, so the sum is 0.0.
	            		Double fieldValue = getCustomFieldValue(fieldObject, issueNodeList, customFieldType, includeContainer, includeSubTasks);
	            		parameters.put("issueValue", fieldValue);
	            		// Values of this plugin's own time field type are formatted like built-in
	            		// time; any other field's sum is passed as a raw Double.
	            		boolean isTimeField =
	            				fieldObject.getCustomFieldType().getKey()
	            					.equals("misaza.plugins.epicSumUp:epic-sum-up-custom-field-time");
	            		// longValue drops any fraction before formatting, e.g. 5400.7 becomes
	            		// 5400.
	            		parameters.put("fieldValue",
	            				isTimeField ? getFormattedTime(fieldValue.longValue(), formatterTimeHourDay) : fieldValue);
	            }
	        } else {
	            parameters.put("errorMessage", i18nResolver.getText("epic-sum-up-custom-field-type-allocation.errorMessage"));
	            parameters.put("linkDescription", i18nResolver.getText("epic-sum-up-custom-field-type-allocation.linkDescription"));
	            return parameters;
	        }
        } else {
        	// An issue with no id has no stored structure yet, so the field shows 0.
        	parameters.put("fieldValue", 0);
        }

        return parameters;
    }

	/**
	 * Reads includeEpic from the panel field matching the type, e.g. "customfield_10002_done"
	 * reads panel "customfield_10002".
	 */
	private Boolean getIncludeContainer(ConfigurationModel configuration, String customFieldType) {
		if(!validateCustomFieldType(customFieldType)) return true;
		
		ConfigurationFieldModel panelField = configuration.getPanelFieldById(getPanelField(customFieldType));
		
		Boolean includeContainer = true;
        if(panelField != null){
        	includeContainer = panelField.getIncludeEpic();
        }
        return includeContainer;
	}
	
	private Boolean getIncludeSubTasks(ConfigurationModel configuration, String customFieldType) {
		if(!validateCustomFieldType(customFieldType)) return true;
		
		ConfigurationFieldModel panelField = configuration.getPanelFieldById(getPanelField(customFieldType));
		
		Boolean includeSubtask = true;
        if(panelField != null){
        	includeSubtask = panelField.getIncludeSubTasks();
        }
        return includeSubtask;
	}
	
	/**
	 * True only for a non-null, non-empty string.
	 */
	private Boolean validateCustomFieldType(String customFieldTypeString) {
		return !(customFieldTypeString == null || customFieldTypeString.equals(""));
	}

	/**
	 * "_done" adds only nodes that have a resolution date, while "_max" adds every kept node; null
	 * values count as 0. Example: nodes holding 2.0, null and 5.0, with only the first resolved,
	 * give 7.0 for "_max" and 2.0 for "_done".
	 */
	private Double getCustomFieldValue(CustomField fieldObject, List<IssueNode> issueNodeList, String type, Boolean includeContainer, Boolean includeSubTasks) {
		Double value = 0.0;
        
        if (type.equals(fieldObject.getId() + "_done")){
    		for (IssueNode issueNode : issueNodeList) {
    			if(!includeContainer && issueNode.getType().toString().equals(IssueNode.Type.ESU_CONTAINER.toString())) continue;
            	// && binds before ||, so an unresolved node is skipped whatever includeSubTasks
            	// is.
            	if(!includeSubTasks && issueNode.getIssue().isSubTask() || 
            			issueNode.getIssue().getResolutionDate() == null) continue;
            		
            	// Values are cast to Double, so the summed field must hold numbers.
            	Object customFieldValue = issueNode.getIssue().getCustomFieldValue(fieldObject);
            	value += customFieldValue != null ? (Double)customFieldValue : 0;
        	}
        	
        } else if(type.equals(fieldObject.getId() + "_max")) {
        	for (IssueNode issueNode : issueNodeList) {
        		if(!includeContainer && issueNode.getType().toString().equals(IssueNode.Type.ESU_CONTAINER.toString())) continue;
            	if(!includeSubTasks && issueNode.getIssue().isSubTask()) continue;
            		
            	Object customFieldValue = issueNode.getIssue().getCustomFieldValue(fieldObject);
            	value += customFieldValue != null ? (Double)customFieldValue : 0;
        	}
        }
        
        return value;
	}

	/**
	 * "time_max" sums original estimates and "time" sums time spent, both as the Issue returns
	 * them, with null as 0; any other type leaves the total at 0.
	 */
	private Long getTime(List<IssueNode> issueNodeList, String type, Boolean includeContainer, Boolean includeSubTasks){
		Long time = 0L;
        for (IssueNode issueNode : issueNodeList) {
        	if(!includeContainer && issueNode.getType().toString().equals(IssueNode.Type.ESU_CONTAINER.toString())) continue;
        	if(!includeSubTasks && issueNode.getIssue().isSubTask()) continue;
        	
            switch (type) {
                case "time_max":
                    time += issueNode.getIssue().getOriginalEstimate() != null ? issueNode.getIssue().getOriginalEstimate() : 0;
                    break;
                case "time":
                	time += issueNode.getIssue().getTimeSpent() != null ? issueNode.getIssue().getTimeSpent() : 0;
                    break;
            }
        }
        
        return time;
	}
	
	/**
	 * The Long is widened to double because the formatter works on doubles.
	 */
	private String getFormattedTime(Long time, FormatterTimeHourDay formatterTimeHourDay){
		return formatterTimeHourDay.format(time.doubleValue());
	}
	
	/**
	 * Completion here means a non-null resolution, while getCustomFieldValue checks the resolution
	 * date instead.
	 */
	private int getCompletedIssues(List<IssueNode> issueNodeList, Boolean includeContainer, Boolean includeSubTasks){
		int completedCount = 0;
        for (IssueNode issueNode : issueNodeList) {
        	if(!includeContainer && issueNode.getType().toString().equals(IssueNode.Type.ESU_CONTAINER.toString())) continue;
        	// && binds before ||, so an unresolved node is never counted, even when subtasks are
        	// included.
        	if(!includeSubTasks && issueNode.getIssue().isSubTask() || 
        			issueNode.getIssue().getResolution() == null) continue;
        		
        	completedCount++;
        }
        
        return completedCount;
	}

    public IssueType getEpicIssueType() {
        if (epicIssueType == null) {
            // Looked up only while the cache is still null; after that the stored type is
            // returned.
            epicIssueType = managedIssueTypesService.getEpicIssueType().get();
        }

        return epicIssueType;
    }

	@Override
	public String getFieldId() {
		// The id under which this field type identifies itself.
		return "customFieldTypeAllocation";
	}

	@Override
    @Nullable
	public String getValueFromIssue(CustomField customField, Issue issue) {
		// Every issue gets the constant "value"; the figures shown come from
		// getVelocityParameters.
		return "value";
	}
	
	/**
	 * Strips one trailing "_done" or "_max" by splitting on it and keeping the first piece, e.g.
	 * "time_max" gives "time"; other strings come back unchanged.
	 */
	private String getPanelField(String customFieldType) {
		String panelFieldId;
		
		if(customFieldType.endsWith("_done")) {
			String[] split = customFieldType.split("_done");
			panelFieldId = split[0];
        } else if(customFieldType.endsWith("_max")) {
        	String[] split = customFieldType.split("_max");
			panelFieldId = split[0];
        } else {
        	panelFieldId = customFieldType;
        }
        
		return panelFieldId;
	}
	
	/**
	 * Returns null when no field has that id, and the default branch then shows the error
	 * parameters.
	 */
	private CustomField getCustomFieldObjectByTypeString(String type){
		String panelFieldId = getPanelField(type);
		
		return ComponentAccessor.getCustomFieldManager().getCustomFieldObject(panelFieldId);
	}

	@Override
	protected String getTagName() {
		// The tag name that this field type hands to its parent.
		return "esu-cf-allocation";
	}
}
