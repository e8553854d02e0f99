/*
 * Drives the attendance-data generation job for task 1 and its sub-task 2 over rows read from the
 * AttDataGenerateJobDisTask.json resource. It then reads back the stored data rows, the per-file
 * task details and the person counters. Most tests add or change rows and call runSubTask to run
 * sub-task 2 in place; one goes through the framework's dispatch, and two request a stop, one
 * before the run and one inside it. Results are compared through shared helpers: dataRows sorts
 * rows into stable positions, assertRow checks source, value and range, and assertCounts checks
 * the five counters.
 */
package kd.wtc.wtis.business.web.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.business.task.executor.WTCShardingAbleTask.WTCShardingTaskHelper;
import kd.wtc.wtbs.business.task.executor.WTCTaskParam;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;

class AttDataGenerateJobDisTaskTest {

    /**
     * The resource text is kept so tests that clear the store midway can load the same starting
     * rows again.
     */
    private String fixture;

    @BeforeEach
    void loadRows() throws IOException {
        EntityStore.clear();
        // The sharding helper keeps stop requests and progress, and the schedule helper keeps
        // dispatched jobs, in static state. Both are reset so one test's stop or job cannot reach
        // the next.
        WTCShardingTaskHelper.reset();
        ScheduleServiceHelper.reset();
        // Every run in this class works as user 7, whose org list is set to null.
        RequestContext.get().setCurrUserId(7L);
        PermissionServiceHelper.setUserOrgs(7L, null);
        try (InputStream in = getClass().getResourceAsStream("AttDataGenerateJobDisTask.json")) {
            fixture = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        EntityStore.loadJson(fixture);
    }

    @Test
    void theFrameworkRunGeneratesTheSubTaskData() {
        // Builds the request for a new run: task 1, version V1, category wtis_payatt, and two
        // people, file 101 with employee 11 and file 102 with employee 12.
        WTCTaskRequestStd req = new WTCTaskRequestStd();
        req.setTaskId(1L);
        req.setVersion("V1");
        req.setCategory("wtis_payatt");
        req.setAppId("wtis");
        req.setDetail(Arrays.asList(person(101L, 11L), person(102L, 12L)));
        // Map.of gives an immutable map, so it is copied into a HashMap to leave the request's
        // params modifiable.
        req.setParams(new HashMap<>(Map.of("orgid", 1L)));
        // shardingSaveAndSlimReqStd runs first because its result is an input to the job info that
        // dispatch then runs.
        ScheduleServiceHelper.dispatch(WTCDistributeTaskHelper.getMainTaskExecutorJobInfo(req,
                WTCDistributeTaskHelper.shardingSaveAndSlimReqStd(req)));

        DynamicObject done = detailOf(101L);
        // All four rows belong to file 101 and, through dataRows' sort, come in data-source order:
        // two from source 1, one leave row from source 4 and one from source 7.
        List<DynamicObject> data = dataRows();
        assertEquals(4, data.size());
        assertRow(data.get(0), "1", "1.23", "2024-03-05", "2024-03-05");
        assertRow(data.get(1), "1", "2.01", "2024-03-06", "2024-03-06");
        assertRow(data.get(2), "4", "2.5", "2024-03-10", "2024-03-10");
        assertRow(data.get(3), "7", "4", "2024-03-06", "2024-03-06");
        // Every row, whatever its source, must point at file 101's detail and carry version V1,
        // file 101, employee 11, settlement 91 and its seal time of 2024-04-02.
        for (DynamicObject row : data) {
            assertEquals(done.getLong("id"), row.getLong("taskdetail"));
            assertEquals("V1", row.getString("number"));
            assertEquals(101L, row.getLong("attfilebase"));
            assertEquals(101L, row.getLong("attfile"));
            assertEquals(11L, row.getLong("employee"));
            assertEquals(91L, row.getLong("settleinfo"));
            assertEquals(date("2024-04-02"), row.getDate("sealopertime"));
        }
        assertEquals("success", done.getString("taskdetailstate"));
        assertEquals("1", done.getString("generstatus"));
        assertEquals(true, done.getBoolean("integrdown"));
        DynamicObject none = detailOf(102L);
        // File 102 has no result in 2024-03, so it ends as notaccount with generstatus "2" rather
        // than as a failure.
        assertEquals("notaccount", none.getString("taskdetailstate"));
        assertEquals("2", none.getString("generstatus"));
        assertEquals(IntegrationKDString.notResultError("2024-03"), none.getString("exinfo"));
        // The counters are total, run, succeed, failed and not run; 102's notaccount outcome
        // counts as not run, not as failed.
        assertCounts(task(), 2, 1, 1, 0, 1);
    }

    @Test
    void sumModesSumPerFileVersionOrPerPeriodAndRoundByTheItemsTail() {
        // Adds a 1.99 record detail for item 502 on 2024-03-06 and an accumulation record of 9 for
        // item 503 on 2024-03-04.
        EntityStore.loadJson("{\"wtte_attrecorddetail\": [{\"id\": 303, \"attmain\": 202, \"attitemid\": 502,"
                + " \"valuelong\": 1.99, \"owndate\": \"2024-03-06\"}], \"wtte_accmtrecord\": [{\"id\": 402,"
                + " \"attfileid\": 101, \"attfilevid\": 101, \"attitemid\": 503, \"valuelong\": 9, \"owndate\": \"2024-03-04\","
                + " \"periodnum\": 1}]}");
        set("wtp_attfilebase", 101L, "bsed", date("2024-03-06"), "enddate", date("2024-03-20"));
        set("wtis_integrationrule", 60L, "issumcomp", true, "issendqtdata", false);
        // This run uses rule 60 with issumcomp on and issendqtdata off, and file 101's version now
        // runs from 2024-03-06 to 2024-03-20.
        runSubTask();
        List<DynamicObject> data = dataRows();
        // Three rows are expected. The plain run's two source 1 values, 1.23 + 2.01, become 3.24
        // under source 2. The new item 502 detail also lands under source 2, and one source 8 row
        // follows; no source 4 or 7 row is expected.
        assertEquals(3, data.size());
        // A detail before the version start falls back to the period start; the version end narrows the end.
        assertRow(data.get(0), "2", "3.24", "2024-03-01", "2024-03-20");
        // The single 1.99 detail is expected as 1.9, so the item's rounding drops the second
        // decimal here instead of rounding to 2.0. Its range runs from its own date, 2024-03-06,
        // to the version end.
        assertRow(data.get(1), "2", "1.9", "2024-03-06", "2024-03-20");
        // The latest accumulation value of the period, rounded up, over its own range.
        assertRow(data.get(2), "8", "4", "2024-01-01", "2024-03-06");

        // The store is reloaded because set() wrote the file dates and rule flags into it, and the
        // second mode must start from the plain rows.
        EntityStore.clear();
        EntityStore.loadJson(fixture);
        // Adds a period total for file 101 in entry 70 with two item 501 details, 1.005 and 2.001.
        EntityStore.loadJson("{\"wtte_atttotalbase\": [{\"id\": 211, \"perattperiodid\": 70, \"attfileid\": 101,"
                + " \"attfilevid\": 101, \"employeeid\": 11, \"attperattperiodpk\": 81, \"perperiodbegindate\": \"2024-03-01\","
                + " \"perperiodenddate\": \"2024-03-31\"}], \"wtte_atttotaldetail\": [{\"id\": 311, \"attmain\": 211,"
                + " \"attitemid\": 501, \"valuelong\": 1.005, \"perattperiodid\": 70}, {\"id\": 312, \"attmain\": 211,"
                + " \"attitemid\": 501, \"valuelong\": 2.001, \"perattperiodid\": 70}]}");
        set("wtis_integrationrule", 60L, "datasource", "B");
        // Rule 60 is switched to data source "B"; the issumcomp and issendqtdata changes were
        // dropped by the reload.
        runSubTask();
        data = dataRows();
        assertEquals(3, data.size());
        // 1.005 + 2.001 = 3.006 is expected as 3.01, over total base 211's whole period,
        // 2024-03-01 to 2024-03-31.
        assertRow(data.get(0), "3", "3.01", "2024-03-01", "2024-03-31");
        assertEquals(91L, data.get(0).getLong("settleinfo"));
        // Leave comes back under source 6 with the same 2.5 the plain run stored under source 4,
        // now spread over the whole period.
        assertRow(data.get(1), "6", "2.5", "2024-03-01", "2024-03-31");
        assertRow(data.get(2), "8", "4", "2024-01-01", "2024-03-06");
    }

    @Test
    void stoppedFilesKeepLeaveRowsInThePeriodBeforeTheStopAndFailOnAttendanceRows() {
        // Files 103 and 104 get a first version ending 2024-03-14 and a second version, 1031 and
        // 1041, from 2024-03-15. For 103, the sealed personal period 83 ends on 03-14, and leave
        // quotas on 03-10 and 03-20 hang off version 1031's quota line. For 104, the only
        // attendance record lies on 03-20 under version 1041. Details 13 and 14 put both files
        // into sub-task 2.
        EntityStore.loadJson("{\"wtp_attfilebase\": [" + file(103, 1, "2024-01-01", "2024-03-14") + ","
                + file(1031, 103, 2, "2024-03-15") + "," + file(104, 1, "2024-01-01", "2024-03-14") + ","
                + file(1041, 104, 2, "2024-03-15") + "],"
                + "\"wtp_perattperiod\": [{\"id\": 83, \"attfileboid\": 103, \"attfile\": 103, \"attperiodentry\": 70,"
                + " \"perattbegindate\": \"2024-03-01\", \"perattenddate\": \"2024-03-14\"}],"
                + "\"wtte_settleinfo\": [{\"id\": 93, \"perattperiod\": 83, \"busstatus\": \"1\", \"storagedate\": \"2024-04-02\"}],"
                + "\"wtp_qtlinedetail\": [{\"id\": 653, \"busstatus\": \"0\", \"attfileid\": 1031, \"attfilebo\": 103}],"
                + "\"wtte_quotadetail\": [" + quota(703, 103, "2024-03-10", "1") + "," + quota(704, 103, "2024-03-20", "2") + "],"
                + "\"wtp_qtcarrydownrecord\": [{\"id\": 603, \"qtlinedetail\": 653, \"cdedvalueid\": 703},"
                + " {\"id\": 604, \"qtlinedetail\": 653, \"cdedvalueid\": 704}],"
                + "\"wtte_attrecordbase\": [" + record(204, 104, 1041, "2024-03-20") + "],"
                + "\"wtte_attrecorddetail\": [" + recordItem(304, 204, 501, "2024-03-20") + "],"
                + "\"wtis_payatttaskdetail\": [" + detail(13, 103) + "," + detail(14, 104) + "]}");
        runSubTask();
        List<DynamicObject> leave = dataRows().stream().filter(r -> r.getLong("attfilebase") == 103L)
                .collect(Collectors.toList());
        assertEquals(2, leave.size());
        // Quota values 1 and 2 are expected with one decimal, as "1.0" and "2.0".
        assertRow(leave.get(0), "4", "1.0", "2024-03-10", "2024-03-10");
        // The 03-20 quota lies past the first version, so it is expected on 2024-03-14, the last
        // day of period 83.
        assertRow(leave.get(1), "4", "2.0", "2024-03-14", "2024-03-14");
        // That row keeps the first version, 103, as attfile, not 1031, and takes period 83's seal,
        // 93.
        assertEquals(103L, leave.get(1).getLong("attfile"));
        assertEquals(93L, leave.get(1).getLong("settleinfo"));
        assertEquals("success", detailOf(103L).getString("taskdetailstate"));
        DynamicObject stopped = detailOf(104L);
        assertEquals("notaccount", stopped.getString("taskdetailstate"));
        // 104's only record lies in the second version, so the file is not accounted, and the
        // message carries the period name and the dates 2024-03-01 and 2024-03-15.
        assertEquals(IntegrationKDString.stopError("2024-03", "2024-03-01", "2024-03-15"), stopped.getString("exinfo"));
    }

    @Test
    void discardedOverlappingAndUnsealedFilesAreNotAccounted() {
        // The replace turns file 105's usablestatus "0" into "-1" (the only quoted "0" in that
        // text), which the discard check below expects. File 106 gets one sealed period with both
        // a record and a quota of item 502. File 107 gets period 87, sealed, and period 88,
        // unsealed, each with an item 501 record.
        EntityStore.loadJson("{\"wtp_attfilebase\": [" + file(105, 1, "2024-01-01", "2999-12-31").replace("\"0\"", "\"-1\"")
                + "," + file(106, 1, "2024-01-01", "2999-12-31") + "," + file(107, 1, "2024-01-01", "2999-12-31") + "],"
                + "\"wtp_perattperiod\": [" + period(86, 106, "2024-03-01", "2024-03-31") + ","
                + period(87, 107, "2024-03-01", "2024-03-15") + "," + period(88, 107, "2024-03-16", "2024-03-31") + "],"
                + "\"wtte_settleinfo\": [{\"id\": 96, \"perattperiod\": 86, \"busstatus\": \"1\", \"storagedate\": \"2024-04-02\"},"
                + " {\"id\": 97, \"perattperiod\": 87, \"busstatus\": \"1\", \"storagedate\": \"2024-04-02\"},"
                + " {\"id\": 98, \"perattperiod\": 88, \"busstatus\": \"0\"}],"
                + "\"wtte_attrecordbase\": [" + record(206, 106, 106, "2024-03-05") + "," + record(207, 107, 107, "2024-03-05")
                + "," + record(208, 107, 107, "2024-03-20") + "],"
                + "\"wtte_attrecorddetail\": [" + recordItem(306, 206, 502, "2024-03-05") + ","
                + recordItem(307, 207, 501, "2024-03-05") + "," + recordItem(308, 208, 501, "2024-03-20") + "],"
                + "\"wtp_qtlinedetail\": [{\"id\": 656, \"busstatus\": \"0\", \"attfileid\": 106, \"attfilebo\": 106}],"
                + "\"wtte_quotadetail\": [" + quota(706, 106, "2024-03-06", "1") + "],"
                + "\"wtp_qtcarrydownrecord\": [{\"id\": 606, \"qtlinedetail\": 656, \"cdedvalueid\": 706}],"
                + "\"wtis_payatttaskdetail\": [" + detail(15, 105) + "," + detail(16, 106) + "," + detail(17, 107) + "]}");
        runSubTask();
        assertEquals(IntegrationKDString.attFileDiscard(), detailOf(105L).getString("exinfo"));
        // 106 holds a record and a leave quota of the same item in the sealed month, reported as
        // an overlap.
        assertEquals(IntegrationKDString.overlapError("2024-03", "leave"), detailOf(106L).getString("exinfo"));
        // Batch mode keeps the sealed rows of a partly sealed file.
        List<DynamicObject> partly = dataRows().stream().filter(r -> r.getLong("attfilebase") == 107L)
                .collect(Collectors.toList());
        assertEquals(1, partly.size());
        // Only the 03-05 record in sealed period 87 is kept; the 03-20 record in unsealed period
        // 88 is dropped.
        assertRow(partly.get(0), "1", "1.00", "2024-03-05", "2024-03-05");
        assertEquals("success", detailOf(107L).getString("taskdetailstate"));

        // The "1" = 1 filter deletes every data row, so the second run starts empty.
        new HRBaseServiceHelper("wtis_payattdatainfo").deleteByFilter(new QFilter[] {new QFilter("1", "=", 1)});
        set("wtis_payattsubtask", 2L, "status", "waiting");
        set("wtis_integrationrule", 60L, "checkbatch", false);
        // Sub-task 2 is set back to waiting and checkbatch is turned off; under that rule, one
        // unsealed period fails the whole of file 107.
        runSubTask();
        DynamicObject unsealed = detailOf(107L);
        assertEquals("notaccount", unsealed.getString("taskdetailstate"));
        assertEquals(IntegrationKDString.allSealError("2024-03"), unsealed.getString("exinfo"));
        assertEquals(0, dataRows().stream().filter(r -> r.getLong("attfilebase") == 107L).count());
    }

    @Test
    void filesGeneratedUnderAnotherTaskAreSkippedAndRevokedRelationsAreNoted() {
        // Marks relation 41 deleted, gives file 102 a record on 03-07, and stores an earlier data
        // row, 990, for 102 under version V0 with rule 60 and entry 70.
        EntityStore.loadJson("{\"hrpi_empposorgrel\": [{\"id\": 41, \"isdeleted\": true}],"
                + "\"wtte_attrecordbase\": [" + record(205, 102, 102, "2024-03-07") + "],"
                + "\"wtte_attrecorddetail\": [" + recordItem(305, 205, 501, "2024-03-07") + "],"
                + "\"wtis_payattdatainfo\": [{\"id\": 990, \"number\": \"V0\", \"integrationrule\": 60,"
                + " \"attperiodentry\": 70, \"attfilebase\": 102, \"generstatus\": \"1\", \"integrstatus\": \"2\"}]}");
        runSubTask();
        DynamicObject revoked = detailOf(101L);
        // The deleted relation only adds a note on file 101; the detail still succeeds.
        assertEquals("success", revoked.getString("taskdetailstate"));
        assertEquals(IntegrationKDString.discardEmpPosRel(), revoked.getString("exinfo"));
        DynamicObject skipped = detailOf(102L);
        // 102 already has generated data under V0, so it is skipped as notaccount with integrdown
        // false, and the message names that version.
        assertEquals("notaccount", skipped.getString("taskdetailstate"));
        assertEquals("2", skipped.getString("generstatus"));
        assertEquals(false, skipped.getBoolean("integrdown"));
        assertTrue(skipped.getString("exinfo").contains("V0"));
        // Row 990 stays the only row of file 102, so nothing new was written for it.
        assertEquals(List.of(990L), dataRows().stream().filter(r -> r.getLong("attfilebase") == 102L)
                .map(r -> r.getLong("id")).collect(Collectors.toList()));
        assertCounts(task(), 2, 1, 1, 0, 1);
    }

    @Test
    void aStopInsideTheRunFailsEveryDetailAndCountsAllAsFailed() {
        // The stop arrives after the framework handed the sub-task to the job.
        WTCShardingTaskHelper.requestStop(2L);
        // execute is called here instead of runSubTask, so the stop on id 2, the sub-task, is
        // already pending when the job's entry point starts.
        new AttDataGenerateJobDisTask().execute(RequestContext.get(),
                new WTCTaskParam(1L, 2L, 0, "wtis_payatt", Map.of("orgid", 1L)));
        for (long boid : new long[] {101L, 102L}) {
            DynamicObject failed = detailOf(boid);
            // A stop inside the run fails each detail with generstatus "0" and the taskStop
            // message, whereas a stop before the run leaves details not run.
            assertEquals("fail", failed.getString("taskdetailstate"));
            assertEquals("0", failed.getString("generstatus"));
            assertEquals(IntegrationKDString.taskStop(), failed.getString("exinfo"));
        }
        assertEquals(0, dataRows().size());
        // The sub-task and task 1 both count the two people as run and failed, and progress still
        // ends at 100.
        assertCounts(new HRBaseServiceHelper("wtis_payattsubtask").loadSingle(2L), 2, 2, 0, 2, 0);
        assertCounts(task(), 2, 2, 0, 2, 0);
        assertEquals(100, WTCShardingTaskHelper.getProgress(2L));
    }

    @Test
    void aSubTaskTerminatedBeforeItRunsCountsAllAsNotRun() {
        // This stop names id 1, task 1's id, and is requested before runSubTask starts.
        WTCShardingTaskHelper.requestStop(1L);
        runSubTask();
        for (long boid : new long[] {101L, 102L}) {
            DynamicObject detail = detailOf(boid);
            assertEquals("notaccount", detail.getString("taskdetailstate"));
            assertEquals("2", detail.getString("generstatus"));
            // The message is compared as literal text rather than through IntegrationKDString.
            assertEquals("任务已终止。", detail.getString("exinfo"));
        }
        DynamicObject sub = new HRBaseServiceHelper("wtis_payattsubtask").loadSingle(2L);
        assertEquals("terminated", sub.getString("status"));
        // Nothing ran: both people count as not run, and the sub-task is left terminated.
        assertCounts(sub, 2, 0, 0, 0, 2);
        assertCounts(task(), 2, 0, 0, 0, 2);
        assertEquals(0, dataRows().size());
    }

    @Test
    void leaveRowsAreFoundByEachQueryStrategy() {
        // The query strategies come from wtbs_taskpara: first one category, then two. Each pass
        // reloads the whole store.
        for (String categories : new String[] {"[{\"id\": 51, \"category\": \"wtis_attqtdataquery1\"}]",
            "[{\"id\": 51, \"category\": \"wtis_attqtdataquery1\"}, {\"id\": 52, \"category\": \"wtis_attqtdataquery2\"}]"}) {
            EntityStore.clear();
            EntityStore.loadJson(fixture);
            EntityStore.loadJson("{\"wtbs_taskpara\": " + categories + "}");
            // The leave rows were recorded under an earlier version 1011 of file 101.
            EntityStore.loadJson("{\"wtp_attfilebase\": [{\"id\": 1011, \"boid\": 101, \"employee\": 11, \"org\": 1,"
                    + " \"atttag\": 1, \"usablestatus\": \"0\", \"bsed\": \"2023-01-01\", \"bsled\": \"2023-12-31\"}],"
                    + "\"wtp_qtlinedetail\": [{\"id\": 651, \"busstatus\": \"0\", \"attfileid\": 1011, \"attfilebo\": 101}],"
                    + "\"wtte_quotadetail\": [" + quota(701, 101, "2024-03-10", "1.5").replace("\"attfileid\": 101", "\"attfileid\": 1011")
                    + "," + quota(702, 101, "2024-03-10", "1.06").replace("\"attfileid\": 101", "\"attfileid\": 1011") + "]}");
            runSubTask();
            List<DynamicObject> leave = dataRows().stream().filter(r -> "4".equals(r.getString("datasource")))
                    .collect(Collectors.toList());
            // Whichever strategy runs, exactly one leave row of 2.5 on 2024-03-10 must come out,
            // although the quotas hang off the older version, 1011.
            assertEquals(1, leave.size());
            assertRow(leave.get(0), "4", "2.5", "2024-03-10", "2024-03-10");
        }
    }

    /**
     * Builds a file whose id equals its boid, then overwrites bsled. The replaced text
     * "2999-12-31\", \"enddate" only follows the bsled value, so enddate stays 2999-12-31.
     */
    private static String file(long id, long atttag, String bsed, String bsled) {
        return file(id, id, atttag, bsed).replace("2999-12-31\", \"enddate", bsled + "\", \"enddate");
    }

    /**
     * employee equals boid and org is 1. usablestatus "0" is the only quoted "0", which callers
     * replace to mark a discarded file, and bsled and enddate default to 2999-12-31.
     */
    private static String file(long id, long boid, long atttag, String bsed) {
        return "{\"id\": " + id + ", \"boid\": " + boid + ", \"employee\": " + boid + ", \"org\": 1, \"atttag\": " + atttag
                + ", \"usablestatus\": \"0\", \"bsed\": \"" + bsed + "\", \"bsled\": \"2999-12-31\", \"enddate\": \"2999-12-31\"}";
    }

    /**
     * A personal period in entry 70 whose attfile equals the boid, so it points at the file's
     * first version.
     */
    private static String period(long id, long boid, String begin, String end) {
        return "{\"id\": " + id + ", \"attfileboid\": " + boid + ", \"attfile\": " + boid + ", \"attperiodentry\": 70,"
                + " \"perattbegindate\": \"" + begin + "\", \"perattenddate\": \"" + end + "\"}";
    }

    /**
     * A leave quota of item version 502 whose attfileid is the boid; callers needing another
     * version replace that exact text. The value is unquoted, so it loads as a number.
     */
    private static String quota(long id, long boid, String day, String value) {
        return "{\"id\": " + id + ", \"attfileid\": " + boid + ", \"attitemvid\": 502, \"employee\": " + boid
                + ", \"vestday\": \"" + day + "\", \"attitemvalue\": " + value + "}";
    }

    /**
     * An attendance record in period 70; employeeid is set to the boid.
     */
    private static String record(long id, long boid, long vid, String day) {
        return "{\"id\": " + id + ", \"perattperiodid\": 70, \"attfileid\": " + boid + ", \"attfilevid\": " + vid
                + ", \"employeeid\": " + boid + ", \"owndate\": \"" + day + "\"}";
    }

    /**
     * Every record item carries the value 1.
     */
    private static String recordItem(long id, long main, long item, String day) {
        return "{\"id\": " + id + ", \"attmain\": " + main + ", \"attitemid\": " + item + ", \"valuelong\": 1,"
                + " \"owndate\": \"" + day + "\"}";
    }

    /**
     * A detail of task 1 and sub-task 2 that starts with generstatus "2", the value a
     * not-accounted file ends with.
     */
    private static String detail(long id, long boid) {
        return "{\"id\": " + id + ", \"taskid\": 1, \"subtaskid\": 2, \"attfileboid\": " + boid + ", \"attfile\": "
                + boid + ", \"employee\": " + boid + ", \"generstatus\": \"2\"}";
    }

    /**
     * pairs alternate field name and value. An odd length throws ArrayIndexOutOfBoundsException
     * and a non-String name throws ClassCastException. The change stays in the store until it is
     * cleared.
     */
    private static void set(String entity, long id, Object... pairs) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.loadSingle(id);
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        helper.updateOne(row);
    }

    /**
     * One person entry for the request's detail list, keyed like the task detail rows; org is
     * always 1.
     */
    private static Map<String, Object> person(long boid, long employee) {
        Map<String, Object> detail = new HashMap<>();
        detail.put("attfileboid", boid);
        detail.put("attfile", boid);
        detail.put("employee", employee);
        detail.put("org", 1L);
        return detail;
    }

    /**
     * Runs sub-task 2 of task 1 in place, skipping the framework dispatch, with the same
     * parameters the execute test passes.
     */
    private static void runSubTask() {
        new AttDataGenerateJobDisTask().runSubTask(RequestContext.get(),
                new WTCTaskParam(1L, 2L, 0, "wtis_payatt", Map.of("orgid", 1L)));
    }

    /** The stored data rows, by file, item, data source and own date. */
    private static List<DynamicObject> dataRows() {
        // The "1" = 1 filter loads every row, and the sort gives positions that don't depend on
        // the store's order, so tests can index rows.
        return Arrays.stream(new HRBaseServiceHelper("wtis_payattdatainfo").loadDynamicObjectArray(
                        new QFilter[] {new QFilter("1", "=", 1)}))
                .sorted(Comparator.<DynamicObject>comparingLong(r -> r.getLong("attfilebase"))
                        .thenComparing(r -> r.getString("datasource"))
                        .thenComparing(r -> r.getLong("attitem"))
                        .thenComparing(r -> r.getDate("perperiodbegindate")))
                .collect(Collectors.toList());
    }

    /**
     * BigDecimal.equals compares scale, so "1.0" and "1" differ. Together with the valuestr check,
     * the expected text must match the stored value digit for digit.
     */
    private static void assertRow(DynamicObject row, String dataSource, String value, String begin, String end) {
        assertEquals(dataSource, row.getString("datasource"));
        assertEquals(new BigDecimal(value), row.getBigDecimal("value"));
        assertEquals(value, row.getString("valuestr"));
        assertEquals(date(begin), row.getDate("perperiodbegindate"));
        assertEquals(date(end), row.getDate("perperiodenddate"));
    }

    /**
     * Loads the single detail with that boid; each test keeps one detail per file.
     */
    private static DynamicObject detailOf(long boid) {
        return new HRBaseServiceHelper("wtis_payatttaskdetail").loadDynamicObject(
                new QFilter[] {new QFilter("attfileboid", "=", boid)});
    }

    private static DynamicObject task() {
        return new HRBaseServiceHelper("wtis_payatttask").loadSingle(1L);
    }

    /**
     * Comparing two lists makes a failure show all five counters at once.
     */
    private static void assertCounts(DynamicObject row, int total, int run, int succeed, int failed, int notRun) {
        assertEquals(List.of(total, run, succeed, failed, notRun), List.of(row.getInt("totalattperson"),
                row.getInt("runattperson"), row.getInt("succeedattperson"), row.getInt("failedattperson"),
                row.getInt("notrunattperson")));
    }

    /**
     * Turns the checked ParseException into an unchecked one so callers inside assertions need not
     * declare it.
     */
    private static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
