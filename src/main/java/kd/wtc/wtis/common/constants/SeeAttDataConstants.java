/*
 * Marker interface of the pages that show generated and integrated attendance data; the helpers
 * of those pages implement it. It declares no members.
 */
package kd.wtc.wtis.common.constants;

/**
 * 查看考勤数据常量
 */
public interface SeeAttDataConstants {

}
