package misaza.plugins.tools;

import misaza.plugins.configuration.GlobalConfigurationManager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides different issue type informations.
 */
public class IssueTypeProvider {

    private GlobalConfigurationManager globalConfigurationManager;

    /**
     * Constructor
     *
     * @param activeObjects JIRAs active objects.
     */
    public IssueTypeProvider(ActiveObjects activeObjects) {
        // Container type ids are read from the stored global configuration, not from Jira.
        globalConfigurationManager = new GlobalConfigurationManager(activeObjects);
    }

    /**
     * Retrieves an array of IDs as string for the container issue types.
     *
     * @return Array of Ids as string.
     */
    public String[] getContainerIssueTypeIds() {

        return globalConfigurationManager.getContainerIssueTypeIds();
    }

    /**
     * Getter for container issue types.
     *
     * @return Container issue type list.
     */
    public List<IssueType> getContainerIssueTypes() {

        // Retrieve all issue type available.
        IssueTypeManager issueTypeManager = ComponentAccessor.getComponent(IssueTypeManager.class);

        // Callers always get a list, empty when no ids are stored, never null.
        List<IssueType> containerIssueTypeList = new ArrayList<IssueType>();

        // Fetch persisted ids of container types.
        String[] containerIssueTypeIds = getContainerIssueTypeIds();

        // Check for stored ids.
        if (containerIssueTypeIds == null || containerIssueTypeIds.length == 0) {
            return containerIssueTypeList;
        }

        // Convert Ids list into container list here.
        List<String> containerIssueTypeIdList = Arrays.asList(containerIssueTypeIds);

        // The result follows the issue type manager's order, not the stored id order. Stored ids
        // with no matching issue type are dropped without notice.
        for(IssueType issueType: issueTypeManager.getIssueTypes()) {

            // Duplicate stored ids do not duplicate entries, because the loop runs over issue
            // types.
            if (containerIssueTypeIdList.indexOf(issueType.getId()) == -1) {
                continue;
            }

            containerIssueTypeList.add(issueType);
        }

        // Finally return the list.
        return containerIssueTypeList;
    }
}
