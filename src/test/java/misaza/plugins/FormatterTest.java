/*
 * Checks how `FormatterTimeHourDay` turns a number of seconds into hour or day text, using an
 * English number format so the decimal separator is a point.
 */
package misaza.plugins;

import org.junit.BeforeClass;
import org.junit.Test;

import java.text.NumberFormat;
import java.util.Locale;

import standin.Jira;

import static org.junit.Assert.assertEquals;

public class FormatterTest {
    private static final NumberFormat NUMBERS = NumberFormat.getNumberInstance(Locale.ENGLISH);

    /**
     * The `Jira` instance is created once before the tests, because the day formatter reads its
     * hours per day from there.
     */
    @BeforeClass
    public static void startJira() {
        new Jira();
    }

    @Test
    public void hoursAreRoundedToOneDecimal() {
        FormatterTimeHourDay hours = new FormatterTimeHourDay(NUMBERS, "hours");

        assertEquals("1.5h", hours.format(5400));
        // 1000 s is 0.277… h, which rounds to one decimal as 0.3h.
        assertEquals("0.3h", hours.format(1000));
        assertEquals("", hours.formatFromDoubleString(""));
        assertEquals("2h", hours.formatFromDoubleString("7200"));
    }

    @Test
    public void daysFollowJirasHoursPerDay() {
        FormatterTimeHourDay days = new FormatterTimeHourDay(NUMBERS, "days");

        // 86400 s is 24 h; "3d" means a day counts as 8 hours here, not 24.
        assertEquals("3d", days.format(86400));
        // 1800 s is 0.5 h; 0.5 / 8 = 0.0625 d, which rounds up to 0.1d.
        assertEquals("0.1d", days.format(1800));
    }

    @Test
    public void underAMinuteIsZero() {
        // 59 seconds gives zero in both units, not a small fraction.
        assertEquals("0h", new FormatterTimeHourDay(NUMBERS, "hours").format(59));
        assertEquals("0d", new FormatterTimeHourDay(NUMBERS, "days").format(59));
    }
}
