/* Stand-in for the companion library's singleton-bean marker annotation (plain stand-in: a marker only). */
package kd.wtc.wtbs.common.bean.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose one process-wide instance is obtained through
 * {@link kd.wtc.wtbs.common.helper.WTCAppContextHelper#getBean(Class)}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SingletonBean {
}
