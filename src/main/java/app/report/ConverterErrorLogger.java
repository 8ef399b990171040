package app.report;

import app.log.ErrorLogger;

/** Logs the errors of the DRM file conversion. */
public class ConverterErrorLogger {
    public static void log(Throwable e) {
        ErrorLogger.logError(e);
    }
}
