/* Stand-in for the task framework's sub-task dispatch request (plain stand-in: a bean). */
package kd.wtc.wtbs.business.task.dispatch;

import java.io.Serializable;

/**
 * What the main-task executor needs to start one sub-task: the main and sub-task ids, the
 * shard's index and the category.
 */
public class WTCTaskDispatchRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private long mainTaskId;

    private long subTaskId;

    private int shardingIndex;

    private String category;

    private String appId;

    public WTCTaskDispatchRequest() {
    }

    public WTCTaskDispatchRequest(long mainTaskId, long subTaskId, int shardingIndex, String category, String appId) {
        this.mainTaskId = mainTaskId;
        this.subTaskId = subTaskId;
        this.shardingIndex = shardingIndex;
        this.category = category;
        this.appId = appId;
    }

    public long getMainTaskId() {
        return mainTaskId;
    }

    public void setMainTaskId(long mainTaskId) {
        this.mainTaskId = mainTaskId;
    }

    public long getSubTaskId() {
        return subTaskId;
    }

    public void setSubTaskId(long subTaskId) {
        this.subTaskId = subTaskId;
    }

    public int getShardingIndex() {
        return shardingIndex;
    }

    public void setShardingIndex(int shardingIndex) {
        this.shardingIndex = shardingIndex;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public String toString() {
        return "WTCTaskDispatchRequest[mainTaskId=" + mainTaskId + ", subTaskId=" + subTaskId
                + ", shardingIndex=" + shardingIndex + ", category=" + category + "]";
    }
}
