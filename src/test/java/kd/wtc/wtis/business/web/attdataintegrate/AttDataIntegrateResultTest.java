/*
 * Each test first empties the store, resets the recorded hook calls and caches null push
 * parameters for task 1, then loads one task with three pushing details and their data rows. The
 * tests call the helper's record methods, which only fill caller-owned lists of details and data
 * rows; nothing is stored until the two save calls. updateAttDataIntegrate then recounts the
 * stored details into the task's counters and statuses. The hook and parameter-cache checks read
 * the recorded calls and the cache directly, so they test the order: recount, hook call, cache
 * removal.
 */
package kd.wtc.wtis.business.web.attdataintegrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.task.WTCTaskExtHelper;
import kd.wtc.wtis.business.attdata.task.AttDataTaskExtHelper;

/**
 * The payroll side records its results on the pushed files, then the task is recounted and,
 * once nothing waits or pushes, closed and handed to the push-finished hook.
 */
class AttDataIntegrateResultTest {

    /**
     * Cache category of push runs; the withdraw tests use the category wtis_attwithdraw instead.
     */
    private static final String PUSH = "wtis_attpush";

    private final AttDataIntegrateHelper helper = AttDataIntegrateHelper.getInstance();

    /**
     * Push start stored as task 1's inconsumetime, five seconds in the past, so closing the task
     * yields an elapsed time of at least 5000 ms.
     */
    private long pushStart;

    @BeforeEach
    void loadRows() {
        EntityStore.clear();
        WTCTaskExtHelper.reset();
        // Task 1 starts with null parameters cached for the push category; the hook test
        // overwrites them with its own map.
        AttDataTaskExtHelper.cacheSdkExtParams(1L, null, PUSH);
        pushStart = System.currentTimeMillis() - 5000;
        // Task 1: files 101, 102, 103 of three people are being pushed; data rows 33 and 36 are
        // not pushed (NON).
        EntityStore.loadJson("{"
                + "\"wtis_payatttask\": [{\"id\": 1, \"version\": \"V1\", \"integratestatus\": \"B\","
                + "  \"inconsumetime\": " + pushStart + "}],"
                + "\"wtis_payatttaskdetail\": ["
                + detail(11, 1, 101, 201, "1") + "," + detail(12, 1, 102, 202, "1") + ","
                + detail(13, 1, 103, 203, "1") + "],"
                + "\"wtis_payattdatainfo\": ["
                + data(31, 101, "1") + "," + data(32, 101, "1") + "," + data(33, 101, "6") + ","
                + data(34, 102, "1") + "," + data(35, 102, "1") + "," + data(36, 102, "6") + ","
                + data(37, 103, "1") + "," + "{\"id\": 38, \"number\": \"V0\", \"attfilebase\": 101,"
                + "  \"integrstatus\": \"1\", \"abnreason\": \"old\"}]}");
    }

    /**
     * Every detail is generated (generstatus 1); the integration state comes from the argument,
     * and 1 marks a file still being pushed in this fixture.
     */
    private static String detail(long id, long task, long boid, long employee, String integrstatus) {
        return "{\"id\": " + id + ", \"taskid\": " + task + ", \"attfileboid\": " + boid + ", \"employee\": "
                + employee + ", \"generstatus\": \"1\", \"integrstatus\": \"" + integrstatus + "\"}";
    }

    /**
     * Each row carries version V1 and the reason old, so any reason the helper writes is visible.
     * Row 38 is built separately with version V0.
     */
    private static String data(long id, long boid, String integrstatus) {
        return "{\"id\": " + id + ", \"number\": \"V1\", \"attfilebase\": " + boid
                + ", \"integrstatus\": \"" + integrstatus + "\", \"abnreason\": \"old\"}";
    }

    /**
     * Each entry holds the file id under attfileid and its row results under detail, one map per
     * data row.
     */
    private static Map<String, Object> fileResult(long attfileid, Map<String, Object>... detail) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("attfileid", attfileid);
        entry.put("detail", Arrays.asList(detail));
        return entry;
    }

    /**
     * state may be null, as the result for row 32 is.
     */
    private static Map<String, Object> row(long id, String reasonCode, Object state) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", id);
        row.put("reasonCode", reasonCode);
        row.put("state", state);
        return row;
    }

    private static DynamicObject load(String entity, long id) {
        return new HRBaseServiceHelper(entity).loadSingle(id);
    }

    private static String state(String entity, long id) {
        return load(entity, id).getString("integrstatus");
    }

    private static DynamicObject task(long id) {
        return load("wtis_payatttask", id);
    }

    /**
     * Each detail is stored one by one, so the next recount reads the new states.
     */
    private static void setDetails(String integrstatus, long... ids) {
        for (long id : ids) {
            DynamicObject detail = load("wtis_payatttaskdetail", id);
            detail.set("integrstatus", integrstatus);
            new HRBaseServiceHelper("wtis_payatttaskdetail").updateOne(detail);
        }
    }

    @Test
    void payrollRecordsAMixedResultAndTheTaskIsClosed() {
        // The record methods append changed objects to these lists, and only the saves below store
        // them.
        List<DynamicObject> details = new ArrayList<>();
        List<DynamicObject> dataRows = new ArrayList<>();
        // file 101 failed (row 31 with state 3, row 32 without), file 102 was pushed with row 34
        // ignored, file 103 succeeded
        helper.setRecordStateWithId(Collections.singletonList(fileResult(101L, row(31L, "E1", 3),
                row(32L, "E2", null), row(33L, "E3", 3))), 1L, details, dataRows);
        // Row 34 is listed and takes state 4 with its reason I1. Row 36 is listed too but keeps 6
        // and old, and row 35, unlisted, ends at 2.
        helper.setIgnoredInfoRecordStateWithId(Collections.singletonList(fileResult(102L, row(34L, "I1", null),
                row(36L, "I2", null))), 1L, "V1", details, dataRows);
        // File 103 is marked 2 on its detail and on its data rows of version V1, which here is row
        // 37 alone.
        helper.setRecordState(1L, Collections.singletonList(103L), "2", details);
        helper.setRecordStateEditiondet("V1", Collections.singletonList(103L), "2", dataRows);
        helper.saveTaskDetail(details);
        helper.saveTaskDataInfo(dataRows);
        // The recount runs after both saves, because it reads the stored details.
        AttDataGenerateHelper.updateAttDataIntegrate(1L);

        // Detail 11 of the failed file ends at 3, and the ignored and successful files end at 2.
        assertEquals(Arrays.asList("3", "2", "2"), Arrays.asList(state("wtis_payatttaskdetail", 11),
                state("wtis_payatttaskdetail", 12), state("wtis_payatttaskdetail", 13)));
        // Row 31 (state 3) becomes 4 and row 32 (state null) becomes 3, each with its own reason
        // code. Row 33 keeps 6 and old despite its result E3. Row 38 of version V0 is untouched.
        String[][] expected = {{"31", "4", "E1"}, {"32", "3", "E2"}, {"33", "6", "old"}, {"34", "4", "I1"},
                {"35", "2", "old"}, {"36", "6", "old"}, {"37", "2", "old"}, {"38", "1", "old"}};
        for (String[] want : expected) {
            DynamicObject row = load("wtis_payattdatainfo", Long.parseLong(want[0]));
            assertEquals(want[1] + "/" + want[2], row.getString("integrstatus") + "/" + row.getString("abnreason"),
                    "data row " + want[0]);
        }
        DynamicObject task = task(1);
        // 3 executed = 2 successes (details 12, 13) + 1 failure (11); with both counts nonzero the
        // business status is halfsuccess.
        assertEquals(3, task.getInt("inexnum"));
        assertEquals(2, task.getInt("insuccessnum"));
        assertEquals(1, task.getInt("infailnum"));
        assertEquals(0, task.getInt("inwithdrawnum"));
        assertEquals(0, task.getInt("notinexnum"));
        // Nobody was withdrawn, so the withdraw status is a single blank.
        assertEquals(" ", task.getString("withdrawstatus"));
        assertEquals("C", task.getString("integratestatus"));
        assertEquals("halfsuccess", task.getString("integratebusstatus"));
        // With no detail left pushing the task closes, and inconsumetime becomes the elapsed
        // milliseconds since pushStart instead of the start time.
        long elapsed = task.getLong("inconsumetime");
        assertTrue(elapsed >= 5000 && elapsed < 600_000, "elapsed " + elapsed);
    }

    @Test
    void businessStatusFollowsTheCounts() {
        // Only these triples are pinned: all zeros count as success, and a negative count yields a
        // blank status.
        SeeAttDataHelper see = SeeAttDataHelper.getInstance();
        assertEquals("success", see.getStatusByNums(3, 0, 0));
        assertEquals("success", see.getStatusByNums(0, 0, 0));
        assertEquals("unexecuted", see.getStatusByNums(0, 0, 2));
        assertEquals("failed", see.getStatusByNums(0, 2, 1));
        assertEquals("halfsuccess", see.getStatusByNums(1, 1, 0));
        assertEquals(" ", see.getStatusByNums(0, -1, 2));
    }

    @Test
    void withdrawnPeopleSetTheWithdrawStatusAndAWithdrawRecountCallsNoHook() {
        // Parameters are cached under the push category while the recount below uses the withdraw
        // category.
        AttDataTaskExtHelper.cacheSdkExtParams(1L, Collections.singletonMap("k", "v"), PUSH);
        // one person withdrawn, one integrated, one half withdrawn and failed
        setDetails("5", 11, 13);
        setDetails("2", 12);
        // Detail 14 shares employee 203 with detail 13, so that person has one withdrawn and one
        // failed detail.
        EntityStore.loadJson("{\"wtis_payatttaskdetail\": [" + detail(14, 1, 104, 203, "3") + "]}");
        AttDataGenerateHelper.updateAttDataIntegrate(1L, null, null, "wtis_attwithdraw");

        DynamicObject task = task(1);
        // Details 11 and 13 are both at 5, yet one withdrawal is counted. Withdraw status 2 goes
        // with the half-withdrawn person.
        assertEquals(1, task.getInt("inwithdrawnum"));
        assertEquals(1, task.getInt("infailnum"));
        assertEquals("2", task.getString("withdrawstatus"));
        assertEquals("halfsuccess", task.getString("integratebusstatus"));
        // A withdraw-category recount calls no hook, and the push parameters stay cached.
        assertTrue(WTCTaskExtHelper.calls().isEmpty());
        assertEquals("v", AttDataTaskExtHelper.getCachedSdkExtParams(1L, false, PUSH).get("k"));

        // with nobody integrated any more, every withdrawal counts as all withdrawn
        setDetails("5", 12);
        setDetails("6", 14);
        AttDataGenerateHelper.updateAttDataIntegrate(1L, null, null, "wtis_attwithdraw");
        task = task(1);
        assertEquals("1", task.getString("withdrawstatus"));
        assertEquals(1, task.getInt("notinexnum"));
        assertEquals("failed", task.getString("integratebusstatus"));
    }

    @Test
    void pushFinishedHookGetsTheCachedParametersOnceNothingPushes() {
        Map<String, Object> ext = new HashMap<>();
        ext.put("caller", "payroll");
        ext.put("batch", 7L);
        AttDataTaskExtHelper.cacheSdkExtParams(1L, ext, PUSH);

        // still pushing: counts only, the task stays open and the start stays stored
        setDetails("2", 11, 12);
        // Detail 13 is still at 1, so the task stays at B, keeps its start time and gets only its
        // counters updated.
        AttDataGenerateHelper.updateAttDataIntegrate(1L);
        assertEquals("B", task(1).getString("integratestatus"));
        assertEquals(pushStart, task(1).getLong("inconsumetime"));
        assertEquals(2, task(1).getInt("insuccessnum"));
        assertTrue(WTCTaskExtHelper.calls().isEmpty());

        // a push start older than a day is not turned into elapsed time
        long oldStart = System.currentTimeMillis() - 2L * 24 * 3600 * 1000;
        DynamicObject task = task(1);
        task.set("inconsumetime", oldStart);
        new HRBaseServiceHelper("wtis_payatttask").updateOne(task);
        setDetails("2", 13);
        // The last pushing detail is done: the task closes with success.
        AttDataGenerateHelper.updateAttDataIntegrate(1L);

        assertEquals("C", task(1).getString("integratestatus"));
        assertEquals("success", task(1).getString("integratebusstatus"));
        assertEquals(oldStart, task(1).getLong("inconsumetime"));
        // One hook call with task id, category and the cached map, after which the task's push
        // cache is empty.
        List<Object[]> calls = WTCTaskExtHelper.calls();
        assertEquals(1, calls.size());
        assertEquals(1L, calls.get(0)[0]);
        assertEquals(PUSH, calls.get(0)[1]);
        assertEquals(ext, calls.get(0)[2]);
        assertTrue(AttDataTaskExtHelper.getCachedSdkExtParams(1L, false, PUSH).isEmpty());

        // parameters cached for another task or category stay where they are
        AttDataTaskExtHelper.cacheSdkExtParams(2L, ext, PUSH);
        AttDataTaskExtHelper.cacheSdkExtParams(1L, ext, "wtis_attwithdraw");
        AttDataGenerateHelper.updateAttDataIntegrate(1L);
        assertEquals(Collections.emptyMap(), WTCTaskExtHelper.calls().get(1)[2]);
        assertEquals(ext, AttDataTaskExtHelper.getCachedSdkExtParams(2L, true, PUSH));
        assertEquals(ext, AttDataTaskExtHelper.getCachedSdkExtParams(1L, true, "wtis_attwithdraw"));
    }

    @Test
    void rowsNotPushedAreLeftAloneWhenAFileIsMarkedIgnored() {
        List<DynamicObject> dataRows = new ArrayList<>();
        // Marks files 101 and 102 ignored (4) for version V1 without any per-row results.
        helper.setRecordStateEditiondet("V1", Arrays.asList(101L, 102L), "4", dataRows);
        helper.saveTaskDataInfo(dataRows);

        // Pushed rows take state 4 with the reason 3050. Rows 33 and 36, at 6, keep state and
        // reason.
        for (long id : new long[]{31, 32, 34, 35}) {
            assertEquals("4/3050", state("wtis_payattdatainfo", id) + "/"
                    + load("wtis_payattdatainfo", id).getString("abnreason"));
        }
        for (long id : new long[]{33, 36}) {
            assertEquals("6/old", state("wtis_payattdatainfo", id) + "/"
                    + load("wtis_payattdatainfo", id).getString("abnreason"));
        }
        // Only these four rows hold 4; rows 37 (file 103) and 38 (version V0) are untouched.
        assertEquals(4, new HRBaseServiceHelper("wtis_payattdatainfo")
                .query("id", new QFilter[]{new QFilter("integrstatus", "=", "4")}).length);
    }
}
