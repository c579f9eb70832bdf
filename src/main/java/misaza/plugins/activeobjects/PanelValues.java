/*
 * Active Objects entity whose getter and setter pairs map to table columns holding issue type id
 * lists and global settings as strings; the three annotated setters make their columns
 * unlimited-length text.
 */
package misaza.plugins.activeobjects;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface PanelValues extends Entity {

    @Deprecated
    String getGlobalIssueTypeId();

    String getSummaryPanelIssueTypeIds();

    String getContainerIssueTypeIds();

    String getGlobalSettings();


    void setGlobalIssueTypeId(String globalIssueTypeId);

    @StringLength(StringLength.UNLIMITED)
    void setSummaryPanelIssueTypeIds(String summaryPanelIssueTypeIds);

    @StringLength(StringLength.UNLIMITED)
    void setContainerIssueTypeIds(String containerIssueTypesIds);

    @StringLength(StringLength.UNLIMITED)
    void setGlobalSettings(String settings);

}
