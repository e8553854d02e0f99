/* Stand-in for the companion library's quota carry-down record store (working replacement: a helper over wtp_qtcarrydownrecord). */
package kd.wtc.wtp.business.cumulate.trading;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Holds the data helper of the quota carry-down records ({@code wtp_qtcarrydownrecord}).
 */
public final class QTCarryRecordDBService {

    /** The helper over {@code wtp_qtcarrydownrecord}. */
    public static final HRBaseServiceHelper QTCARRYRECORDSERVICE = new HRBaseServiceHelper("wtp_qtcarrydownrecord");

    private QTCarryRecordDBService() {
    }
}
