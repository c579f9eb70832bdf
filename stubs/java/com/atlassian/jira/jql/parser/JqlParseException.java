// Stand-in for Jira's com.atlassian.jira.jql.parser.JqlParseException.
package com.atlassian.jira.jql.parser;

public class JqlParseException extends Exception {
    public JqlParseException(String message) {
        super(message);
    }
}
