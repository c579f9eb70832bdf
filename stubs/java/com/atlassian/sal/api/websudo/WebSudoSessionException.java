// Stand-in for SAL's com.atlassian.sal.api.websudo.WebSudoSessionException: no WebSudo session.
package com.atlassian.sal.api.websudo;

public class WebSudoSessionException extends RuntimeException {
    public WebSudoSessionException(String message) {
        super(message);
    }
}
