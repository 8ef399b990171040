package app.download;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the app stores and compares them: "yyyy-MM-dd HH:mm:ss" (the servers' loan dates use
 * the same form).
 */
public final class DateUtil {
    private DateUtil() {
    }

    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);
    }

    public static String formatDate(Date date) {
        return format(date);
    }
}
