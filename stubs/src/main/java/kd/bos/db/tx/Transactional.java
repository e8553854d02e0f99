/* Stand-in for the platform's transaction annotation (plain stand-in: a marker; no transaction is opened). */
package kd.bos.db.tx;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose writes belong to one transaction. The in-memory store has no rollback, so
 * this stand-in only marks the boundary.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Transactional {
}
