// Stand-in for Jira's com.atlassian.jira.issue.fields.rest.json.JsonData: one value of a REST edit.
package com.atlassian.jira.issue.fields.rest.json;

public class JsonData {
    private final Object data;

    public JsonData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
