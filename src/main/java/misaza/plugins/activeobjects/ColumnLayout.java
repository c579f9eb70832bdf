package misaza.plugins.activeobjects;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

/**
 * Holds the stored detail-view column layout as one JSON string.
 */
public interface ColumnLayout extends Entity {

    /**
     * Returns the layout data
     *
     * @return the layout data
     */
    String getLayoutData();

    /**
     * Unlimited length so layout JSON longer than the default column size fits.
     */
    @StringLength(StringLength.UNLIMITED)
    void setLayoutData( String layoutData);

}
