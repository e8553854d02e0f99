/*
 * Gives code one shared query helper bound to the wtis_payatttask entity, used to load attendance
 * data generation tasks by version or id.
 */
package kd.wtc.wtis.business.web.helper;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考勤数据生成任务助手
 */
public class AttdataGenerateHelper extends HRBaseServiceHelper {

    public AttdataGenerateHelper(String entityName) {
        super(entityName);
    }

    public static AttdataGenerateHelper getInstance() {
        return Instance.ATTDATAGENERATE;
    }

    /**
     * Built once, when getInstance first loads this holder class.
     */
    private static class Instance {
        private static final AttdataGenerateHelper ATTDATAGENERATE = new AttdataGenerateHelper("wtis_payatttask");
    }

}
