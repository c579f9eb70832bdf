/*
 * Runs JIRA's issue picker search for a user and turns the hits into a JSON array of issues whose
 * type is configured as a container type. Results come only from the picker group labelled as the
 * current search. The issue types stored through GlobalConfigurationManager decide which issues
 * stay. Each kept issue is flattened to its id, key, summary, icon and status fields.
 */
package misaza.plugins;

import misaza.plugins.configuration.GlobalConfigurationManager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.search.IssuePickerResults;
import com.atlassian.jira.bc.issue.search.IssuePickerSearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContainerPickerSearchController {

    private final IssuePickerSearchService issuePickerSearchService;
    private final GlobalConfigurationManager globalConfigurationManager;
    private Logger logger = Logger.getLogger(this.getClass().getName());

    public ContainerPickerSearchController(IssuePickerSearchService issuePickerSearchService,
                                           ActiveObjects activeObjects) {
        this.issuePickerSearchService = issuePickerSearchService;
        // The configuration manager is built here from ActiveObjects and is asked for the
        // container type ids on every filtering pass.
        this.globalConfigurationManager = new GlobalConfigurationManager(activeObjects);
    }

    /**
     * Returns null when the picker finds nothing, has no current-search group or that group is
     * empty, but an empty array when no container types are configured or none of the hits match.
     */
    public JSONArray getIssuesByQuery(ApplicationUser currentUser, IssuePickerSearchService.IssuePickerParameters issuePickerParameters) {

        /* Uses the existing IssuePickerSearchService of JIRA, which supports filtering
         *  by parameters like currentProject.
         */

        JiraServiceContextImpl jiraServiceContext = new JiraServiceContextImpl(currentUser);

        Collection<IssuePickerResults> searchServiceResults = this.issuePickerSearchService.getResults(jiraServiceContext, issuePickerParameters);
        Collection<Issue> issueCollection = searchServiceResults.size() > 0 ? getAutoCompleteSearch(searchServiceResults) : null;

        JSONArray filteredIssuesJSONArray = null;
        if (issueCollection != null && issueCollection.size() > 0) {
            filteredIssuesJSONArray = getFilteredIssueResultsAsJSON(issueCollection);
        }

        return filteredIssuesJSONArray;
    }

    /**
     * Picks the first group whose label key equals the current-search key and ignores the other
     * groups; returns null if none matches.
     */
    private Collection<Issue> getAutoCompleteSearch(Collection<IssuePickerResults> issuePickerResults) {
        for (IssuePickerResults issuePickerResult: issuePickerResults) {
            if (issuePickerResult.getLabel().equals("jira.ajax.autocomplete.current.search")) {
                return issuePickerResult.getIssues();
            }
        }
        return null;
    }

    private JSONArray getFilteredIssueResultsAsJSON(Collection<Issue> issueList) {
        JSONArray filteredIssuesJSONArray = new JSONArray();

        String[] containerIssueTypeIds = this.globalConfigurationManager.getContainerIssueTypeIds();

        // With no configured container types nothing can match, so the empty array is returned
        // before looping.
        if (containerIssueTypeIds == null || containerIssueTypeIds.length == 0) return filteredIssuesJSONArray;

        // Transform String Array to a list to easily search inside it
        List<String> containerTypeIdList = Arrays.asList(containerIssueTypeIds);

        // Go through the whole list and put the Issues that are containers on another list that will
        // be rendered
        for (Issue issue: issueList) {
            // A JSONException while building one issue is logged and that issue skipped, so the
            // rest of the list still renders.
            try {
                IssueType issueType = issue.getIssueType();
                // The issue type can be null in the search results
                if (issueType != null && containerTypeIdList.indexOf(issue.getIssueType().getId()) != -1) {
                    JSONObject issueJsonObject = convertToJSON(issue);
                    filteredIssuesJSONArray.put(issueJsonObject);
                }

            } catch (JSONException exception) {
                this.logger.error(ExceptionHelper.getStacktraceForException(exception));
            }
        }

        return filteredIssuesJSONArray;
    }

    /**
     * The icon URL falls back to JSONObject.NULL for an issue without a type; the status and its
     * category are read without such a check, so both must be present.
     */
    private JSONObject convertToJSON(Issue issue) throws JSONException {
        JSONObject issueAsJSON = new JSONObject();

        issueAsJSON.put("id", issue.getId());
        issueAsJSON.put("key", issue.getKey());
        issueAsJSON.put("summary", issue.getSummary());
        issueAsJSON.put("iconUrl", issue.getIssueType() != null ? issue.getIssueType().getCompleteIconUrl() : JSONObject.NULL);
        issueAsJSON.put("statusColor", issue.getStatus().getStatusCategory().getColorName());
        issueAsJSON.put("statusName", issue.getStatus().getName());

        return issueAsJSON;
    }
}
