/* Stand-in for the platform's resource (localized text) manager (plain stand-in: returns the given text). */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;
import java.util.regex.Pattern;

/**
 * Returns the given default text; there are no translations here.
 */
public final class ResManager {

    private static final Pattern PRINTF = Pattern.compile("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[sdfxXbBcCeEgG]");

    private static final Pattern INDEXED = Pattern.compile("\\{\\d+}");

    private ResManager() {
    }

    /**
     * The text, with the arguments filled in when there are any: {@code %s} / {@code %1$s} by
     * {@link String#format}, {@code {0}} by {@link MessageFormat}. Without arguments the template
     * comes back unchanged.
     *
     * @param text        the default text (template)
     * @param key         the resource key (unused)
     * @param resourceApp the resource project (unused)
     * @param args        values for the placeholders
     */
    public static String loadKDString(String text, String key, String resourceApp, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            if (PRINTF.matcher(text).find()) {
                return String.format(text, args);
            }
            if (INDEXED.matcher(text).find()) {
                return MessageFormat.format(text, args);
            }
        } catch (IllegalArgumentException e) {
            return text;
        }
        return text;
    }
}
