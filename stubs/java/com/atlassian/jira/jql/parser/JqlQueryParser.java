// Stand-in for Jira's com.atlassian.jira.jql.parser.JqlQueryParser.
package com.atlassian.jira.jql.parser;

import com.atlassian.query.Query;

public interface JqlQueryParser {
    Query parseQuery(String jqlQuery) throws JqlParseException;
}
