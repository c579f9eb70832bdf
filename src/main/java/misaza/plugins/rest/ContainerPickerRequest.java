/*
 * JAXB request body for the container picker: the user's search text, plus an optional JQL string,
 * a result count and the id of the issue being edited.
 */
package misaza.plugins.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ContainerPickerRequest {
    @XmlElement(required = true, nillable = false)
    private String query;
    @XmlElement(required = false, nillable = true)
    private String jql;
    /**
     * The field is a primitive int, so a missing value reads as 0 and can never be null despite
     * nillable.
     */
    @XmlElement(required = false, nillable = true)
    private int maxResults;
    /**
     * The id is a boxed Long and may arrive as null; the picker service then has no issue to look
     * up.
     */
    @XmlElement(required = true, nillable = true)
    private Long currentIssueId;

    public String getQuery() {
        return query;
    }

    public String getJql() {
        return jql;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public Long getCurrentIssueId() {
        return currentIssueId;
    }
}
