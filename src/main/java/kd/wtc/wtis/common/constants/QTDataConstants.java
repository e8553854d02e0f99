/*
 * Names used when reading leave (quota) carry-down records. The select list names every property
 * that the leave data service reads from the records it queries, so the queried records carry all
 * of them.
 */
package kd.wtc.wtis.common.constants;

/**
 * 休假数据常量
 */
public final class QTDataConstants {

    private QTDataConstants() {
        // constants only
    }

    /**
     * 结转记录查询字段
     */
    public static final String QTCARRYDOWNRECORD_QUERY_PROPERTY = "id,"
            + "qtlinedetail.attfileid.id,"
            + "qtlinedetail.attfilebo.id,"
            + "cdedvalueid.employee.id,"
            + "cdedvalueid.departmentvid.id,"
            + "cdedvalueid.affiliateadminorgvid.id,"
            + "cdedvalueid.companyvid.id,"
            + "cdedvalueid.positionvid.id,"
            + "cdedvalueid.jobvid.id,"
            + "cdedvalueid.assignment.id,"
            + "cdedvalueid.empposorgrel.id,"
            + "cdedvalueid.isprimary,"
            + "cdedvalueid.attitemvid.id,"
            + "cdedvalueid.attitemvalue,"
            + "cdedvalueid.vestday";

}
