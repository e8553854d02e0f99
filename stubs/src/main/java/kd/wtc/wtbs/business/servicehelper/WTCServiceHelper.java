/* Stand-in for the companion library's remote-service caller (plain stand-in: hands the call on to the platform's dispatcher stand-in, where the payroll push service keeps what it receives and accepts it). */
package kd.wtc.wtbs.business.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls a service of another application through the platform's dispatcher.
 */
public final class WTCServiceHelper {

    private WTCServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... args) {
        return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, args);
    }
}
