// Stand-in for Jira's com.atlassian.jira.util.I18nHelper.
package com.atlassian.jira.util;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;

public interface I18nHelper {
    Locale getLocale();

    String getText(String key);

    interface BeanFactory {
        I18nHelper getInstance(Locale locale);

        I18nHelper getInstance(ApplicationUser user);
    }
}
