/* Stand-in for the companion library's application context (working replacement: beans and parameters in memory). */
package kd.wtc.wtbs.common.helper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.wtc.wtbs.common.lang.WTCException;

/**
 * Holds one process-wide instance per bean class and the project/WTC parameters. The three
 * parameter accessors share one map, so a value put through any of them is seen by all.
 */
public final class WTCAppContextHelper {

    private static final Map<Class<?>, Object> BEANS = new HashMap<>();

    private static final Params PARAMS = new Params(new ConcurrentHashMap<>());

    private WTCAppContextHelper() {
    }

    /**
     * The single instance of the class, created on first use through its no-argument
     * constructor.
     */
    public static synchronized <T> T getBean(Class<T> beanClass) {
        Object bean = BEANS.get(beanClass);
        if (bean == null) {
            bean = create(beanClass);
            BEANS.put(beanClass, bean);
        }
        return beanClass.cast(bean);
    }

    private static Object create(Class<?> beanClass) {
        try {
            Constructor<?> constructor = beanClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new WTCException(cause, "Cannot create bean " + beanClass.getName());
        } catch (ReflectiveOperationException e) {
            throw new WTCException(e, "Cannot create bean " + beanClass.getName());
        }
    }

    /** Project-level parameters. */
    public static Params getProjectParams() {
        return PARAMS;
    }

    /** WTC parameters. */
    public static Params getWTCParams() {
        return PARAMS;
    }

    /** WTC parameters with the project-level override. */
    public static Params getWTCParamWithProjectCompat() {
        return PARAMS;
    }
}
