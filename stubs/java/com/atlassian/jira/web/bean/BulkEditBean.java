// Stand-in for Jira's com.atlassian.jira.web.bean.BulkEditBean.
package com.atlassian.jira.web.bean;

public class BulkEditBean {
}
