/*
 * Gives code one shared query helper bound to the wtp_attperiod entity, used to count attendance
 * periods that match a filter.
 */
package kd.wtc.wtis.business.web.helper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 万事动态对象助手
 */
public class AttperiodHelper extends HRBaseServiceHelper {

    private static final Log LOG = LogFactory.getLog(AttperiodHelper.class);

    public AttperiodHelper(String entityName) {
        super(entityName);
    }

    public static AttperiodHelper getInstance () {
        return Instance.ATTPERIOD;
    }

    /**
     * Built once, when getInstance first loads this holder class.
     */
    private static class Instance {
        private static final AttperiodHelper ATTPERIOD = new AttperiodHelper("wtp_attperiod");
    }

}
