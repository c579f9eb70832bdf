/*
 * Wraps Long and Double parsing so that text which does not parse yields null instead of a
 * NumberFormatException.
 */
package misaza.plugins.tools;

/**
 * NumericTools; utility class to deal with numeric tools.
 *
 */
public class NumericTools {

    public static Long parseLong(String parseString) {

        try {
            return Long.parseLong(parseString);
        } catch (NumberFormatException exception) {
            // Callers must check for null; a null argument to parseLong also ends here.
            return null;
        }

    }

    public static Double parseDouble(String stringToCheck) {

        try {
            return Double.parseDouble(stringToCheck);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

}
