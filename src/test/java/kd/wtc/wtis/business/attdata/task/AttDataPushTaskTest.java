/*
 * Drives AttDataPushServiceImpl's pushSyn and dispatch against rows loaded from a JSON resource,
 * then checks the states, reasons and counts left on the task, its details and its data rows.
 * Every test starts from loadPushRows, which empties the store and resets the dispatch, schedule,
 * task-extension, system-parameter, permission and integration-cache helpers, so no state from an
 * earlier test leaks in. The static set and row helpers edit or read one row at a time through
 * HRBaseServiceHelper. Calls made to payroll are read back from DispatchServiceHelper.received(),
 * and a test can replace the payroll answer with setAnswer.
 */
package kd.wtc.wtis.business.attdata.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.wtc.wtbs.business.task.WTCTaskExtHelper;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtis.business.attdata.impl.AttDataPushServiceImpl;
import kd.wtc.wtis.business.attdata.service.IntegrationService;
import kd.wtc.wtis.business.web.helper.BizDataFailStatusEnum;
import kd.wtc.wtis.common.constants.AttDataIntegrateConstants;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;
import kd.wtc.wtis.entity.AttPushAndValidResp;

/**
 * Pushing a task's data to payroll by version (pushSyn, dispatch) through AttDataPushTask. The
 * shared rows: task 1 (V1, user 9, rule 5) with four people 101..104, one detail (11..14), one data
 * row (31..34, value 8) and one sealed settle row (81..84) each.
 */
public class AttDataPushTaskTest {

    /**
     * JUnit 5 creates one test object per method by default, so each test gets its own service
     * instance.
     */
    private final AttDataPushServiceImpl service = new AttDataPushServiceImpl();

    /** Clears the store and the stand-ins' state, then loads the shared push rows as user 9. */
    public static void loadPushRows() {
        // The store is emptied before the JSON is loaded, so ids from the resource never clash
        // with rows a test added earlier.
        EntityStore.clear();
        DispatchServiceHelper.reset();
        ScheduleServiceHelper.reset();
        WTCTaskExtHelper.reset();
        // Clears the push lapse, so the value theTaskIsCheckedBeforeAnyPush sets does not carry
        // into other tests.
        SystemParamQueryUtil.setValue("wtp", "pushlapse", null);
        // Drops any org list for user 9, undoing the narrow list that
        // eachWithheldRowGetsItsReasonAndWhenNobodyIsLeftThePushEnds sets.
        PermissionServiceHelper.setUserOrgs(9L, null);
        // An empty cache list lets task 1 be pushed; theTaskIsCheckedBeforeAnyPush shows that a
        // list holding id 1 makes pushSyn answer pushCom.
        IntegrationService.getInstance().refreshCache(new ArrayList<>());
        // User 9 is the task's creator; with creator 8 the push is refused with
        // pushMySelfIntegrate.
        RequestContext.get().setCurrUserId(9L);
        try (InputStream in = AttDataPushTaskTest.class.getResourceAsStream("/kd/wtc/wtis/business/attdata/AttDataPush.json")) {
            EntityStore.loadJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so this public helper needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Stores one field of a stored row. */
    public static void set(String entity, long id, String field, Object value) {
        // Loads, changes and writes back the row, so the next service call reads the changed
        // value; the row must already exist.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.loadSingle(id);
        row.set(field, value);
        helper.updateOne(row);
    }

    /**
     * Loads a fresh copy on each call, so assertions see what the service stored rather than a
     * cached object.
     */
    public static DynamicObject row(String entity, long id) {
        return new HRBaseServiceHelper(entity).loadSingle(id);
    }

    @BeforeEach
    void loadRows() {
        loadPushRows();
    }

    @AfterEach
    void resetStandIns() {
        // Undoes the per-test settings a second time after each test, including any payroll answer
        // set with setAnswer.
        PermissionServiceHelper.setUserOrgs(9L, null);
        SystemParamQueryUtil.setValue("wtp", "pushlapse", null);
        DispatchServiceHelper.reset();
    }

    @Test
    void pushSynHandsThePushablePeopleToPayrollAndStoresTheStates() {
        set("wtp_attfilebase", 104, "usablestatus", "-1");

        // File 104 is discarded (usablestatus -1), so three of the four people are pushable.
        AttPushAndValidResp resp = service.pushSyn("V1", "1");

        assertTrue(resp.isSuccess());
        Map<String, Object> expected = new HashMap<>();
        expected.put("successAttfileBidSize", 3);
        expected.put("errorAttfileBidSize", 1);
        expected.put("version", "V1");
        assertEquals(expected, resp.getResult());
        // All three pushable people go out in a single payroll call, and its fileQuantity matches
        // the success count.
        assertEquals(1, DispatchServiceHelper.received().size());
        Map<String, Object> sent = (Map<String, Object>) DispatchServiceHelper.received().get(0)[0];
        assertEquals("V1", sent.get("version"));
        assertEquals(3, sent.get("fileQuantity"));
        assertEquals(9L, sent.get("creatorId"));
        assertEquals("2", sent.get("dataType"));
        // The discarded person's detail gets integrstatus 6, integrdown false and the 9004 text;
        // data row 34 gets the matching reason code and status.
        DynamicObject discarded = row("wtis_payatttaskdetail", 14);
        assertEquals("6", discarded.getString("integrstatus"));
        assertFalse(discarded.getBoolean("integrdown"));
        assertEquals(BizDataFailStatusEnum.FAILSTATUS_9004.getDesc(), discarded.getString("integrexinfo"));
        assertEquals("9004", row("wtis_payattdatainfo", 34).getString("abnreason"));
        assertEquals("6", row("wtis_payattdatainfo", 34).getString("integrstatus"));
        // A pushed person's detail moves to integrstatus 0, and the task becomes B and RUNNING
        // with a push time stamped.
        assertEquals("0", row("wtis_payatttaskdetail", 11).getString("integrstatus"));
        DynamicObject task = row("wtis_payatttask", 1);
        assertEquals("B", task.getString("integratestatus"));
        assertEquals(AttDataIntegrateConstants.RUNNING, task.getString("integratebusstatus"));
        assertNotNull(task.getDate("lastpushtime"));
    }

    @Test
    void theTaskIsCheckedBeforeAnyPush() {
        // The checks run in this order: an empty version, an unknown version, a task with no
        // succeeded people, a caller who is not the creator, a task id held in the integration
        // cache, and a task already at SUCCESS.
        assertEquals(IntegrationKDString.paramNotValidError(), service.pushSyn("", "1").getErrMsg());
        assertEquals(IntegrationKDString.taskNotExistError(), service.pushSyn("V9", "1").getErrMsg());
        set("wtis_payatttask", 1, "succeedattperson", 0L);
        assertEquals(IntegrationKDString.noSucceedAttPersonError(), service.pushSyn("V1", "1").getErrMsg());
        set("wtis_payatttask", 1, "succeedattperson", 4L);
        set("wtis_payatttask", 1, "creator", 8L);
        assertEquals(IntegrationKDString.pushMySelfIntegrate("V1"), service.pushSyn("V1", "1").getErrMsg());
        set("wtis_payatttask", 1, "creator", 9L);
        IntegrationService.getInstance().refreshCache(new ArrayList<>(Collections.singletonList(1L)));
        assertEquals(IntegrationKDString.pushCom("V1"), service.pushSyn("V1", "1").getErrMsg());
        IntegrationService.getInstance().refreshCache(new ArrayList<>());
        set("wtis_payatttask", 1, "integratebusstatus", AttDataIntegrateConstants.SUCCESS);
        assertEquals(IntegrationKDString.pushCom("V1"), service.pushSyn("V1", "1").getErrMsg());

        // A running task may be pushed again only once the push lapse has passed.
        SystemParamQueryUtil.setValue("wtp", "pushlapse", 30);
        set("wtis_payatttask", 1, "integratebusstatus", AttDataIntegrateConstants.RUNNING);
        set("wtis_payatttask", 1, "lastpushtime", new Date(System.currentTimeMillis() - 29 * 60000L));
        // With a 30 minute lapse, a push 29 minutes after the last one is refused and nothing
        // reaches payroll; at 31 minutes it goes through.
        assertEquals(IntegrationKDString.resetPushSplit("V1", 30), service.pushSyn("V1", "1").getErrMsg());
        assertTrue(DispatchServiceHelper.received().isEmpty());
        set("wtis_payatttask", 1, "lastpushtime", new Date(System.currentTimeMillis() - 31 * 60000L));
        assertTrue(service.pushSyn("V1", "1").isSuccess());
        assertEquals(1, DispatchServiceHelper.received().size());
    }

    @Test
    void filesWhoseSealTimeDiffersFromTheStorageDateAreFlaggedAndNotPushed() {
        set("wtis_integrationrule", 5, "specialset", "D");
        set("wtte_settleinfo", 82, "busstatus", "0");
        set("wtte_settleinfo", 83, "storagedate", new Date(row("wtte_settleinfo", 83).getDate("storagedate").getTime() + 1000));
        set("wtis_payattdatainfo", 34, "settleinfo", 89L);

        // dispatch runs the push through the scheduler, so the counts are read back from the task
        // info stored under id 1.
        AttPushAndValidResp resp = service.dispatch("V1", "1");

        assertTrue(resp.isSuccess());
        Map<String, String> formCache = resp.getFormCache();
        // Settle 82 has busstatus 0, settle 83's storage date is one second off, and data row 34
        // points at settle 89, which does not exist; so files 102, 103 and 104 are listed as
        // errors.
        assertEquals(new TreeSet<>(Arrays.asList("102", "103", "104")),
                new TreeSet<>(Arrays.asList(formCache.get(AttDataIntegrateConstants.ATTFILE_ERR_IDSET_STR).split(","))));
        assertEquals(4, resp.getAllAttfileBid().size());
        assertEquals("1", formCache.get(AttDataIntegrateConstants.TASK_ID));
        assertEquals("2", formCache.get(AttDataIntegrateConstants.INTEGRATIONRULE_DATASOURCE));
        // The scheduler ran AttDataPushTask and recorded its result data.
        Map<String, Object> data = SerializationUtils.fromJsonString(ScheduleServiceHelper.getTaskInfo("1").getData(), Map.class);
        // The scheduled result comes back through JSON, so the counts are Long here, while
        // pushSyn's own result holds Integer.
        assertEquals(1L, data.get("successAttfileBidSize"));
        assertEquals(3L, data.get("errorAttfileBidSize"));
        assertEquals(1, ((Map<String, Object>) DispatchServiceHelper.received().get(0)[0]).get("fileQuantity"));
        // Only file 101 is pushed, with fileQuantity 1. Row 33 gets reason 9001, and row 31 is
        // left without a reason.
        assertEquals("9001", row("wtis_payattdatainfo", 33).getString("abnreason"));
        assertEquals(BizDataFailStatusEnum.FAILSTATUS_9001.getDesc(), row("wtis_payatttaskdetail", 12).getString("integrexinfo"));
        assertNull(row("wtis_payattdatainfo", 31).getString("abnreason"));
    }

    @Test
    void eachWithheldRowGetsItsReasonAndWhenNobodyIsLeftThePushEnds() {
        set("wtis_integrationrule", 5, "specialset", "AC");
        // 101: no permission on its org; 102: stopped after its storage limit; 103: zero sum;
        // 104: the rest of a partial push.
        PermissionServiceHelper.setUserOrgs(9L, Collections.singletonList(900L));
        set("wtp_attfilebase", 101, "org", 901L);
        set("wtp_attfilebase", 102, "atttag", 62L);
        set("wtp_attfilebase", 102, "bsed", new Date(row("wtis_payattdatainfo", 32).getDate("perperiodenddate").getTime() + 86400000L));
        set("wtis_payattdatainfo", 32, "datasource", "4");
        // File 102's storage runs only to 2024-03-15, and its bsed falls one day after the period
        // end; this row drives the 9000 reason.
        EntityStore.loadJson("{\"wtp_attstateinfo\": [{\"id\": 91, \"attfileboid\": 102, \"storageto\": \"2024-03-15\"}]}");
        set("wtis_payattdatainfo", 33, "value", 0L);

        Map<String, Object> result = service.pushSyn("V1", "2").getResult();

        assertEquals("9005", row("wtis_payattdatainfo", 31).getString("abnreason"));
        assertEquals("9000", row("wtis_payattdatainfo", 32).getString("abnreason"));
        assertEquals("9003", row("wtis_payattdatainfo", 33).getString("abnreason"));
        assertEquals("9002", row("wtis_payattdatainfo", 34).getString("abnreason"));
        // The 9000 text of detail 12 is built with the period name 2024-03.
        assertEquals(BizDataFailStatusEnum.getDesc("9000", "2024-03"), row("wtis_payatttaskdetail", 12).getString("integrexinfo"));
        assertEquals(BizDataFailStatusEnum.FAILSTATUS_9005.getDesc(), row("wtis_payatttaskdetail", 11).getString("integrexinfo"));
        for (long detailId = 11; detailId <= 14; detailId++) {
            // Every detail ends at integrstatus 6, whatever its reason.
            assertEquals("6", row("wtis_payatttaskdetail", detailId).getString("integrstatus"));
        }
        // Nobody is left: no payroll call, the task is recounted and its push ends.
        assertTrue(DispatchServiceHelper.received().isEmpty());
        // With no one left to push, the task ends as C and ERROR with notinexnum 4, and the task
        // extension is called once.
        assertEquals(0, result.get("successAttfileBidSize"));
        assertEquals(4, result.get("errorAttfileBidSize"));
        DynamicObject task = row("wtis_payatttask", 1);
        assertEquals("C", task.getString("integratestatus"));
        assertEquals(AttDataIntegrateConstants.ERROR, task.getString("integratebusstatus"));
        assertEquals(4, task.getInt("notinexnum"));
        assertEquals(1, WTCTaskExtHelper.calls().size());
    }

    @Test
    void aPayrollAnswerOfFailureFailsTheWholeVersion() {
        Map<String, Object> answer = new HashMap<>();
        answer.put("success", Boolean.FALSE);
        answer.put("errorCode", "E77");
        // Payroll answers success false with code E77, so all four details and data rows move to
        // status 3 and carry E77.
        DispatchServiceHelper.setAnswer(args -> answer);

        service.pushSyn("V1", "1");

        for (long id = 1; id <= 4; id++) {
            assertEquals("3", row("wtis_payatttaskdetail", 10 + id).getString("integrstatus"));
            assertEquals("E77", row("wtis_payattdatainfo", 30 + id).getString("abnreason"));
            assertEquals("3", row("wtis_payattdatainfo", 30 + id).getString("integrstatus"));
        }
        DynamicObject task = row("wtis_payatttask", 1);
        // The task records all four people as failed and ends as C and ERROR.
        assertEquals(4, task.getInt("infailnum"));
        assertEquals("C", task.getString("integratestatus"));
        assertEquals(AttDataIntegrateConstants.ERROR, task.getString("integratebusstatus"));

        // A call that throws leaves the task as it was and tells the caller.
        set("wtis_payatttask", 1, "integratebusstatus", AttDataIntegrateConstants.NOTEXECUTE);
        DispatchServiceHelper.setAnswer(args -> {
            throw new IllegalStateException("down");
        });
        // When the call throws, the result carries feedbackErrorMsg, and integratestatus stays at
        // the C left by the first push.
        assertNotNull(service.pushSyn("V1", "1").getResult().get("feedbackErrorMsg"));
        assertEquals("C", row("wtis_payatttask", 1).getString("integratestatus"));
    }
}
