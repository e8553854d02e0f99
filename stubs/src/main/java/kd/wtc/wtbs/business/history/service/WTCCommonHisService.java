/* Stand-in for the history-model service (plain stand-in: the data status codes of versioned rows). */
package kd.wtc.wtbs.business.history.service;

/**
 * History-model constants. Versioned rows (e.g. {@code wtp_attfilebase}) carry a {@code datastatus}:
 * "1" effective, "2" history.
 */
public final class WTCCommonHisService {

    private WTCCommonHisService() {
    }

    /** Every data status code, so a query with them returns all versions. */
    public static String[] getAllDataStatus() {
        return new String[] {"1", "2"};
    }
}
