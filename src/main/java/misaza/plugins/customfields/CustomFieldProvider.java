/*
 * Finds Jira custom fields by custom field type key or by id, for callers that need the epic link,
 * container link, sprint, rank, account, user picker or calculated number fields. Each instance
 * reads the full list of custom fields from the custom field manager when it is built, and
 * getAllCustomFields reloads that list only while it is empty. The epic link and container link
 * fields are cached in static fields that all instances share, while the other lookups scan the
 * list again on every call. A lookup returns null when no field matches.
 */
package misaza.plugins.customfields;

import misaza.plugins.IssueNode;

import com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.Collection;

public class CustomFieldProvider {
    /** Cache for the Epic Link custom field. */
    private static CustomField cachedEpicLinkCustomField = null;

    /** Cache for the container link custom field. */
    private static CustomField cachedContainerLinkCustomField = null;

    /** The custom field manager. */
    private final CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
    /**
     * Loaded at construction; getAllCustomFields refreshes it only while it is empty, so fields
     * added later are not seen as long as the list holds any field.
     */
    private Collection<CustomField> allCustomFields = customFieldManager.getCustomFieldObjects();

    /**
     * Return the container linking custom field depending on the issuetype.
     *
     * @param type The type of the issue.
     * @return CustomField object.
     */
    public CustomField getContainerLinkCustomField(final IssueNode.Type type, ManagedCustomFieldsService managedCustomFieldsService) {
        // Epics use the epic link field from the service, sub-tasks and ESU containers use the
        // container link field, and any other type gets null. A null type throws
        // NullPointerException in the switch.
        switch (type) {
            case EPIC:
                return getEpicLinkCustomField(managedCustomFieldsService);
            case SUB_TASK:
            case ESU_CONTAINER:
                return this.getContainerLinkCustomField();
            default:
                return null;
        }
    }

    /**
     * Returns the container link custom field.
     *
     * @return CustomField object.
     */
    public CustomField getContainerLinkCustomField() {
        // The cache is static, so once any instance finds the field, every instance reuses it;
        // while no field matches, each call scans the list again.
        if (cachedContainerLinkCustomField == null) {

            for (CustomField next : this.getAllCustomFields()) {
                // Matches on the custom field type key; if several fields have that type, the
                // first one in the manager's order wins.
                if (next.getCustomFieldType().getKey().equals("misaza.plugins.epicSumUp:epic-sum-up-container-link")) {
                    cachedContainerLinkCustomField = next;
                    break;
                }
            }
        }
        return cachedContainerLinkCustomField;
    }

    public CustomField getSprintCustomField() {
        CustomField sprintCustomField = null;
        // No caching: the list is scanned on every call, the first field of the sprint type wins,
        // and null means none was found.
        for (CustomField next : this.getAllCustomFields()) {
            if (next.getCustomFieldType().getKey().equals("com.pyxis.greenhopper.jira:gh-sprint")) {
                sprintCustomField = next;
                break;
            }
        }
        return sprintCustomField;
    }

    public Object getCustomFieldValue(Issue issue, String customFieldId) {
        Object returnValue = null;

        // Looks up by id through the manager rather than through the cached list; an unknown id
        // and a field with no value on the issue both give null.
        CustomField customField = customFieldManager.getCustomFieldObject(customFieldId);
        if (customField != null && customField.hasValue(issue)) {
            returnValue = issue.getCustomFieldValue(customField);
        }
        return returnValue;
    }

    public static CustomField getEpicLinkCustomField(ManagedCustomFieldsService managedCustomFieldsService) {
        // Static and shared across instances; it stays null, so the service is asked again next
        // time, when the service gives no outcome or a null returned value.
        if (cachedEpicLinkCustomField == null) {
            final ServiceOutcome<CustomField> customFieldServiceOutcome = managedCustomFieldsService.getEpicLinkCustomField();
            if (customFieldServiceOutcome != null) {
                cachedEpicLinkCustomField = customFieldServiceOutcome.getReturnedValue();
            }
        }
        return cachedEpicLinkCustomField;
    }

    public CustomField getTempoCustomField() {
        CustomField tempoAccountCustomField = null;
        for (CustomField next : this.getAllCustomFields()) {
            // The same linear scan as the sprint lookup, matching the account field type.
            if (next.getCustomFieldType().getKey().equals("com.tempoplugin.tempo-accounts:accounts.customfield")) {
                tempoAccountCustomField = next;
                break;
            }
        }
        return tempoAccountCustomField;
    }

    private Collection<CustomField> getAllCustomFields() {
        // Refills only when the list is empty, so if there are no custom fields at all, every call
        // asks the manager again.
        if (this.allCustomFields.size() == 0) {
            this.allCustomFields = this.customFieldManager.getCustomFieldObjects();
        }
        return this.allCustomFields;
    }

    /**
     * Returns a list of all custom fields of type 'com.fca.jira.plugins.workflowToolbox.workflow-toolbox:calculated-number-field'
     * Used by 'JiraWorkflowToolbox' add-on.
     * @return ArrayList
     */
    public ArrayList<CustomField> getJWTCalculatedNumberFields() {
        ArrayList<CustomField> calculatedNumberFieldsList = new ArrayList<CustomField>();
        String fieldKey = "com.fca.jira.plugins.workflowToolbox.workflow-toolbox:calculated-number-field";
        // Collects every match rather than stopping at the first, so the list may hold several
        // fields and is empty when none match.
        for (CustomField next : this.getAllCustomFields()) {
            if (next.getCustomFieldType().getKey().equals(fieldKey)) {
                calculatedNumberFieldsList.add(next);
            }
        }
        return (calculatedNumberFieldsList);
    }

    /**
     * Returns a single Calculated Number CustomField object
     * @param customFieldId String The ID of the custom field
     * @param calculatedNumberFields ArrayList
     * @return CustomField
     */
    public CustomField getJWTCalculatedNumberFieldById(String customFieldId, ArrayList<CustomField> calculatedNumberFields) {
        CustomField foundField = null;
        // Searches only the list passed in; a null customFieldId matches nothing and gives null.
        for (CustomField next : calculatedNumberFields) {
            if (next.getId().equals(customFieldId)) {
                foundField = next;
                break;
            }
        }
        return (foundField);
    }

    /**
     * Return the "rank field" (custom field type 'com.pyxis.greenhopper.jira:gh-lexo-rank')
     * @return CustomField
     */
    public CustomField getRankField() {
        // Returns from inside the loop on the first match; null is returned only after the whole
        // list has been scanned.
        for (CustomField nextCustomField : this.getAllCustomFields()) {
            if (nextCustomField.getCustomFieldType().getKey().equals("com.pyxis.greenhopper.jira:gh-lexo-rank")) {
                return (nextCustomField);
            }
        }
        return (null);
    }

    /**
     * Return a single User Custom Field object
     * @param customFieldId String
     * @param userCF ArrayList
     * @return CustomField
     */
    public CustomField getUserCustomFieldById(String customFieldId, ArrayList<CustomField> userCF) {
        CustomField foundField = null;
        // Searches only the given list; the first field whose id equals customFieldId is returned,
        // or null if none does.
        for (CustomField next : userCF) {
            if (next.getId().equals(customFieldId)) {
                foundField = next;
                break;
            }
        }
        return (foundField);
    }

    /**
     * Returns an arraylist of all custom fields of type 'com.atlassian.jira.plugin.system.customfieldtypes:userpicker'
     * @return ArrayList
     */
    public ArrayList<CustomField> getUserCustomFields() {
        ArrayList<CustomField> userCF = new ArrayList<CustomField>();
        // Only the userpicker type key is matched, so fields of any other type are left out.
        for (CustomField next : this.getAllCustomFields()) {
            if (next.getCustomFieldType().getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:userpicker")) {
                userCF.add(next);
            }
        }
        return (userCF);
    }
}
