/* Stand-in for the platform's scheduled-job types (plain stand-in). */
package kd.bos.schedule.api;

/**
 * When a job runs.
 */
public enum JobType {
    /** Run at once. */
    REALTIME
}
