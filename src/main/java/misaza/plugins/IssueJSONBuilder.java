/*
 * Turns Jira issues into org.json objects shaped much like the REST issue representation, for a
 * caller that supplies the issues and a list of requested field ids. Both public array builders
 * walk their input in order and hand each issue to a per-issue builder. That builder always writes
 * id, key, summary, dates, issue type and status, then adds one entry per requested id through the
 * switch in buildFieldJSONObject. System fields go to dedicated builders. Ids containing
 * "customfield" are matched against custom fields from CustomFieldProvider before falling back to
 * schema-driven conversion. Those fields are cached in instance fields once a lookup returns
 * non-null, and the i18n helper keeps the locale it had when the builder was created.
 */
package misaza.plugins;

import misaza.plugins.customfields.CustomFieldProvider;

import com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.issue.fields.rest.json.JsonType;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDateUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only mutable state is the set of lookup caches below, so one instance can be reused across
 * many issues and avoids repeated provider lookups.
 */
public class IssueJSONBuilder {

	private final JiraAuthenticationContext jiraAuthenticationContext;
	private final AttachmentManager attachmentManager;
	private final CustomFieldProvider customFieldProvider;
	/**
	 * Read once here and used as the prefix of attachment links; the priority builder reads the
	 * same property again on each call.
	 */
	private final String baseUrl;
	/**
	 * Wiki renderer, used only to produce the HTML comment bodies under renderedFields.
	 */
	private final JiraRendererPlugin rendererForType;

	/**
	 * The container link and epic link fields are resolved eagerly in the constructor, while the
	 * others are resolved on demand through their getters. A null here means that branch never
	 * matches and the id falls through to later checks in the default case.
	 */
	private CustomField containerLinkCustomField = null;
	private CustomField tempoCustomField = null;
	private CustomField sprintCustomField = null;
	private CustomField rankCustomField = null;
	private CustomField epicLinkCustomField = null;

	/**
	 * Lists of candidate fields; a requested id is looked up in them to choose how its value is
	 * converted.
	 */
	private ArrayList<CustomField> userCustomFields = null;
	private ArrayList<CustomField> calculatedNumberFields = null;
	private IssueSecurityLevelManager securityManager = null;
	/**
	 * Filled only through getAllIssueSecurityLevels; field building queries securityManager per
	 * issue instead.
	 */
	private Collection<IssueSecurityLevel> allIssueSecurityLevels = null;
	/**
	 * Bound to the logged-in user's locale at construction and used for the anonymous comment
	 * author label.
	 */
	private I18nHelper i18nHelper;

	/**
	 * Pulls every collaborator from ComponentAccessor, so it has to run where the Jira component
	 * container is available. The managed custom fields service is used only to locate the epic
	 * link field.
	 */
	public IssueJSONBuilder(ManagedCustomFieldsService managedCustomFieldsService) {
		jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
		customFieldProvider = new CustomFieldProvider();
		baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
		rendererForType = ComponentAccessor.getRendererManager().getRendererForType("atlassian-wiki-renderer");
		attachmentManager = ComponentAccessor.getAttachmentManager();
		securityManager = ComponentAccessor.getIssueSecurityLevelManager();
		containerLinkCustomField = customFieldProvider.getContainerLinkCustomField();
		epicLinkCustomField = CustomFieldProvider.getEpicLinkCustomField(managedCustomFieldsService);
		i18nHelper = ComponentAccessor.getI18nHelperFactory().getInstance(jiraAuthenticationContext.getLocale());
	}

	/**
	 * Output order follows the list order; an empty list yields an empty array. Each node
	 * contributes id, key, type, rank, fields, optional renderedFields and parentIssueIds.
	 */
	public JSONArray getIssueJSONArray(List<IssueNode> flatIssueStructureList, List<String> fields) throws JSONException, UnsupportedEncodingException {
		JSONArray issueJSONArray = new JSONArray();
		for (IssueNode issueNode : flatIssueStructureList) {
			issueJSONArray.put(this.buildIssueNodeToJSONObject(issueNode, fields));
		}
		return issueJSONArray;
	}

	/**
	 * Lighter variant for plain issues: each entry carries only id, key and fields, with no type,
	 * rank, rendered comments or parent ids.
	 */
	public JSONArray getIssueJSONArrayFromObjects(Collection<Issue> issueList, List<String> fields) throws JSONException, UnsupportedEncodingException {
		JSONArray issueJSONArray = new JSONArray();
		for (Issue issue : issueList) {
			issueJSONArray.put(this.buildIssueObjectToJSON(issue, fields));
		}
		return issueJSONArray;
	}

	private JSONObject buildIssueObjectToJSON(Issue issue, List<String> fields) throws JSONException, UnsupportedEncodingException {
		JSONObject issueJSONObject = new JSONObject();
		// The numeric id is written as a string, matching the REST representation.
		issueJSONObject.put("id", issue.getId().toString());
		issueJSONObject.put("key", issue.getKey());
		issueJSONObject.put("fields", this.buildFieldJSONObject(issue, fields));
		return issueJSONObject;
	}

	private JSONObject buildIssueNodeToJSONObject(IssueNode issueNode, List<String> fields) throws JSONException, UnsupportedEncodingException {
		JSONObject issueJSONObject = new JSONObject();
		Issue issue = issueNode.getIssue();
		issueJSONObject.put("id", issue.getId().toString());
		issueJSONObject.put("key", issue.getKey());
		issueJSONObject.put("type", issueNode.getTypeTextName());
		// The first getRankCustomField call caches the field. A missing rank field gives JSON
		// null, otherwise the raw value from getValue is stored.
		issueJSONObject.put("rank", this.getRankCustomField() != null ? this.getRankCustomField().getValue(issue) : JSONObject.NULL);
		issueJSONObject.put("fields", this.buildFieldJSONObject(issue, fields));
		// Rendering comment bodies is done only when "comment" is requested, so the wiki rendering
		// cost is paid only then. The raw bodies come from fields.comment.
		if (fields.indexOf("comment") != -1) {
			issueJSONObject.put("renderedFields", this.buildRenderedFieldsJSONObject(issue));
		}
		// Always exactly one entry: a root node gets an empty string instead of an empty array, so
		// consumers must read "" as no parent.
		JSONArray parentIssueIds = new JSONArray();
		parentIssueIds.put(issueNode.getParentIssueId() != null ? issueNode.getParentIssueId().toString() : "");
		issueJSONObject.put("parentIssueIds", parentIssueIds);
		return issueJSONObject;
	}

	/**
	 * Fixed fields come first, then requested ids in list order. A repeated id overwrites the same
	 * key. Ids matched by no case and not containing "customfield" are dropped without trace.
	 */
	private JSONObject buildFieldJSONObject(Issue issue, List<String> fields) throws JSONException, UnsupportedEncodingException {
		JSONObject fieldsJSONObject = new JSONObject();
		fieldsJSONObject.put("summary", issue.getSummary());
		// Stored as the date objects themselves rather than formatted strings.
		fieldsJSONObject.put("created", issue.getCreated());
		fieldsJSONObject.put("updated", issue.getUpdated());
		IssueType issueType = issue.getIssueType();
		if (issueType != null) {
			JSONObject issueTypeJSONObject = new JSONObject();
			// With org.json, putting a null value removes the key, so a type without a description
			// simply lacks that key.
			issueTypeJSONObject.put("id", issueType.getId());
			issueTypeJSONObject.put("description", issueType.getDescription());
			issueTypeJSONObject.put("iconUrl", issueType.getCompleteIconUrl());
			issueTypeJSONObject.put("name", issueType.getName());
			issueTypeJSONObject.put("subtask", issueType.isSubTask());
			fieldsJSONObject.put("issuetype", issueTypeJSONObject);
		}
		
		fieldsJSONObject.put("resolution", issue.getResolution() != null ? issue.getResolution().getNameTranslation() : JSONObject.NULL);
		fieldsJSONObject.put("resolutiondate", issue.getResolutionDate() != null ? issue.getResolutionDate() : JSONObject.NULL);
		// Status and its category are read without null checks, so every issue passed in must have
		// a status.
		Status status = issue.getStatus();
		JSONObject statusJSONObject = new JSONObject();
		statusJSONObject.put("id", status.getId());
		statusJSONObject.put("name", status.getNameTranslation());
		statusJSONObject.put("description", status.getDescription());
		StatusCategory statusCategory = issue.getStatus().getStatusCategory();
		JSONObject statusCategoryJSONObject = new JSONObject();
		statusCategoryJSONObject.put("id", statusCategory.getId());
		statusCategoryJSONObject.put("key", statusCategory.getKey());
		statusCategoryJSONObject.put("colorName", statusCategory.getColorName());
		statusCategoryJSONObject.put("name", statusCategory.getTranslatedName());
		statusJSONObject.put("statusCategory", statusCategoryJSONObject);
		fieldsJSONObject.put("status", statusJSONObject);
		for (String field : fields) {
			switch (field) {
			case "duedate":
				// Timestamp.toString yields "yyyy-mm-dd hh:mm:ss.f…", so the first ten characters
				// keep only the "yyyy-mm-dd" date part.
				fieldsJSONObject.put("duedate", issue.getDueDate() == null ? JSONObject.NULL : issue.getDueDate().toString().substring(0, 10));
				break;
			case "timespent":
				// Missing time tracking values become 0 rather than null, so consumers cannot tell
				// unset from zero.
				fieldsJSONObject.put("timespent", issue.getTimeSpent() != null ? issue.getTimeSpent().longValue() : 0L);
				break;
			case "timeoriginalestimate":
				fieldsJSONObject.put("timeoriginalestimate", issue.getOriginalEstimate() != null ? issue.getOriginalEstimate().longValue() : 0L);
				break;
			case "timeestimate":
				fieldsJSONObject.put("timeestimate", issue.getEstimate() != null ? issue.getEstimate().longValue() : 0L);
				break;
			case "attachment":
				JSONArray attachmentsJSONArray = this.buildAttachmentsJSONArray(issue);
				fieldsJSONObject.put("attachment", attachmentsJSONArray);
				break;
			case "project":
				JSONObject projectJSONObject = this.buildProjectJSONObject(issue);
				fieldsJSONObject.put("project", projectJSONObject);
				break;
			case "commentCount":
				// Counts only the comments visible to the logged-in user, the same list that
				// buildCommentsJSONObject serialises.
				fieldsJSONObject.put("commentCount", ComponentAccessor.getCommentManager().getCommentsForUser(issue, this.jiraAuthenticationContext.getLoggedInUser()).size());
				break;
			case "comment":
				fieldsJSONObject.put("comment", this.buildCommentsJSONObject(issue));
				break;
			// When the collection is null the key is left out entirely rather than set to null.
			case "fixVersions":
				if (issue.getFixVersions() == null)
					break;
				fieldsJSONObject.put(field, this.buildVersionsJSONArray(issue, field));
				break;
			case "versions":
				if (issue.getAffectedVersions() == null)
					break;
				fieldsJSONObject.put(field, this.buildVersionsJSONArray(issue, field));
				break;
			// "version" carries fix versions with release dates via buildVersionDetailJSON, as
			// opposed to the lighter fixVersions array.
			case "version":
				if (issue.getFixVersions() == null)
					break;
				JSONArray versionDetailJSON = this.buildVersionDetailJSON(issue, field);
				fieldsJSONObject.put(field, versionDetailJSON != null ? versionDetailJSON : JSONObject.NULL);
				break;
			case "assignee":
				// User fields share one shape: JSON null for no user, otherwise display name,
				// name, key and a 48x48 avatar URL.
				ApplicationUser assigneeUser = issue.getAssignee();
				fieldsJSONObject.put(field, assigneeUser == null ? JSONObject.NULL : this.buildUserJSONObject(assigneeUser));
				break;
			case "creator":
				ApplicationUser creatorUser = issue.getCreator();
				fieldsJSONObject.put(field, creatorUser == null ? JSONObject.NULL : this.buildUserJSONObject(creatorUser));
				break;
			case "reporter":
				ApplicationUser reporterUser = issue.getReporter();
				fieldsJSONObject.put(field, reporterUser == null ? JSONObject.NULL : this.buildUserJSONObject(reporterUser));
				break;
			case "priority":
				Priority priority = issue.getPriority();
				fieldsJSONObject.put("priority", priority == null ? JSONObject.NULL : this.buildPriorityJSONObject(priority));
				break;
			// Null or empty components, like labels below, omit the key instead of writing an
			// empty array.
			case "components":
				Collection<ProjectComponent> components = issue.getComponents();
				if (components == null || components.size() <= 0)
					break;
				fieldsJSONObject.put(field, this.buildComponentJSONArray(issue));
				break;
			case "labels":
				Set<Label> labels = issue.getLabels();
				if (labels == null || labels.size() <= 0)
					break;
				fieldsJSONObject.put(field, this.buildLabelsJSONArray(issue));
				break;
			// Both a missing security level id and an id that no longer resolves to a level leave
			// the key out.
			case "security":
				if (issue.getSecurityLevelId() == null || this.securityManager.getSecurityLevel(issue.getSecurityLevelId()) == null)
					break;
				IssueSecurityLevel securityLevel = this.securityManager.getSecurityLevel(issue.getSecurityLevelId());
				fieldsJSONObject.put(field, this.buildSecurityJSONObject(securityLevel) != null ? this.buildSecurityJSONObject(securityLevel) : JSONObject.NULL);
				break;
			// Custom fields are tried in a fixed order: tempo, sprint, calculated number, user
			// fields, epic link, container link, then generic schema conversion. The first match
			// wins, so a field found in several sets is handled by the earliest branch.
			default:
				if (!field.contains("customfield"))
					break;
				if (this.getTempoCustomField() != null && field.equals(this.getTempoCustomField().getId())) {
					JSONObject tempoAccountJSONObject = this.buildTempoAccountJSONObject(issue);
					fieldsJSONObject.put(field, tempoAccountJSONObject == null ? JSONObject.NULL : tempoAccountJSONObject);
					break;
				}
				if (this.getSprintCustomField() != null && field.equals(this.getSprintCustomField().getId())) {
					Object sprintCustomFieldValue = this.getSprintCustomField().getValue(issue);
					// The sprint value is stored as returned by getValue, with no conversion here.
					fieldsJSONObject.put(field, sprintCustomFieldValue == null ? JSONObject.NULL : sprintCustomFieldValue);
					break;
				}
				// The provider search runs twice, once to test membership and once to fetch the
				// field.
				if (0 < this.getCalculatedNumberFields().size() && this.customFieldProvider.getJWTCalculatedNumberFieldById(field, this.getCalculatedNumberFields()) != null) {
					CustomField jwtCalculatedNumberField = this.customFieldProvider.getJWTCalculatedNumberFieldById(field, this.getCalculatedNumberFields());
					Object jwtCalculatedNumberFieldValue = jwtCalculatedNumberField.getValue(issue);
					fieldsJSONObject.put(field, jwtCalculatedNumberFieldValue == null ? JSONObject.NULL : jwtCalculatedNumberFieldValue);
					break;
				}
				if (0 < this.getUserCustomFields().size() && this.customFieldProvider.getUserCustomFieldById(field, this.getUserCustomFields()) != null) {
					CustomField userCustomField = this.customFieldProvider.getUserCustomFieldById(field, this.getUserCustomFields());
					Object customFieldUserValue = issue.getCustomFieldValue(userCustomField);
					// Values of fields in the user list are cast to ApplicationUser; any other
					// value type would throw ClassCastException.
					fieldsJSONObject.put(field, customFieldUserValue == null ? JSONObject.NULL : this.buildUserJSONObject((ApplicationUser)customFieldUserValue));
					break;
				}
				if (this.epicLinkCustomField != null && field.equals(this.epicLinkCustomField.getId())) {
					// The linked epic issue is reduced to its key.
					Issue epicCustomFieldValue = (Issue)issue.getCustomFieldValue(this.epicLinkCustomField);
					fieldsJSONObject.put(field, epicCustomFieldValue != null ? epicCustomFieldValue.getKey() : JSONObject.NULL);
					break;
				}
				if (this.containerLinkCustomField != null && field.equals(this.containerLinkCustomField.getId())) {
					if (issue.getCustomFieldValue(this.containerLinkCustomField) == null)
						break;
					// The container link value is a Double holding an issue id, rounded to a long
					// (10452.0 becomes 10452) and then loaded. A null value omits the key, and an
					// issue that cannot be found gives JSON null.
					long containerIssueId = Math.round((Double)issue.getCustomFieldValue(this.containerLinkCustomField));
					MutableIssue issueObject = ComponentAccessor.getIssueManager().getIssueObject(containerIssueId);
					fieldsJSONObject.put(field, issueObject != null && issueObject.getKey() != null ? issueObject.getKey() : JSONObject.NULL);
					break;
				}
				// Anything not matched above, including ids with no existing custom field, ends up
				// as JSON null.
				Object customFieldJSONValue = this.buildCustomFieldJSONObject(issue, field);
				fieldsJSONObject.put(field, customFieldJSONValue != null ? customFieldJSONValue : JSONObject.NULL);
				break;
			}
		}
		return fieldsJSONObject;
	}

	/**
	 * Chooses the conversion from the field's JSON schema. Option arrays become arrays of {id,
	 * value}, a single option becomes one {id, value}, and other array item types return null,
	 * which the caller writes as JSON null. Every other type is delegated to the provider. An
	 * unknown id returns null.
	 */
	private Object buildCustomFieldJSONObject(Issue issue, String field) throws JSONException {
		CustomField fieldObject = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(field);
		// no custom field exists with this id
		if (null == fieldObject) {
			return null;
		}
		JsonType customFieldType = fieldObject.getJsonSchema();
		switch (customFieldType.getType()) {
		case "array":
			String customFieldItemType = customFieldType.getItems();
			switch (customFieldItemType) {
			case "option":
				JSONArray options = new JSONArray();
				// The value of a multi-option field is expected to be an ArrayList; a null value
				// maps to JSON null.
				ArrayList<?> customFieldValues = (ArrayList<?>) issue.getCustomFieldValue(fieldObject);
				if (null == customFieldValues)
					return JSONObject.NULL;
				for (int i = 0; i < customFieldValues.size(); i++) {
					Object customFieldValue = customFieldValues.get(i);
					// An element that cannot be read yields null from the helper, and that null is
					// still put into the array.
					JSONObject option = this.buildCustomFieldOptionObject(customFieldValue);
					options.put(option);
				}
				return options;
			default:
				return null;
			}
		case "option":
			Object customFieldValue = issue.getCustomFieldValue(fieldObject);
			if (null == customFieldValue)
				return JSONObject.NULL;
			return this.buildCustomFieldOptionObject(customFieldValue);
		default:
			return this.customFieldProvider.getCustomFieldValue(issue, field);
		}
	}

	/**
	 * Reads option objects by the method names getOptionId and getValue, so no option class is
	 * referenced at compile time. Reflection or JSON failures return null instead of propagating;
	 * the id is always written as a string.
	 */
	public JSONObject buildCustomFieldOptionObject(Object customFieldValue) {
		JSONObject option = new JSONObject();
		try {
			Method getId = customFieldValue.getClass().getMethod("getOptionId");
			Method getValue = customFieldValue.getClass().getMethod("getValue");
			option.put("id", getId.invoke(customFieldValue).toString());
			option.put("value", getValue.invoke(customFieldValue));
			return option;
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | JSONException exception) {
			return null;
		}
	}

	private JSONObject buildSecurityJSONObject(IssueSecurityLevel securityLevel) throws JSONException {
		JSONObject securityJSONObject = new JSONObject();
		securityJSONObject.put("id", securityLevel.getId());
		securityJSONObject.put("name", securityLevel.getName());
		return securityJSONObject;
	}

	/**
	 * Label objects are added as they are, not converted to strings here.
	 */
	private JSONArray buildLabelsJSONArray(Issue issue) {
		JSONArray labelsJSONArray = new JSONArray();
		for (Label label : issue.getLabels()) {
			labelsJSONArray.put(label);
		}
		return labelsJSONArray;
	}

	private JSONArray buildComponentJSONArray(Issue issue) throws JSONException {
		JSONArray componentJSONArray = new JSONArray();
		for (ProjectComponent component : issue.getComponents()) {
			JSONObject componentJSONObject = new JSONObject();
			componentJSONObject.put("id", component.getId());
			componentJSONObject.put("name", component.getName());
			componentJSONArray.put(componentJSONObject);
		}
		return componentJSONArray;
	}

	/**
	 * Only called after getTempoCustomField returned a field. The account value is read through
	 * its getId, getName and getKey methods by reflection. A null value or a missing method
	 * returns null, which the caller writes as JSON null.
	 */
	private JSONObject buildTempoAccountJSONObject(Issue issue) throws JSONException {
		Object tempoCustomFieldValue = this.getTempoCustomField().getValue(issue);
		JSONObject tempoAccountJSONObject = new JSONObject();
		if (null == tempoCustomFieldValue) {
			return null;
		}
		try {
			Method tempoGetId = tempoCustomFieldValue.getClass().getMethod("getId");
			Method tempoGetName = tempoCustomFieldValue.getClass().getMethod("getName");
			Method tempoGetKey = tempoCustomFieldValue.getClass().getMethod("getKey");
			tempoAccountJSONObject.put("id", tempoGetId.invoke(tempoCustomFieldValue));
			tempoAccountJSONObject.put("name", tempoGetName.invoke(tempoCustomFieldValue));
			tempoAccountJSONObject.put("key", tempoGetKey.invoke(tempoCustomFieldValue));
			return tempoAccountJSONObject;
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
			return null;
		}
	}

	/**
	 * The field name selects the collection; any other name leaves versions null and yields an
	 * empty array.
	 */
	private JSONArray buildVersionsJSONArray(Issue issue, String field) throws JSONException {
		Collection<Version> versions = null;
		switch (field) {
		case "versions":
			versions = issue.getAffectedVersions();
			break;
		case "fixVersions":
			versions = issue.getFixVersions();
			break;
		}
		if (versions == null) {
			return new JSONArray();
		}
		JSONArray versionJSONArray = new JSONArray();
		for (Version version : versions) {
			JSONObject fixVersionsJSONObject = new JSONObject();
			// Each entry carries archived, id, description, name and released, but no release
			// date, unlike buildVersionDetailJSON.
			fixVersionsJSONObject.put("archived", version.isArchived());
			fixVersionsJSONObject.put("id", version.getId());
			fixVersionsJSONObject.put("description", version.getDescription());
			fixVersionsJSONObject.put("name", version.getName());
			fixVersionsJSONObject.put("released", version.isReleased());
			versionJSONArray.put(fixVersionsJSONObject);
		}
		return versionJSONArray;
	}

	private JSONObject buildProjectJSONObject(Issue issue) throws JSONException {
		JSONObject projectJSONObject = new JSONObject();
		Project projectObject = issue.getProjectObject();
		// A missing project yields an empty object, not JSON null.
		if (projectObject == null) {
			return projectJSONObject;
		}
		projectJSONObject.put("name", projectObject.getName());
		projectJSONObject.put("id", projectObject.getId().toString());
		projectJSONObject.put("key", projectObject.getKey());
		return projectJSONObject;
	}

	/**
	 * Link URLs are built from the base URL and the attachment id. For id 42 named "a b.png",
	 * URLEncoder turns the space into "+", giving content ".../secure/attachment/42/a+b.png" and
	 * thumbnail ".../secure/attachment/42/_thumb_42.a+b.png".
	 */
	private JSONArray buildAttachmentsJSONArray(Issue issue) throws JSONException, UnsupportedEncodingException {
		JSONArray attachmentsJSONArray = new JSONArray();
		for (Attachment attachment : this.attachmentManager.getAttachments(issue)) {
			JSONObject attachmentJSONObject = new JSONObject();
			Long attachmentId = attachment.getId();
			String attachmentName = attachment.getFilename();
			attachmentJSONObject.put("filename", attachmentName);
			attachmentJSONObject.put("content", this.baseUrl + "/secure/attachment/" + attachmentId + "/" + URLEncoder.encode(attachmentName, "UTF-8"));
			attachmentJSONObject.put("thumbnail", this.baseUrl + "/secure/attachment/" + attachmentId + "/_thumb_" + attachmentId + "." + URLEncoder.encode(attachmentName, "UTF-8"));
			attachmentJSONObject.put("mimeType", attachment.getMimetype());
			// The creation date is copied into a Timestamp through the null-safe helper.
			Timestamp timestampCreated = JiraDateUtils.copyOrCreateTimestampNullsafe(attachment.getCreated());
			attachmentJSONObject.put("created", timestampCreated);
			attachmentJSONObject.put("size", attachment.getFilesize());
			attachmentsJSONArray.put(attachmentJSONObject);
		}
		return attachmentsJSONArray;
	}

	/**
	 * Only comments visible to the logged-in user are listed, and total always equals the length
	 * of the comments array. A null author gets a translated placeholder name, and the avatar
	 * service is still asked for a 16x16 URL.
	 */
	private JSONObject buildCommentsJSONObject(Issue issue) throws JSONException {
		List<Comment> allCommentsForUser = ComponentAccessor.getCommentManager().getCommentsForUser(issue, this.jiraAuthenticationContext.getLoggedInUser());
		JSONObject commentFields = new JSONObject();
		JSONArray commentsFields = new JSONArray();
		for (Comment comment : allCommentsForUser) {
			JSONObject singleCommentFields = new JSONObject();
			JSONObject author = new JSONObject();
			JSONObject urlSmall = new JSONObject();
			ApplicationUser authorApplicationUser = comment.getAuthorApplicationUser();
			urlSmall.put("16x16", ComponentAccessor.getAvatarService().getAvatarURL(this.jiraAuthenticationContext.getLoggedInUser(), authorApplicationUser, Avatar.Size.SMALL));
			author.put("avatarUrls", urlSmall);
			author.put("displayName", authorApplicationUser != null ? authorApplicationUser.getDisplayName() : this.i18nHelper.getText("epic-sum-up-user-anonymus"));
			singleCommentFields.put("author", author);
			singleCommentFields.put("created", JiraDateUtils.copyOrCreateTimestampNullsafe(comment.getCreated()));
			singleCommentFields.put("body", comment.getBody());
			commentsFields.put(singleCommentFields);
		}
		commentFields.put("total", allCommentsForUser.size());
		commentFields.put("comments", commentsFields);
		return commentFields;
	}

	private JSONObject buildRenderedFieldsJSONObject(Issue issue) throws JSONException {
		// The visible comments are queried again here, so the order lines up with fields.comment
		// only as long as the comments do not change between the two calls.
		List<Comment> allCommentsForUser = ComponentAccessor.getCommentManager().getCommentsForUser(issue, this.jiraAuthenticationContext.getLoggedInUser());
		JSONObject commentRenderedFields = new JSONObject();
		JSONObject renderedFields = new JSONObject();
		JSONArray commentsRenderedFields = new JSONArray();
		for (Comment comment : allCommentsForUser) {
			JSONObject singleCommentRenderedFields = new JSONObject();
			// Each body is rendered as wiki markup in the issue's render context, giving {comment:
			// {comments: [{body}]}}.
			singleCommentRenderedFields.put("body", this.rendererForType.render(comment.getBody(), issue.getIssueRenderContext()));
			commentsRenderedFields.put(singleCommentRenderedFields);
		}
		commentRenderedFields.put("comments", commentsRenderedFields);
		renderedFields.put("comment", commentRenderedFields);
		return renderedFields;
	}

	private JSONObject buildUserJSONObject(ApplicationUser user) throws JSONException {
		JSONObject userJSONObject = new JSONObject();
		JSONObject avatarUrls = new JSONObject();
		// The MEDIUM avatar size is published under the "48x48" key, with the URL resolved as seen
		// by the logged-in user.
		avatarUrls.put("48x48", ComponentAccessor.getAvatarService().getAvatarURL(this.jiraAuthenticationContext.getLoggedInUser(), user, Avatar.Size.MEDIUM));
		userJSONObject.put("displayName", user != null ? user.getDisplayName() : "");
		userJSONObject.put("name", user != null ? user.getName() : "");
		userJSONObject.put("key", user != null ? user.getKey() : "");
		userJSONObject.put("avatarUrls", avatarUrls);
		return userJSONObject;
	}

	private JSONObject buildPriorityJSONObject(Priority priority) throws JSONException {
		JSONObject priorityJSONObject = new JSONObject();
		// The base URL is prepended to the priority's relative icon path to form an absolute link.
		priorityJSONObject.put("iconUrl", ComponentAccessor.getApplicationProperties().getString("jira.baseurl") + priority.getIconUrl());
		priorityJSONObject.put("name", priority.getName());
		priorityJSONObject.put("id", priority.getId());
		priorityJSONObject.put("description", priority.getDescription());
		return priorityJSONObject;
	}

	/**
	 * Each lazy getter caches only a non-null result, so a field the provider cannot find is
	 * looked up again on every call.
	 */
	public CustomField getTempoCustomField() {
		if (this.tempoCustomField == null) {
			this.tempoCustomField = this.customFieldProvider.getTempoCustomField();
		}
		return this.tempoCustomField;
	}

	public CustomField getSprintCustomField() {
		if (this.sprintCustomField == null) {
			this.sprintCustomField = this.customFieldProvider.getSprintCustomField();
		}
		return this.sprintCustomField;
	}

	/**
	 * Callers check the size of this list before searching it, so an empty list skips the
	 * calculated number branch.
	 */
	public ArrayList<CustomField> getCalculatedNumberFields() {
		if (this.calculatedNumberFields == null) {
			this.calculatedNumberFields = this.customFieldProvider.getJWTCalculatedNumberFields();
		}
		return this.calculatedNumberFields;
	}

	public CustomField getRankCustomField() {
		if (this.rankCustomField == null) {
			this.rankCustomField = this.customFieldProvider.getRankField();
		}
		return this.rankCustomField;
	}

	public ArrayList<CustomField> getUserCustomFields() {
		if (this.userCustomFields == null) {
			this.userCustomFields = this.customFieldProvider.getUserCustomFields();
		}
		return this.userCustomFields;
	}

	/**
	 * Cached after the first non-null result from the security level manager.
	 */
	public Collection<IssueSecurityLevel> getAllIssueSecurityLevels() {
		if (this.allIssueSecurityLevels == null) {
			this.allIssueSecurityLevels = this.securityManager.getAllIssueSecurityLevels();
		}
		return this.allIssueSecurityLevels;
	}

	/**
	 * Builds a JSONArray containing fix version details (id, releaseDate, name) for a given JIRA issue.
	 */
	private JSONArray buildVersionDetailJSON(Issue issue, String field) throws JSONException {
	    JSONArray versionJSONArray = new JSONArray();
	    Collection<Version> fixVersions = issue.getFixVersions();
	    if (fixVersions != null) {
	        for (Version version : fixVersions) {
	            JSONObject versionJSON = new JSONObject();
	            versionJSON.put("id", version.getId());
	            // A version without a release date puts null, and org.json then drops the
	            // releaseDate key for that entry.
	            versionJSON.put("releaseDate", version.getReleaseDate());
	            versionJSON.put("name", version.getName());
	            versionJSONArray.put(versionJSON);
	        }
	    }
	    return versionJSONArray;
	}


}
