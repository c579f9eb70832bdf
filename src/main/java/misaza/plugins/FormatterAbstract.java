/*
 * Base type for formatters that turn a double value into display text.
 */
package misaza.plugins;

abstract public class FormatterAbstract {

    public abstract String format(double dValue);
}
