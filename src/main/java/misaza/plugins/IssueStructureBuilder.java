/*
 * Builds a tree of IssueNode objects rooted at one issue. The issue's own sub-tasks are added
 * first and sorted by the rank field when one exists. The issues linked to it through a
 * container-link custom field, fetched by IssueCollector, are appended after them. A linked issue
 * whose type is configured as a container is expanded recursively when allowContainerInContainer
 * is true; otherwise it becomes a single node holding its own sub-tasks. The issueIdsInStructure
 * list is shared by the recursive calls and by every call on the same builder, and it is never
 * cleared, so an id recorded by an earlier call is skipped later.
 */
package misaza.plugins;

import misaza.plugins.configuration.ConfigurationProvider;
import misaza.plugins.customfields.CustomFieldProvider;
import misaza.plugins.tools.CustomFieldWriter;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService;
import com.atlassian.greenhopper.api.issuetype.ManagedIssueTypesService;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.bc.issuetype.property.IssueTypePropertyService;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class IssueStructureBuilder {
    /**
     * Fetches the issues linked to a container through its link field, using the same managed
     * custom field service as the rest of the builder.
     */
    private final IssueCollector issueCollector;
    private final IssueType epicIssueType;
    private CustomFieldProvider customFieldProvider;
    private final ManagedCustomFieldsService managedCustomFieldsService;

    /**
     * Resolved once from ComponentAccessor when the builder is created, not on each lookup.
     */
    private final IssueManager issueManager = ComponentAccessor.getIssueManager();
    private final ConfigurationProvider configurationProvider;

    // List to track which issue have been handled already during building of structure
    private List<Long> issueIdsInStructure = new ArrayList<>();

    /**
     * May be null when no rank field is found; in that case sorting is skipped and a null field
     * name is handed to the collector.
     */
    private CustomField rankCustomField;
    private CustomFieldWriter customFieldWriter;

    /**
     * All collaborators are created here rather than injected. ConfigurationProvider receives the
     * issue type, project and issue property services from ComponentAccessor plus the given
     * ActiveObjects.
     */
    public IssueStructureBuilder(
            IssueType epicIssueType,
            ManagedCustomFieldsService managedCustomFieldsService,
            ActiveObjects activeObjects
    ) {
        this.managedCustomFieldsService = managedCustomFieldsService;
        this.issueCollector = new IssueCollector(managedCustomFieldsService);
        this.customFieldProvider = new CustomFieldProvider();
        this.epicIssueType = epicIssueType;
        this.rankCustomField = customFieldProvider.getRankField();
        this.customFieldWriter = new CustomFieldWriter();
        this.configurationProvider = new ConfigurationProvider(
                ComponentAccessor.getComponent(IssueTypePropertyService.class),
                ComponentAccessor.getComponent(ProjectPropertyService.class),
                ComponentAccessor.getComponent(IssuePropertyService.class),
                managedCustomFieldsService,
                activeObjects
        );
    }

    /**
     * A method to recursively build the IssueNode tree
     */
    @Nullable
    public IssueNode getStructuredIssueNode(
            long issueId,
            boolean allowContainerInContainer,
            ManagedIssueTypesService managedIssueTypesService
    ) throws SearchException {

        // An id that resolves to no issue yields null instead of an exception, so callers must
        // expect a null node.
        Issue issue = issueManager.getIssueObject(issueId);
        if (issue == null) {
            return null;
        }

        ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

        // The root's container flag is also passed to each of its sub-task nodes built below.
        boolean isContainerIssueType = configurationProvider.isContainer(issue.getIssueType());
        IssueNode containerNode = new IssueNode(issue, epicIssueType, isContainerIssueType);

        // The link field depends on the node's type and may be null, which ends the build after
        // the sub-tasks.
        CustomField containerLinkCustomField = this.customFieldProvider.getContainerLinkCustomField(
                containerNode.getType(),
                managedCustomFieldsService
        );

        // Add issue to list
        issueIdsInStructure.add(issueId);

        // Collect sub tasks first
        for (Issue containerSubTask: issue.getSubTaskObjects()) {
            IssueNode containerSubTaskNode = new IssueNode(containerSubTask, epicIssueType, isContainerIssueType);
            containerNode.addSubIssueNode(containerSubTaskNode);
        }

        // At this point the node holds only sub-task nodes, so only they are ordered by rank;
        // linked issues appended later keep the collector's order.
        if (rankCustomField != null) {
            // Sort issues based on rank
            Collections.sort(containerNode.getSubIssueNodes(), new SortByRank(rankCustomField));
        }

        // Without a link field, the result is just the issue with its sorted sub-tasks.
        if (containerLinkCustomField == null) {
            return containerNode;
        }

        // Retrieve the linked sub issues
        String rankFieldName = this.rankCustomField != null ? this.rankCustomField.getFieldName() : null;
        // The rank field name is passed on even when it is null.
        List<Issue> subIssueList = this.issueCollector.getSubIssueList(issue, containerLinkCustomField, rankFieldName);

        // Filter sub tasks that have just been converted to normal sub issues
        subIssueList = filterConvertedSubTasks(subIssueList, containerLinkCustomField);

        // Each linked issue is recorded before it is expanded, so a chain of links that points
        // back to an issue already in the tree cannot recurse forever.
        for (Issue subIssue: subIssueList) {
            // The check runs against the shared list, so an issue reached through two containers
            // appears only under the first one visited.
            if (issueIdsInStructure.indexOf(subIssue.getId()) != -1) {
                // Issue already in the list, we don't want to add it again
                continue;
            }

            // Add issue to list
            issueIdsInStructure.add(subIssue.getId());

            // The flag is recomputed per linked issue and then reused for that issue's sub-task
            // nodes.
            isContainerIssueType = configurationProvider.isContainer(subIssue.getIssueType());

            // The recursive call gets the same shared id list and this issue's id. It returns a
            // full subtree, which is null if the issue cannot be loaded.
            if (allowContainerInContainer && isContainerIssueType) {
                // Nested structure
                IssueNode subIssueNode = getStructuredIssueNode(subIssue.getId(), allowContainerInContainer, managedIssueTypesService);
                containerNode.addSubIssueNode(subIssueNode);
            } else {
                // No nested structure
                IssueNode subIssueNode = new IssueNode(subIssue, epicIssueType, isContainerIssueType);

                // Both branches add the node; the only difference is whether sub-task nodes are
                // attached to it first.
                if (subIssue.getSubTaskObjects().size() == 0) {
                    containerNode.addSubIssueNode(subIssueNode);
                } else {
                    // Collect sub tasks first
                    for (Issue subIssueSubTask: subIssue.getSubTaskObjects()) {
                        IssueNode subIssueSubTaskNode = new IssueNode(subIssueSubTask, epicIssueType, isContainerIssueType);
                        subIssueNode.addSubIssueNode(subIssueSubTaskNode);
                    }
                    containerNode.addSubIssueNode(subIssueNode);
                }
            }
        }

        return containerNode;
    }

    /**
     * Removes all Sub-Tasks that have just been converted to normal sub-issues!
     */
    private List<Issue> filterConvertedSubTasks(List<Issue> subIssueList, CustomField containerLinkCustomField)  {
        // A sub-task in the linked list is dropped only when clearing its container-link value
        // reports success. Sub-tasks whose clear returns false stay in the list.
        List<Issue> removeList = new ArrayList<>();
        for (Issue issue: subIssueList) {
            if (issue.isSubTask()) {
                if (customFieldWriter.clearCustomField(issue, containerLinkCustomField)) {
                    removeList.add(issue);
                }
            }
        }

        // Copying before removeAll leaves the list returned by the collector itself unchanged.
        subIssueList = new ArrayList<>(subIssueList);
        subIssueList.removeAll(removeList);
        return subIssueList;
    }
}
