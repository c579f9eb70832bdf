/*
 * JAXB request body holding the layout data as one required string, bound directly to the field.
 */
package misaza.plugins.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DetailViewLayoutRequest {
    @XmlElement(required = true, nillable = false)
    private String layoutData;

    public String getLayoutData() {
        return layoutData;
    }
}
