/* Stand-in for the task framework's task categories (plain stand-in: an enum). */
package kd.wtc.wtbs.business.task.enums;

/**
 * Task categories named by the end hooks and cache keys.
 */
public enum TaskCategoryEnum {

    WTIS_ATTPUSH("wtis_attpush"),
    WTIS_ATTWITHDRAW("wtis_attwithdraw");

    private final String code;

    TaskCategoryEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
