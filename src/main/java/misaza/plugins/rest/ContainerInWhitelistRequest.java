package misaza.plugins.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB request body for the whitelist check, carrying the issue id as text in a required field
 * that is bound directly, without setters.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ContainerInWhitelistRequest {
    @XmlElement(required = true, nillable = false)
    private String issueId;

    public String getIssueId() {
        return issueId;
    }
}
