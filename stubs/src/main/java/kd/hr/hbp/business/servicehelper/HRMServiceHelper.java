/* Stand-in for the HR micro-service dispatcher (plain stand-in: hands the call on to the platform's dispatcher stand-in, where the sign-card service accepts every card it is sent). */
package kd.hr.hbp.business.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls a service of another HR application through the platform's dispatcher.
 */
public final class HRMServiceHelper {

    private HRMServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... args) {
        return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, args);
    }
}
