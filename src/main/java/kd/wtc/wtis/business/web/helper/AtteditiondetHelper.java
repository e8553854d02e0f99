/*
 * Gives code one shared query helper bound to the wtis_payattdatainfo entity, from which
 * attendance detail records are loaded by version.
 */
package kd.wtc.wtis.business.web.helper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 万事动态对象助手
 */
public class AtteditiondetHelper extends HRBaseServiceHelper {

    private static final Log LOG = LogFactory.getLog(AtteditiondetHelper.class);

    public AtteditiondetHelper(String entityName) {
        super(entityName);
    }

    public static AtteditiondetHelper getInstance () {
        return Instance.ATTEDITIONDET;
    }

    /**
     * Built once, when getInstance first loads this holder class.
     */
    private static class Instance {
        private static final AtteditiondetHelper ATTEDITIONDET = new AtteditiondetHelper("wtis_payattdatainfo");
    }

}
