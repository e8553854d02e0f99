/*
 * Exercises AttDataWithDrawServiceImpl on one pushed task: dispatchAttWithDraw by version,
 * dispatch from list and form views with its checks, the payroll recall stubbed through
 * DispatchServiceHelper, batching in WithDrawAttDataTask, the recount of the task counters and
 * closeBack of the progress form. Each test starts from the same EntityStore rows with current
 * user 7, cleared hooks and an empty withdraw cache. The @AfterEach restores the user, the batch
 * size parameter, the hooks and the cache, because these sit in shared static state and would
 * otherwise leak into other tests. Results are read back by id through HRBaseServiceHelper and
 * from the stubs' recorded requests and jobs.
 */
package kd.wtc.wtis.business.attdata.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.wtc.wtis.business.task.AttDataWithdrawTaskFinishedEventArgs;
import kd.sdk.wtc.wtis.business.task.AttDataWithdrawTaskFinishedExtPlugin;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtis.business.attdata.service.IntegrationService;
import kd.wtc.wtis.business.attdata.task.WithDrawAttDataTask;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;
import kd.wtc.wtis.entity.AttWithDrawAndValidResp;

/**
 * Withdrawing a pushed task: the checks, the payroll recall through WithDrawAttDataTask, the
 * recount of the task and the close callback of the progress form.
 */
class AttDataWithDrawTest {

    /**
     * Parameter key built from the task's class name;
     * failedFilesKeepTheirStateAndTheExtensionGetsBothLists sets it to 1 to force one recall per
     * file, and resetHooks puts null back.
     */
    private static final String BATCH_SIZE = WithDrawAttDataTask.class.getName() + ".withdraw.size";

    private final AttDataWithDrawServiceImpl service = new AttDataWithDrawServiceImpl();

    /**
     * Holds the user current before the test so resetHooks can restore it in the shared
     * RequestContext.
     */
    private long previousUser;

    @BeforeEach
    void loadRows() {
        // The store and stubs are cleared before loading, so each test sees only the rows below
        // and no requests or jobs left from earlier tests; an empty cache means no task counts as
        // being withdrawn.
        EntityStore.clear();
        DispatchServiceHelper.reset();
        ScheduleServiceHelper.reset();
        WTCPluginProxyFactory.clear();
        IntegrationService.getInstance().refreshCache(new ArrayList<>());
        previousUser = RequestContext.get().getCurrUserId();
        RequestContext.get().setCurrUserId(7L);
        // Task 1 (version V1) pushed by user 7: files 101 (success) and 102 (partly) can be
        // withdrawn, 103 failed; data row 33 was never sent (6).
        EntityStore.loadJson("{"
                + "\"wtis_payatttask\": [{\"id\": 1, \"version\": \"V1\", \"creator\": 7, \"integratestatus\": \"C\","
                + "  \"integratebusstatus\": \"halfsuccess\", \"insuccessnum\": 2, \"allinexnum\": 3}],"
                + "\"wtis_payatttaskdetail\": ["
                + "  {\"id\": 11, \"taskid\": 1, \"attfileboid\": 101, \"employee\": 21, \"generstatus\": \"1\", \"integrstatus\": \"2\"},"
                + "  {\"id\": 12, \"taskid\": 1, \"attfileboid\": 102, \"employee\": 22, \"generstatus\": \"1\", \"integrstatus\": \"4\"},"
                + "  {\"id\": 13, \"taskid\": 1, \"attfileboid\": 103, \"employee\": 23, \"generstatus\": \"1\", \"integrstatus\": \"3\"}],"
                + "\"wtis_payattdatainfo\": ["
                + "  {\"id\": 31, \"number\": \"V1\", \"attfilebase\": 101, \"integrstatus\": \"2\"},"
                + "  {\"id\": 32, \"number\": \"V1\", \"attfilebase\": 102, \"integrstatus\": \"4\"},"
                + "  {\"id\": 33, \"number\": \"V1\", \"attfilebase\": 102, \"integrstatus\": \"6\"},"
                + "  {\"id\": 34, \"number\": \"V1\", \"attfilebase\": 103, \"integrstatus\": \"3\"}]"
                + "}");
    }

    @AfterEach
    void resetHooks() {
        DispatchServiceHelper.reset();
        WTCPluginProxyFactory.clear();
        WTCAppContextHelper.getWTCParamWithProjectCompat().put(BATCH_SIZE, null);
        RequestContext.get().setCurrUserId(previousUser);
        IntegrationService.getInstance().refreshCache(new ArrayList<>());
    }

    /**
     * With no file list, every detail in state 2 or 4 is withdrawn: 101 and 102 go in one request,
     * while 103 (3) and data row 33 (6) keep their states.
     */
    @Test
    void withdrawByVersionStoresTheStatesAndCounts() {
        AttWithDrawAndValidResp resp = service.dispatchAttWithDraw("V1", null, null);

        assertTrue(resp.isSuccess());
        Map<String, Object> request = (Map<String, Object>) DispatchServiceHelper.received().get(0)[0];
        assertEquals("V1", request.get("version"));
        assertEquals(Arrays.asList(101L, 102L), request.get("attfile"));
        assertEquals("5", status("wtis_payatttaskdetail", 11));
        assertEquals("5", status("wtis_payatttaskdetail", 12));
        assertEquals("3", status("wtis_payatttaskdetail", 13));
        assertEquals("1", row("wtis_payatttaskdetail", 12).getString("withdrawresult"));
        assertEquals("5", status("wtis_payattdatainfo", 31));
        assertEquals("5", status("wtis_payattdatainfo", 32));
        assertEquals("6", status("wtis_payattdatainfo", 33));
        assertEquals("3", status("wtis_payattdatainfo", 34));
        // Both withdrawable files went, so insuccessnum drops from 2 to 0, withdrawstatus becomes
        // "1" (all) and integratebusstatus turns to failed, since only the failed file 103 is
        // left.
        DynamicObject task = row("wtis_payatttask", 1);
        assertEquals(2, task.getInt("inwithdrawnum"));
        assertEquals(0, task.getInt("insuccessnum"));
        assertEquals(1, task.getInt("infailnum"));
        assertEquals(1, task.getInt("inexnum"));
        assertEquals("1", task.getString("withdrawstatus"));
        assertEquals("C", task.getString("integratestatus"));
        assertEquals("failed", task.getString("integratebusstatus"));
        // The sub-task row is found through the subtaskid put into the dispatch parameters and
        // holds the per-run counts (2 succeeded, 0 failed); the cache is emptied once the run
        // ends.
        DynamicObject subTask = row("wtis_withdrawtask", (Long) resp.getDispatchParams().get("subtaskid"));
        assertEquals(2, subTask.getInt("succeedattfile"));
        assertEquals(0, subTask.getInt("failedattfile"));
        assertEquals(1L, subTask.getLong("taskId"));
        assertTrue(IntegrationService.getInstance().getCacheList().isEmpty());
    }

    /**
     * Each check returns its own message and nothing is dispatched. The list gets 4 tips (single,
     * own task, failed task, no valid data) and the form gets 4 (leastOne and three
     * withDrawError), so the total is 8; messages from dispatchAttWithDraw are returned, not shown
     * as tips.
     */
    @Test
    void checksRejectWithTheirMessagesAndDispatchNothing() {
        DynamicObject[] one = new HRBaseServiceHelper("wtis_payattpushtask").loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", "=", 1L)});
        ListView list = new ListView();
        FormView form = new FormView();

        assertEquals(IntegrationKDString.paramNotValidError(), service.dispatchAttWithDraw("", null, null).getErrMsg());
        assertEquals(IntegrationKDString.taskNotExistError(), service.dispatchAttWithDraw("V9", null, null).getErrMsg());
        // The same task twice counts as more than one task.
        assertEquals(IntegrationKDString.withDrawSingleError(), tip(list, new DynamicObject[]{one[0], one[0]}, null));
        RequestContext.get().setCurrUserId(8L);
        assertEquals(IntegrationKDString.drawMySelfIntegrate(), tip(list, one, null));
        RequestContext.get().setCurrUserId(7L);
        assertEquals(IntegrationKDString.leastOne(), tip(form, one, Collections.emptyList()));
        // some files chosen, but 103 cannot be withdrawn: the counts differ
        assertEquals(IntegrationKDString.withDrawError(), tip(form, one, Arrays.asList(101L, 103L)));
        assertEquals(IntegrationKDString.withDrawError(), tip(form, one, Arrays.asList(103L)));
        DynamicObject[] failed = {changed("integratebusstatus", "failed")};
        assertEquals(IntegrationKDString.WithDrawOfSuccess(), tip(list, failed, null));
        // On a list, insuccessnum 0 gives notValiteDrawDataError, while a form with chosen files
        // gets withDrawError.
        DynamicObject[] none = {changed("insuccessnum", 0)};
        assertEquals(IntegrationKDString.notValiteDrawDataError(), tip(list, none, null));
        assertEquals(IntegrationKDString.withDrawError(), tip(form, none, Arrays.asList(101L)));
        // no detail left in 2 or 4
        new HRBaseServiceHelper("wtis_payatttaskdetail").deleteByFilter(
                new QFilter[]{new QFilter("integrstatus", "in", Arrays.asList("2", "4"))});
        // With no detail in 2 or 4, a withdraw by version finds nothing to withdraw.
        assertEquals(IntegrationKDString.notValiteDrawDataError(), service.dispatchAttWithDraw("V1", null, null).getErrMsg());
        assertEquals(8, list.getTipNotifications().size() + form.getTipNotifications().size());
        assertTrue(ScheduleServiceHelper.getDispatchedJobs().isEmpty());
    }

    /**
     * A task id already in the cache counts as a withdraw in progress: the user gets the
     * allWithDraw success notice, no job is dispatched, and the cache still holds 1 afterwards.
     */
    @Test
    void aRepeatedRequestIsToldTheWithdrawRunsAndNothingIsDispatched() {
        IntegrationService.getInstance().refreshCache(new ArrayList<>(Arrays.asList(1L)));
        ListView list = new ListView();

        service.dispatch(plugin(list), new HRBaseServiceHelper("wtis_payattpushtask").loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", "=", 1L)}), null);

        assertEquals(Arrays.asList(IntegrationKDString.allWithDraw()), list.getSuccessNotifications());
        assertTrue(ScheduleServiceHelper.getDispatchedJobs().isEmpty());
        assertEquals(Arrays.asList(1L), IntegrationService.getInstance().getCacheList());
    }

    /**
     * Batch size 1 gives one recall per file within one session; the stub reports 101 as withdrawn
     * and 102 as failed, with error codes E1 and E2.
     */
    @Test
    void failedFilesKeepTheirStateAndTheExtensionGetsBothLists() {
        WTCAppContextHelper.getWTCParamWithProjectCompat().put(BATCH_SIZE, 1);
        DispatchServiceHelper.setAnswer(args -> {
            List<Long> files = (List<Long>) ((Map<String, Object>) args[0]).get("attfile");
            Map<String, Object> data = new HashMap<>();
            if (files.contains(101L)) {
                data.put("successfileids", new ArrayList<>(files));
            } else {
                Map<String, Object> error = new HashMap<>();
                error.put("attfileid", files.get(0));
                error.put("errorcodes", Arrays.asList("E1", "E2"));
                data.put("errorinfo", Arrays.asList(error));
            }
            return Collections.singletonMap("data", data);
        });
        List<AttDataWithdrawTaskFinishedEventArgs> seen = new ArrayList<>();
        WTCPluginProxyFactory.register("kd.sdk.wtc.wtis.business.task.AttDataWithdrawTaskFinishedExtPlugin",
                (AttDataWithdrawTaskFinishedExtPlugin) seen::add);

        AttWithDrawAndValidResp resp = service.dispatchAttWithDraw("V1", Arrays.asList(101L, 102L),
                Collections.singletonMap("caller", "x"));

        // one recall per file, in one session
        List<Object[]> calls = DispatchServiceHelper.received();
        assertEquals(2, calls.size());
        assertEquals(((Map<?, ?>) calls.get(0)[0]).get("sessionid"), ((Map<?, ?>) calls.get(1)[0]).get("sessionid"));
        // The failed detail keeps integrstatus 4, gets withdrawresult "2" and the codes joined
        // with a comma; its data row 32 also keeps 4.
        DynamicObject failedDetail = row("wtis_payatttaskdetail", 12);
        assertEquals("4", failedDetail.getString("integrstatus"));
        assertEquals("2", failedDetail.getString("withdrawresult"));
        assertEquals("E1,E2", failedDetail.getString("withdrawexinfo"));
        assertEquals("5", status("wtis_payatttaskdetail", 11));
        assertEquals("4", status("wtis_payattdatainfo", 32));
        assertEquals("5", status("wtis_payattdatainfo", 31));
        // One of the two withdrawable files went, so each counter ends at 1 and withdrawstatus is
        // "2" (partial).
        DynamicObject task = row("wtis_payatttask", 1);
        assertEquals(1, task.getInt("inwithdrawnum"));
        assertEquals(1, task.getInt("insuccessnum"));
        assertEquals("2", task.getString("withdrawstatus"));
        DynamicObject subTask = row("wtis_withdrawtask", (Long) resp.getDispatchParams().get("subtaskid"));
        assertEquals(1, subTask.getInt("succeedattfile"));
        assertEquals(1, subTask.getInt("failedattfile"));
        // The extension registered under the plugin interface name is called once, with the task
        // id, both file lists and the extra parameters passed to dispatchAttWithDraw.
        assertEquals(1, seen.size());
        assertEquals(1L, seen.get(0).getTaskId());
        assertEquals(Arrays.asList(101L), seen.get(0).getSuccessAttFileBoids());
        assertEquals(Arrays.asList(102L), seen.get(0).getFailedAttFileBoids());
        assertEquals("x", seen.get(0).getExtParams().get("caller"));
    }

    /**
     * dispatch runs the job, and the closing progress form drives closeBack, which deletes the
     * sub-task row and opens wtis_withdrawproresult with 2 successes, 0 failures and the version.
     */
    @Test
    void closeBackOpensTheResultOnceTheTaskEnded() {
        ListView list = new ListView();
        AbstractFormPlugin plugin = plugin(list);

        service.dispatch(plugin, new HRBaseServiceHelper("wtis_payattpushtask").loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", "=", 1L)}), null);

        // the job form closed: the sub-task record is gone and the result shows the counts
        assertEquals("5", status("wtis_payatttaskdetail", 12));
        assertEquals(0, new HRBaseServiceHelper("wtis_withdrawtask").query("id", new QFilter[]{}).length);
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("wtis_withdrawproresult", shown.getFormId());
        Map<String, Object> data = SerializationUtils.fromJsonString((String) shown.getCustomParam("data"), Map.class);
        assertEquals(2L, data.get("success"));
        assertEquals(0L, data.get("failed"));
        assertEquals("V1", data.get("version"));
        assertEquals(Arrays.asList("refresh"), list.getInvokedOperations());

        // while the task still runs the view is only refreshed
        TaskClientProxy.taskStarted("42");
        try {
            service.closeBack(plugin, new ClosedCallBackEvent(plugin, "withdrawtaskcloseback",
                    Collections.singletonMap("taskinfo", "{\"id\": \"42\", \"taskEnd\": false}")));
        } finally {
            TaskClientProxy.taskFinished("42");
        }
        assertEquals(1, list.getShownForms().size());
        assertEquals(Arrays.asList("refresh", "refresh"), list.getInvokedOperations());
        // another dialog's callback is ignored
        service.closeBack(plugin, new ClosedCallBackEvent(plugin, "other",
                Collections.singletonMap("taskinfo", "{\"id\": \"43\", \"taskEnd\": true, \"data\": \"{}\"}")));
        assertTrue(list.getErrorNotifications().isEmpty());
    }

    /**
     * A recall that throws shows withDrawDataError on the form and opens no result; detail 11
     * stays at 2 and withdrawstatus stays unset, yet the job was dispatched and the cache is still
     * cleared.
     */
    @Test
    void aFailedRecallReportsEmptyDataAndStillClearsTheCache() {
        DispatchServiceHelper.setAnswer(args -> {
            throw new IllegalStateException("payroll down");
        });
        FormView form = new FormView();

        service.dispatch(plugin(form), new HRBaseServiceHelper("wtis_payattpushtask").loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", "=", 1L)}), Arrays.asList(101L));

        assertEquals(Arrays.asList(IntegrationKDString.withDrawDataError()), form.getErrorNotifications());
        assertTrue(form.getShownForms().isEmpty());
        assertEquals("2", status("wtis_payatttaskdetail", 11));
        assertTrue(IntegrationService.getInstance().getCacheList().isEmpty());
        assertFalse(ScheduleServiceHelper.getDispatchedJobs().isEmpty());
        assertNull(row("wtis_payatttask", 1).get("withdrawstatus"));
    }

    /** A view's plugin that hands the progress form's close to the service, as the host's does. */
    private AbstractFormPlugin plugin(FormView view) {
        AbstractFormPlugin plugin = new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent event) {
                service.closeBack(this, event);
            }
        };
        plugin.setView(view);
        return plugin;
    }

    /** The tip a view shows after dispatching these rows. */
    private String tip(FormView view, DynamicObject[] rows, List<Long> files) {
        // Returns the last tip, so each check reads only the message its own dispatch added; if
        // the view shows no tip, get throws IndexOutOfBoundsException.
        service.dispatch(plugin(view), rows, files);
        List<String> tips = view.getTipNotifications();
        return tips.get(tips.size() - 1);
    }

    /** Task 1 as loaded for a withdraw, with one field changed in memory. */
    private static DynamicObject changed(String field, Object value) {
        DynamicObject task = new HRBaseServiceHelper("wtis_payattpushtask").loadSingle(1L);
        // The field is changed only on the loaded object and no save is called here.
        task.set(field, value);
        return task;
    }

    private static DynamicObject row(String entity, long id) {
        return new HRBaseServiceHelper(entity).loadSingle(id);
    }

    private static String status(String entity, long id) {
        // Reads integrstatus, used both for task details and for data rows.
        return row(entity, id).getString("integrstatus");
    }
}
