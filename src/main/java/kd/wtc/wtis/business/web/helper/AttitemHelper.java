/*
 * Gives code one shared query helper bound to the wtbd_attitem entity, used to count attendance
 * items that match a filter.
 */
package kd.wtc.wtis.business.web.helper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 万事动态对象助手
 */
public class AttitemHelper extends HRBaseServiceHelper {

    private static final Log LOG = LogFactory.getLog(AttitemHelper.class);

    public AttitemHelper(String entityName) {
        super(entityName);
    }

    public static AttitemHelper getInstance () {
        return Instance.ATTITEM;
    }

    /**
     * Built once, when getInstance first loads this holder class.
     */
    private static class Instance {
        private static final AttitemHelper ATTITEM = new AttitemHelper("wtbd_attitem");
    }

}
