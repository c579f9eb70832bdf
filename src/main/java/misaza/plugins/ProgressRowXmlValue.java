package misaza.plugins;

/**
 * One named value of a progress row: the raw value and the text shown for it.
 */
public class ProgressRowXmlValue {
    private final String name;
    private final String value;
    private final String formattedValue;

    public ProgressRowXmlValue(String name, String value, String formattedValue) {
        this.name = name;
        this.value = value;
        this.formattedValue = formattedValue;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getFormattedValue() {
        return formattedValue;
    }
}
