/* Stand-in for the companion library's locale punctuation (plain stand-in: the Chinese symbols). */
package kd.wtc.wtbs.common.util;

public final class WTCSymbolMultiLanguageUtil {

    private WTCSymbolMultiLanguageUtil() {
    }

    /** The sentence-final full stop. */
    public static String getStopSymbol() {
        return "。";
    }
}
