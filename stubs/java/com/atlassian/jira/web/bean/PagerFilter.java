// Stand-in for Jira's com.atlassian.jira.web.bean.PagerFilter: which page of search results to return.
package com.atlassian.jira.web.bean;

public class PagerFilter<T> {
    private final int start;
    private final int max;

    public PagerFilter(int start, int max) {
        this.start = start;
        this.max = max;
    }

    public static PagerFilter getUnlimitedFilter() {
        return new PagerFilter(0, -1);
    }

    public static PagerFilter newPageAlignedFilter(int index, int max) {
        return new PagerFilter(index - index % max, max);
    }

    public int getStart() {
        return start;
    }

    public int getMax() {
        return max;
    }
}
