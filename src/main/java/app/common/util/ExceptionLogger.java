/*
 * Hands exceptions to ExceptionHandler.handle, which logs them at error level with their stack
 * trace.
 */
package app.common.util;

import app.core.util.ExceptionHandler;

/** Twin of app.core.util.ExceptionHandler. */
public class ExceptionLogger {

    public static void log(Exception ex) {
        ExceptionHandler.handle(ex);
    }
}
