package misaza.plugins;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns an exception into text for the log.
 */
public class ExceptionHelper {

    /**
     * The full stack trace as printed by printStackTrace, causes included.
     */
    public static String getStacktraceForException(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }
}
