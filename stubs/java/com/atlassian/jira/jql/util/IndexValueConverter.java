// Stand-in for Jira's com.atlassian.jira.jql.util.IndexValueConverter.
package com.atlassian.jira.jql.util;

import com.atlassian.jira.jql.operand.QueryLiteral;

public interface IndexValueConverter {
    String convertToIndexValue(QueryLiteral rawValue);
}
