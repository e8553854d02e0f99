/* Stand-in for the task framework's task-form processor contract (plain stand-in: an interface). */
package kd.wtc.wtbs.business.formtask;

/**
 * Builds the task of a category before its progress form runs. The framework calls
 * {@link #beforeGenTaskForm}, {@link #genTaskForm} and {@link #afterGenTaskForm} in that order; the
 * argument is the caller's {@link WTCTaskForm} (or a raw parameter map).
 */
public interface TaskFormProcessorService {

    void beforeGenTaskForm(Object param);

    WTCTaskForm genTaskForm(Object param);

    void afterGenTaskForm(Object param);
}
