// Stand-in for SAL's com.atlassian.sal.api.message.I18nResolver: the plugin's i18n text.
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface I18nResolver {
    String getText(String key);

    String getText(String key, Serializable... arguments);
}
