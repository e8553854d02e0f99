/*
 * Reads the archive period, the push retry limit and the push interval from the parameters of
 * application wtp, logging each lookup. A default replaces any absent value: 3, 3 and 45
 * respectively.
 */
package kd.wtc.wtis.business.punchcarddata;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;

/**
 * 参数查询帮助类
 */

public class WTISSystemParamQueryUtil {

    private static final Log LOG = LogFactory.getLog(WTISSystemParamQueryUtil.class);
    // 参数名称
    private static final String KEY_ARCHIVEPOLICY = "archivepolicy";
    private static final String KEY_MAXSYNTIME = "maxsyntime";
    private static final String KEY_PUSHLAPSE = "pushlapse";

    /**
     * 获取归档策略的参数
     */
    public static int getArchivePolicy() {
        Object value = loadAppParameterFromCache(KEY_ARCHIVEPOLICY);
        if (value == null) {
            return 3;
        }
        // The archive value is parsed from a String, while the other two are cast straight to int.
        return Integer.parseInt((String) value);
    }

    /**
     * 获取推送重试的最大次数的参数
     */
    public static int getMaxSynTime() {
        Object value = loadAppParameterFromCache(KEY_MAXSYNTIME);
        if (value == null) {
            return 3;
        }
        return (int) value;
    }

    /**
     * 获取执行间隔时间
     */
    public static int getPushLapse() {
        Object value = loadAppParameterFromCache(KEY_PUSHLAPSE);
        if (value == null) {
            return 45;
        }
        return (int) value;
    }

    /**
     * 系统参数获取
     */
    public static Object loadAppParameterFromCache(String key) {
        // Every getter goes through here, so each lookup writes one info log line with its key and
        // value.
        Object value = SystemParamQueryUtil.getValueByAppNumAndKey("wtp", key);
        LOG.info("loadAppParameterFromCache key:{},value:{}", key, value);
        return value;
    }
}
