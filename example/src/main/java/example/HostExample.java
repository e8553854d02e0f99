/*
 * The short example that plays the host: it loads a JSON data file into the entity store, sets the
 * current user and org, runs the named scheduled tasks in order through the scheduler (each with its
 * JSON parameters, as the host's scheduler would hand them over) and prints the rows of the entities
 * it is asked for.
 *
 * Usage: HostExample <data.json> <userId> <orgId> <task class> <params json> [<task class> <params json> ...]
 *        --print <entity>[:<field>=<value>] ...
 * A print argument may name one field and value to print only the rows that carry that value.
 */
package example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class HostExample {

    private HostExample() {
    }

    public static void main(String[] args) throws Exception {
        List<String> argList = Arrays.asList(args);
        int print = argList.indexOf("--print");
        if (args.length < 3 || print < 3 || (print - 3) % 2 != 0) {
            System.err.println("usage: HostExample <data.json> <userId> <orgId> [<task class> <params json>]... --print <entity>[:<field>=<value>]...");
            System.exit(2);
        }
        EntityStore.loadJson(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        RequestContext.get().setCurrUserId(Long.parseLong(args[1]));
        RequestContext.get().setOrgId(Long.parseLong(args[2]));

        for (int i = 3; i < print; i += 2) {
            JobInfo jobInfo = new JobInfo();
            jobInfo.setAppId("wtis");
            jobInfo.setTaskClassname(args[i]);
            jobInfo.setParams(new HashMap<>(JSON.parseObject(args[i + 1], new TypeReference<Map<String, Object>>() { })));
            String jobId = ScheduleServiceHelper.dispatch(jobInfo);
            System.out.println("== ran " + args[i] + " as job " + jobId + ", result data: "
                    + ScheduleServiceHelper.getTaskInfo(jobId).getData());
        }
        for (String printArg : argList.subList(print + 1, argList.size())) {
            printRows(printArg);
        }
    }

    /** Prints every row of the entity, once the rows stop changing (a task may hand work to a pool). */
    private static void printRows(String printArg) throws InterruptedException {
        String rows = readRows(printArg);
        for (int wait = 0; wait < 50; wait++) {
            Thread.sleep(100L);
            String again = readRows(printArg);
            if (again.equals(rows)) {
                break;
            }
            rows = again;
        }
        System.out.println("== " + printArg);
        System.out.print(rows);
    }

    private static String readRows(String printArg) {
        String[] entityAndFilter = printArg.split(":", 2);
        QFilter filter = new QFilter("1", "=", 1);
        if (entityAndFilter.length > 1) {
            String[] fieldAndValue = entityAndFilter[1].split("=", 2);
            filter = new QFilter(fieldAndValue[0], "=", fieldAndValue[1]);
        }
        StringBuilder out = new StringBuilder();
        for (DynamicObject row : new HRBaseServiceHelper(entityAndFilter[0]).loadDynamicObjectArray(new QFilter[]{filter})) {
            Map<String, String> values = new TreeMap<>();
            row.getValues().forEach((key, value) -> {
                if (value != null) {
                    values.put(key, row.getString(key));
                }
            });
            out.append(values).append(System.lineSeparator());
        }
        return out.toString();
    }
}
