/*
 * Request body for the JQL dialog endpoint: the JQL query to run and the field names to return for
 * each matching issue.
 */
package misaza.plugins.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class JqlDialogRequest {
	
	@XmlElement(required = true, nillable = false)
	private String jql;
	
	@XmlElement(required = true, nillable = false)
	private List<String> fields;

	public String getJql() {
		return jql;
	}

	public List<String> getFields() {
		return fields;
	}
	
	

}
