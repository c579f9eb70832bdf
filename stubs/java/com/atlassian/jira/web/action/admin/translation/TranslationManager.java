// Stand-in for Jira's com.atlassian.jira.web.action.admin.translation.TranslationManager.
package com.atlassian.jira.web.action.admin.translation;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.Locale;

public interface TranslationManager {
    void setCustomFieldTranslation(CustomField customField, Locale locale, String translatedName, String translatedDesc);

    String getCustomFieldNameTranslation(CustomField customField, Locale locale);
}
