package misaza.plugins.tools;

import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Produces profiling output of a codeblock.
 */
public class Profiler {

    // Holds records of ticks marks.
    private static HashMap<String, Date> ticks;

    // Logger instance.
    private static Logger logger;

    /**
     * Marks a new point on time.
     *
     * @param marker Marker identifer.
     */
    public static void tick(String marker) {

        tick(marker, null);
    }

    /**
     * Marks a new point on time.
     *
     * @param marker Marker identifier.
     * @param message Message to print.
     */
    public static synchronized void tick(String marker, String message) {

        // The first tick of a marker only stores the time and logs nothing. Later ticks log the
        // milliseconds since the previous tick of that marker. For example, ticks at 1000 and 1250
        // ms log 250.
        if (Profiler.getTicks().get(marker) == null) {

            // Marker doesn't exist; register it.
            Profiler.getTicks().put(marker, new Date());
        } else {
            Date now = new Date();

            String logEntry = "[Profiler] " + marker + " : " + (now.getTime() - Profiler.getTicks().get(marker).getTime());

            // Update registry.
            Profiler.getTicks().put(marker, (Date) now.clone());

            // Prepare for log output if message was given.
            if (message != null) {
                // A message is only appended on logged ticks, so the message given with a marker's
                // first tick is never output.
                logEntry += "- \"" + message + "\"";
            }

            // Log entry.
            getLogger().error(logEntry);
        }
    }

    /**
     * getTicks
     *
     * @return Registry of tick marks, created on first access.
     */
    public static synchronized HashMap<String, Date> getTicks() {
        if (Profiler.ticks == null) {
            Profiler.ticks = new HashMap<String, Date>();
        }

        return Profiler.ticks;
    }

    /**
     * getLogger
     *
     * @return Logger instance, created on first access.
     */
    public static Logger getLogger() {
        if (Profiler.logger == null) {
            Profiler.logger = Logger.getLogger(Profiler.class);
        }

        return Profiler.logger;
    }
}
