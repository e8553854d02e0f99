/*
 * Drives a push of task 1 from a list view through AttDataPushServiceImpl.dispatch, the storage
 * and scope confirm pages and closeBack, on the rows that AttDataPushTaskTest.loadPushRows loads.
 * The plugin sends every closed page to service.closeBack, so closing a form on the view carries
 * the flow on the way a list plugin's callback would. The @BeforeEach has to run before any
 * dispatch: it loads the rows, attaches the plugin to the view and selects task 1. Assertions read
 * back what the view recorded (shown forms, page cache, tips, invoked operations) and what the
 * stub helpers received or dispatched.
 */
package kd.wtc.wtis.business.attdata.impl;

import static kd.wtc.wtis.business.attdata.task.AttDataPushTaskTest.row;
import static kd.wtc.wtis.business.attdata.task.AttDataPushTaskTest.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.wtc.wtis.business.attdata.task.AttDataPushTaskTest;
import kd.wtc.wtis.common.constants.AttDataIntegrateConstants;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;

/**
 * Pushing from the task list: dispatch(plugin, ...) with its confirm pages and closeBack, on the
 * rows of AttDataPushTaskTest. The plugin hands every closed page to closeBack, as a list plugin
 * does.
 */
class AttDataPushFromListTest {

    private final AttDataPushServiceImpl service = new AttDataPushServiceImpl();

    private final ListView view = new ListView();

    /**
     * closedCallBack passes this plugin to closeBack, and the service reaches the view through it,
     * so the view must be attached in loadRows first.
     */
    private final AbstractFormPlugin plugin = new AbstractFormPlugin() {
        @Override
        public void closedCallBack(ClosedCallBackEvent event) {
            service.closeBack(this, event);
        }
    };

    private DynamicObject[] task;

    @BeforeEach
    void loadRows() {
        AttDataPushTaskTest.loadPushRows();
        plugin.setView(view);
        // dispatch checks the view's selection as well as the array it is given;
        // oneSelectedTaskThatPassesItsChecksIsNeeded shows that an empty or double selection stops
        // the push.
        view.setSelectedRows(ListSelectedRowCollection.of(1L));
        task = new HRBaseServiceHelper("wtis_payatttask").loadDynamicObjectArray(new Object[]{1L});
    }

    /**
     * Form ids in the order the view showed them, so a test can check the whole sequence of pages.
     */
    private List<String> shownFormIds() {
        return view.getShownForms().stream().map(FormShowParameter::getFormId).collect(Collectors.toList());
    }

    /**
     * With specialset D on rule 5 and settle info 82 at busstatus 0, file 102 is flagged; without
     * these settings (next test's first case) the scope page opens directly.
     */
    @Test
    void theListPushRunsFromDispatchThroughBothConfirmPagesToTheResultPage() {
        set("wtis_integrationrule", 5, "specialset", "D");
        set("wtte_settleinfo", 82, "busstatus", "0");

        service.dispatch(plugin, task, null);

        FormShowParameter storage = view.getShownForms().get(0);
        assertEquals(AttDataIntegrateConstants.PAGE_WTIS_STORAGE_CONFIRM, storage.getFormId());
        // Only 102 is flagged, out of 4 files in all, and dispatch leaves the task id and the
        // rule's specialset in the page cache for the later steps.
        assertEquals("102", storage.getCustomParam(AttDataIntegrateConstants.ATTFILE_ERR_IDSET_STR));
        assertEquals("4", storage.getCustomParam("allAttfileNum"));
        assertEquals("1", view.getPageCache().get(AttDataIntegrateConstants.TASK_ID));
        assertEquals("D", view.getPageCache().get("specialset"));

        // Closing the storage page with "success" makes closeBack open the scope page; closing
        // that with "1" chooses a scope and starts the push.
        view.closeForm(AttDataIntegrateConstants.PAGE_WTIS_STORAGE_CONFIRM, "success");
        assertEquals(AttDataIntegrateConstants.PAGE_WTIS_PUSHCONFIRM, shownFormIds().get(1));
        view.closeForm(AttDataIntegrateConstants.PAGE_WTIS_PUSHCONFIRM, "1");

        assertEquals(Arrays.asList(AttDataIntegrateConstants.PAGE_WTIS_STORAGE_CONFIRM,
                AttDataIntegrateConstants.PAGE_WTIS_PUSHCONFIRM, "wtis_pushresult"), shownFormIds());
        // 3 successes plus 1 error give the 4 files; the flagged 102 counts as the error, which is
        // why fileQuantity below is 4 - 1 = 3.
        Map<String, Object> data = SerializationUtils.fromJsonString(
                (String) view.getShownForms().get(2).getCustomParam("data"), Map.class);
        assertEquals(3L, data.get("successAttfileBidSize"));
        assertEquals(1L, data.get("errorAttfileBidSize"));
        assertEquals("V1", data.get("version"));
        assertEquals(Collections.singletonList("refresh"), view.getInvokedOperations());
        // Only the scope page's choice pushed, once, holding back 102.
        assertEquals(1, DispatchServiceHelper.received().size());
        assertEquals(3, ((Map<String, Object>) DispatchServiceHelper.received().get(0)[0]).get("fileQuantity"));
        assertEquals("9001", row("wtis_payattdatainfo", 32).getString("abnreason"));
        assertEquals(AttDataIntegrateConstants.RUNNING, row("wtis_payatttask", 1).getString("integratebusstatus"));
    }

    /**
     * Four dispatches, three tips: an empty selection shows nothing at all, two selected rows and
     * a doubled task array each give pushSingleError, and a creator other than user 7 gives
     * pushMySelfIntegrate with the version.
     */
    @Test
    void oneSelectedTaskThatPassesItsChecksIsNeeded() {
        view.setSelectedRows(new ListSelectedRowCollection());
        service.dispatch(plugin, task, null);
        assertTrue(view.getTipNotifications().isEmpty());

        view.setSelectedRows(ListSelectedRowCollection.of(1L, 2L));
        service.dispatch(plugin, task, null);
        view.setSelectedRows(ListSelectedRowCollection.of(1L));
        service.dispatch(plugin, new DynamicObject[]{task[0], task[0]}, null);
        set("wtis_payatttask", 1, "creator", 8L);
        service.dispatch(plugin, task, null);

        assertEquals(Arrays.asList(IntegrationKDString.pushSingleError(), IntegrationKDString.pushSingleError(),
                IntegrationKDString.pushMySelfIntegrate("V1")), view.getTipNotifications());
        assertTrue(view.getShownForms().isEmpty());
        assertTrue(ScheduleServiceHelper.getDispatchedJobs().isEmpty());
    }

    /**
     * The flow stops at three points: a scope page closed with null, a storage page closed with
     * "cancel", and a task callback whose task info says it has not ended.
     */
    @Test
    void theFlowEndsOnANullScopeAStorageRefusalOrARunningTask() {
        // Without flagged files the scope page opens at once; closing it without a choice pushes
        // nothing.
        service.dispatch(plugin, task, null);
        assertEquals(Collections.singletonList(AttDataIntegrateConstants.PAGE_WTIS_PUSHCONFIRM), shownFormIds());
        view.closeForm(AttDataIntegrateConstants.PAGE_WTIS_PUSHCONFIRM, null);
        assertTrue(ScheduleServiceHelper.getDispatchedJobs().isEmpty());
        assertTrue(DispatchServiceHelper.received().isEmpty());

        service.closeBack(plugin, new ClosedCallBackEvent(plugin, AttDataIntegrateConstants.PAGE_WTIS_STORAGE_CONFIRM, "cancel"));
        assertEquals(1, view.getShownForms().size());

        // taskFinished sits in finally so task "1" is not left marked as running for later tests
        // if closeBack throws.
        TaskClientProxy.taskStarted("1");
        try {
            service.closeBack(plugin, new ClosedCallBackEvent(plugin, AttDataIntegrateConstants.PUSH_TASK_CLOSE_BACK,
                    Collections.singletonMap("taskinfo", JSON.toJSONString(new TaskInfo("1", false, null)))));
        } finally {
            TaskClientProxy.taskFinished("1");
        }
        // A running task opens no page; the view is only refreshed.
        assertEquals(1, view.getShownForms().size());
        assertEquals(Collections.singletonList("refresh"), view.getInvokedOperations());
    }
}
