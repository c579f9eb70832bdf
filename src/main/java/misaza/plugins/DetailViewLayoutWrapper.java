/*
 * Holds a replaceable list of DetailViewLayout entries; the list is null until the setter is
 * called.
 */
package misaza.plugins;

import misaza.plugins.models.DetailViewLayout;

import java.util.List;

public class DetailViewLayoutWrapper {

    private List<DetailViewLayout> layouts;

    public List<DetailViewLayout> getLayouts() {
        return layouts;
    }

    public void setLayouts (List<DetailViewLayout> layouts) {
        this.layouts = layouts;
    }
}
