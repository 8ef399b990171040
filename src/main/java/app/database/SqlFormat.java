package app.database;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds SQL literals for the statements the DAOs assemble as text.
 */
public abstract class SqlFormat {

    /**
     * @return the value in single quotes with inner quotes doubled, or NULL for null
     */
    public static String quote(String value) {
        if (value == null) {
            return "NULL";
        }
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Quotes a site URL, ending it with a slash as the library base URLs need.
     */
    public static String quoteUrl(String url) {
        if (url == null) {
            return "NULL";
        }
        return quote(url.endsWith("/") ? url : url + "/");
    }

    /**
     * @return a complete quoted literal, e.g. '2021-04-08 13:05:00'
     */
    public static String formatDate(Date date) {
        return quote(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date));
    }

    public static String quoteDate(Date date) {
        return formatDate(date);
    }
}
