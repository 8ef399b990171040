package server;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Puts markup (the reader's script tags) into a content document served to the reader page.
 */
public final class HtmlInjector {

    private static final Pattern HEAD_OPEN = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern HTML_OPEN = Pattern.compile("<html(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);

    private HtmlInjector() {
    }

    /**
     * Inserts injection right after the opening head tag; without a head, a head holding it is
     * added after the opening html tag; without either it goes first.
     */
    public static String inject(String html, String injection) {
        Matcher head = HEAD_OPEN.matcher(html);
        if (head.find()) {
            return html.substring(0, head.end()) + injection + html.substring(head.end());
        }
        Matcher root = HTML_OPEN.matcher(html);
        if (root.find()) {
            return html.substring(0, root.end()) + "<head>" + injection + "</head>" + html.substring(root.end());
        }
        return injection + html;
    }
}
