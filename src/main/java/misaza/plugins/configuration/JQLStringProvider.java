/*
 * Builds the JQL that limits which issues count as containers. It ANDs an issue type IN clause
 * with the configured filter, and falls back to excluding the epic issue type when neither clause
 * applies.
 */
package misaza.plugins.configuration;

import java.util.ArrayList;
import java.util.List;

public class JQLStringProvider {
	
	private String excludeIssueType = "issuetype != "; 
	
	private String getExcludeIssueTypeJql(String issueTypeId) {
		
		return excludeIssueType + issueTypeId;
	}
	
	private String getContainerIssueTypesJql(String[] containerIssueTypeIds) {
		
		// The array must not be null; an empty array yields null, so no type clause is added.
		if(containerIssueTypeIds.length > 0) {
			return "issuetype IN (" + String.join(",", containerIssueTypeIds) + ")";
		}
		
		return null;
	}

	public String getContainerWhitelistJql(String epicIssueTypeId, String[] containerIssueTypeIds, ConfigurationModel configurationModel) {
		
		List<String> conditions = new ArrayList<String>();
		
		String containerIssueTypesJql = getContainerIssueTypesJql(containerIssueTypeIds);
		
		if(containerIssueTypesJql != null) {
			conditions.add(containerIssueTypesJql);
		}
		
		if(configurationModel != null) {
			String containerWhitelistJql = configurationModel.getContainerSelectorJQLFilter();
			
			if(containerWhitelistJql != null && !(containerWhitelistJql.trim().equals(""))) {
				// The parentheses keep any OR inside the configured filter grouped under the AND.
				conditions.add("(" + containerWhitelistJql + ")");
			}
		}
		
		if(conditions.size() > 0) {
			
			// For example, ids {"1","2"} and the filter project = X give issuetype IN (1,2) AND
			// (project = X).
			return String.join(" AND ", conditions);
		}
		
		// For example, epic type id 5 gives issuetype != 5.
		return getExcludeIssueTypeJql(epicIssueTypeId);
	}
}
