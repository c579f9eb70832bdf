/*
 * Formats a double with the NumberFormat given at construction, so digits, grouping and locale
 * come from that format.
 */
package misaza.plugins;

import java.text.NumberFormat;

public class FormatterDecimal extends FormatterAbstract {

    private final NumberFormat decimalFormat;

    public FormatterDecimal(NumberFormat decimalFormat) {
        this.decimalFormat = decimalFormat;
    }

    public String format(double dValue) {
        return this.decimalFormat.format(dValue);
    }
}
