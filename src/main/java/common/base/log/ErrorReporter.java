/*
 * Passes each reported exception straight to ExceptionHandler.handle and adds nothing.
 */
package common.base.log;

import app.core.util.ExceptionHandler;

/** Twin of app.core.util.ExceptionHandler. */
public class ErrorReporter {

    public static void report(Exception ex) {
        ExceptionHandler.handle(ex);
    }
}
