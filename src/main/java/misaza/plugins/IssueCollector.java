/*
 * Finds issues through JIRA search in three ways: the issues of an epic via the Epic Link field,
 * optionally with sub-tasks; the issues linked to a container through a given custom field,
 * optionally ranked; and the issues matching free JQL text. Each path builds a Query with
 * JqlQueryBuilder or the JQL parser and runs it with an unlimited pager, so every hit is returned
 * at once. The SearchService is fetched from ComponentAccessor when the object is created.
 */
package misaza.plugins;

import misaza.plugins.customfields.CustomFieldProvider;

import com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.order.SortOrder;

import java.util.ArrayList;
import java.util.List;

public class IssueCollector {

    private final SearchService searchService = ComponentAccessor.getComponentOfType(SearchService.class);
    private final ManagedCustomFieldsService managedCustomFieldsService;

    public IssueCollector(ManagedCustomFieldsService managedCustomFieldsService) {

        this.managedCustomFieldsService = managedCustomFieldsService;
    }

    @Deprecated
    public List<Issue> collectAllIssuesFromEpic(ApplicationUser currentUser, Issue epic, boolean includeSubTasks) throws Exception {
        // Public entry that only delegates to getIssuesInEpic.
        return getIssuesInEpic(currentUser, epic, includeSubTasks);
    }

    private List<Issue> getIssuesInEpic(ApplicationUser currentUser, Issue epic, boolean includeSubTasks) throws Exception {
        // Without an Epic Link field no epic query can be built, so an empty list is returned
        // instead.
        if (this.getEpicLinkCustomField() == null) {
            return new ArrayList<>();
        }

        Query query = buildIssuesInEpicJqlQuery(epic, includeSubTasks);
        SearchResults results = this.searchService.search(currentUser, query, PagerFilter.getUnlimitedFilter());

        List<Issue> epicIssues = results.getResults();

        // Sub-issues of the found issues are fetched in a second search and appended to the same
        // list.
        if (includeSubTasks && epicIssues != null && epicIssues.size() > 0) {
            epicIssues.addAll(getSubIssues(currentUser, epicIssues));
        }

        return epicIssues;
    }

    private Query buildIssuesInEpicJqlQuery(Issue epic, boolean includeSubTasks) {
        // Matches issues whose Epic Link equals the epic key; with sub-tasks it also ORs in issues
        // whose parent is the epic itself.
        JqlClauseBuilder clauseBuilder = JqlQueryBuilder.newBuilder().where().customField(getEpicLinkCustomField().getIdAsLong()).eq(epic.getKey());

        if (includeSubTasks) {
            clauseBuilder = clauseBuilder.or().issueParent(epic.getKey());
        }

        JqlQueryBuilder queryBuild = clauseBuilder.endWhere();
        return queryBuild.buildQuery();
    }

    private List<Issue> getSubIssues(ApplicationUser currentUser, List<Issue> issuesInEpic) throws SearchException {

        Query query = buildSubIssuesJqlQuery(issuesInEpic);
        SearchResults results = this.searchService.search(currentUser, query, PagerFilter.getUnlimitedFilter());
        List<Issue> subIssues = results.getResults();

        if (subIssues != null && subIssues.size() > 0) {
            return subIssues;
        }
        return subIssues;
    }

    private Query buildSubIssuesJqlQuery(List<Issue> issuesInEpic) {
        List<String> issueKeys = getIssueKeys(issuesInEpic);

        // For keys A-1 and A-2 this reads parent in (A-1, A-2) and issue not in (A-1, A-2), so
        // issues already in the epic list are not added twice.
        JqlQueryBuilder queryBuild = JqlQueryBuilder.newBuilder().where().issueParent().inStrings(issueKeys).and().issue().notInStrings(issueKeys).endWhere();
        return queryBuild.buildQuery();
    }

    private List<String> getIssueKeys(List<Issue> issues) {
        List<String> issueKeys = new ArrayList<>();
        for (Issue issue : issues) {
            issueKeys.add(issue.getKey());
        }
        return issueKeys;
    }

    private List<String> getIssueTypeIds(List<IssueType> issueTypes) {
        List<String> issueTypeIds = new ArrayList<>();
        for (IssueType issueType : issueTypes) {
            issueTypeIds.add(issueType.getId());
        }
        return issueTypeIds;
    }

    /**
     * Looked up through CustomFieldProvider on each call; getIssuesInEpic also uses it as its
     * guard.
     */
    public CustomField getEpicLinkCustomField() {
        return CustomFieldProvider.getEpicLinkCustomField(this.managedCustomFieldsService);
    }

    /**
     * The container field is compared with the issue's numeric id, not its key. A null rank field
     * name leaves out ordering; otherwise results sort ascending by that field.
     */
    private Query buildIssuesInContainerQuery(Issue issue, CustomField containerField, String rankCustomFieldName) throws SearchException {
        JqlClauseBuilder clauseBuilder = JqlQueryBuilder.newBuilder().where().customField(containerField.getIdAsLong()).eq(issue.getId());

        if (rankCustomFieldName == null) {
            return clauseBuilder.endWhere().buildQuery();
        }

        return clauseBuilder.endWhere().orderBy().addSortForFieldName(rankCustomFieldName, SortOrder.ASC, false).buildQuery();
    }

    public List<Issue> getSubIssueList(Issue issue, CustomField containerLinkCustomField, String rankCustomFieldName) throws SearchException {

        // Searches as the logged-in user from the authentication context rather than a passed
        // user, and returns null if the search gives no results object.
        SearchResults results = this.searchService.search(
                ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(),
                buildIssuesInContainerQuery(issue, containerLinkCustomField, rankCustomFieldName),
                PagerFilter.getUnlimitedFilter());

        return results != null ? results.getResults() : null;
    }

    /**
     * Any JQL text works here; a parse error yields an empty list, while a SearchException from
     * the search itself propagates.
     */
    public List<Issue> getIssuesByJql(ApplicationUser currentUser, String jql) throws SearchException {

        /* An sample of JQL values to use in the string
            types = "issuetype = Bug"
            status = "status = \"ready for dev\""
            currentProject = currentProject()
        */

        Query query = null;

        try {
            JqlQueryParser jqlQueryParser = ComponentAccessor.getComponent(JqlQueryParser.class);
            query = jqlQueryParser.parseQuery(jql);

        } catch (JqlParseException jqlException) {
            return new ArrayList<>();
        }

        SearchResults results = this.searchService.search(currentUser, query, PagerFilter.getUnlimitedFilter());

        return results.getResults();
    }
}
