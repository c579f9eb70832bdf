// Stand-in for Jira's com.atlassian.jira.util.EasyList.
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class EasyList {
    private EasyList() {
    }

    public static List build(Object... items) {
        return new ArrayList<Object>(Arrays.asList(items));
    }

    public static List buildNull() {
        List<Object> list = new ArrayList<Object>();
        list.add(null);
        return list;
    }
}
