/*
 * Request body for the issue collector endpoint, bound field by field through JAXB: the id of the
 * issue to start from and the field names to return for each collected issue.
 */
package misaza.plugins.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IssueCollectorRequest {
	@XmlElement(required = true, nillable = false)
	private long issueId;
	
	@XmlElement(required = true, nillable = false)
	private List<String> fields;

	public long getIssueId() {
		return this.issueId;
	}

	public List<String> getFields() {
		return this.fields;
	}	
}
