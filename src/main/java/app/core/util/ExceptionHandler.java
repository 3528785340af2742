/*
 * Logs exceptions and errors at error level under one shared tag, with their stack traces.
 */
package app.core.util;

import android.util.Log;

public class ExceptionHandler {
    public static final String TAG = "ExceptionHandler";

    public static void handle(Exception ex) {
        Log.e(TAG, "Exception", ex);
    }

    public static void handleError(Error error) {
        Log.e(TAG, "Error", error);
    }
}
