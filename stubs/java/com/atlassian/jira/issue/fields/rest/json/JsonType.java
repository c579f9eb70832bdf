// Stand-in for Jira's com.atlassian.jira.issue.fields.rest.json.JsonType: a field's REST schema.
package com.atlassian.jira.issue.fields.rest.json;

public class JsonType {
    private final String type;
    private final String items;

    public JsonType(String type, String items) {
        this.type = type;
        this.items = items;
    }

    public String getType() {
        return type;
    }

    public String getItems() {
        return items;
    }
}
