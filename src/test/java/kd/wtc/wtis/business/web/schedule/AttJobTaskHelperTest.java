/*
 * Exercises AttJobTaskHelper's two ways to start a generation task, a new task from parameters and
 * a rerun of an existing task, against rows from the gen-task-start.json resource. It then checks
 * the stored task, its details and its data rows. A plugin stub receives the closed callback,
 * records its action id and passes the returned data to showFormMsg, so the result form opened on
 * the test view shows the whole round trip. The static helpers load and reset the store, request
 * context and permissions, and render details and data rows as boid-sorted maps for string
 * comparison.
 */
package kd.wtc.wtis.business.web.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;

public class AttJobTaskHelperTest {

    /**
     * Collects shown forms and error notifications for the assertions.
     */
    private final FormView view = new FormView();

    /** The host's plugin: hands the progress form's return data to showFormMsg. */
    private final List<String> actions = new ArrayList<>();
    /**
     * getView() returns the view set in setUp, so forms opened by showFormMsg land on the test
     * view.
     */
    private final AbstractFormPlugin plugin = new AbstractFormPlugin() {
        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            actions.add(e.getActionId());
            AttJobTaskHelper.showFormMsg(e.getReturnData(), getView());
        }
    };

    /** Loads the rows both starts of a generation task read. */
    public static void loadFixture() {
        EntityStore.clear();
        // The leading slash reads the resource from the classpath root, not beside this class.
        try (InputStream in = AttJobTaskHelperTest.class.getResourceAsStream("/gen-task-start.json")) {
            EntityStore.loadJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // User 9 in org 1 with a null org list is the default; the rerun test narrows the list and
        // sets it back.
        ScheduleServiceHelper.reset();
        RequestContext.get().setCurrUserId(9L);
        RequestContext.get().setOrgId(1L);
        PermissionServiceHelper.setUserOrgs(9L, null);
    }

    /** Leaves the shared request context and permissions as a fresh run has them. */
    public static void resetHost() {
        // Restores user 9's null org list and zeroes user and org, undoing what loadFixture and
        // any test changed.
        PermissionServiceHelper.setUserOrgs(9L, null);
        RequestContext.get().setCurrUserId(0L);
        RequestContext.get().setOrgId(0L);
    }

    /** boid -> attfile version of the stored details of a task. */
    public static Map<Long, Long> details(long taskId) {
        // A TreeMap lists boids in ascending order in toString, which expected strings such as
        // "{101=101, 103=103}" rely on.
        Map<Long, Long> result = new TreeMap<>();
        for (DynamicObject row : new HRBaseServiceHelper("wtis_payatttaskdetail").query("attfileboid,attfile",
                new QFilter[]{new QFilter("taskid", "=", taskId)})) {
            // A second detail with the same boid would replace the first.
            result.put(row.getLong("attfileboid"), row.getLong("attfile"));
        }
        return result;
    }

    /** boid -> generated value of the data rows of a task version. */
    public static Map<Long, String> dataRows(String version) {
        Map<Long, String> result = new TreeMap<>();
        for (DynamicObject row : new HRBaseServiceHelper("wtis_payattdatainfo").query("attfilebase,valuestr",
                new QFilter[]{new QFilter("number", "=", version)})) {
            // Keyed by file, so a later row of the same file overwrites the earlier value.
            result.put(row.getLong("attfilebase"), row.getString("valuestr"));
        }
        return result;
    }

    @BeforeEach
    void setUp() {
        loadFixture();
        // Gives the plugin the test view before any callback can reach it.
        plugin.setView(view);
    }

    @AfterEach
    void tearDown() {
        resetHost();
    }

    /**
     * Parameters of an "addnew" start: period entry 70, rule 80 and org 2, with admin org list
     * [2], file 102 excluded and file 103 added by person.
     */
    private Map<String, Object> addNewParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("opType", "addnew");
        params.put("attperiodId", 70L);
        params.put("attgenerateruleId", 80L);
        params.put("orgid", 2L);
        params.put("ADMIN_ORG_ID_LIST", new ArrayList<>(Arrays.asList(2L)));
        params.put("EXCLUDE_FILE_LIST", new ArrayList<>(Arrays.asList(102L)));
        params.put("personentity", Arrays.asList(103L));
        return params;
    }

    @Test
    void dispatchJobGeneratesTheDataOfANewTask() {
        Map<String, Object> params = addNewParams();
        // The data rows exist when dispatchJob returns, so the call both creates and runs the
        // task.
        AttJobTaskHelper.getInstance().dispatchJob(params, plugin, view);

        DynamicObject[] tasks = new HRBaseServiceHelper("wtis_payatttask").query("id,version,attperiodentry,"
                + "integrationrule,org,status,genstatus,totalopnum", new QFilter[]{new QFilter("1", "=", 1)});
        assertEquals(1, tasks.length);
        DynamicObject task = tasks[0];
        // Compares the params map's version entry with the version stored on the task.
        assertEquals(params.get("version"), task.getString("version"));
        assertEquals(70L, task.getLong("attperiodentry"));
        assertEquals(80L, task.getLong("integrationrule"));
        assertEquals(2L, task.getLong("org"));
        assertEquals(2, task.getInt("totalopnum"));
        assertEquals("success", task.getString("genstatus"));
        // Org 2's files minus the excluded 102, plus 103 from the person list.
        assertEquals("{101=101, 103=103}", details(task.getLong("id")).toString());
        assertEquals("{101=8.0, 103=5.0}", dataRows(task.getString("version")).toString());

        // Exactly one callback, taskcloseback, reaches the plugin.
        assertEquals(Arrays.asList("taskcloseback"), actions);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("wtis_generateproresult", shown.getFormId());
        JSONObject result = (JSONObject) shown.getCustomParam("result");
        assertEquals(task.getLong("id"), result.getLongValue("taskId"));
        // A success count of 2 matches the two files in the task.
        assertEquals(2, result.getIntValue("success"));
    }

    @Test
    void addNewMergesOrgRangeMinusExclusionWithPersonRange() {
        Map<String, Object> params = addNewParams();
        // With ADMIN_ORG_ID_LIST removed, ORG_ID_LIST sets the org range.
        params.remove("ADMIN_ORG_ID_LIST");
        // Business orgs 2 and below hold 101 (two versions) and 102; a version id excludes its file.
        params.put("ORG_ID_LIST", Arrays.asList(2L));
        // 111 is a version id of file 101, so excluding it drops file 101 from the range.
        params.put("EXCLUDE_FILE_LIST", new ArrayList<>(Arrays.asList(111L)));
        params.put("personentity", Arrays.asList(103L, 102L));
        AttJobTaskHelper.getInstance().dispatchJob(params, plugin, view);

        DynamicObject task = new HRBaseServiceHelper("wtis_payatttask").queryOne("id", new QFilter[]{
                new QFilter("1", "=", 1)});
        // 102 stays in, since the exclusion no longer names it, and 103 comes from the person
        // list.
        assertEquals("{102=102, 103=103}", details(task.getLong("id")).toString());

        // Without an exclusion list the org range keeps all its files.
        params.remove("EXCLUDE_FILE_LIST");
        // The same params map is reused, so this run differs only in the missing exclusion list.
        AttJobTaskHelper.getInstance().dispatchJob(params, plugin, view);
        DynamicObject second = new HRBaseServiceHelper("wtis_payatttask").queryOne("id", new QFilter[]{
                new QFilter("id", "!=", task.getLong("id"))});
        assertEquals("{101=101, 102=102, 103=103}", details(second.getLong("id")).toString());
    }

    @Test
    void recalculationRerunsTheNewestVersionsOfChosenFilesOfATask() {
        // Task 900's detail for file 101 points at version 111, while 103's points at 103.
        EntityStore.loadJson("{\"wtis_payatttask\": [{\"id\": 900, \"version\": \"V9\", \"integrationrule\": 80,"
                + " \"attperiodentry\": 70, \"org\": 2}], \"wtis_payatttaskdetail\": ["
                + " {\"id\": 901, \"taskid\": 900, \"attfileboid\": 101, \"attfile\": 111},"
                + " {\"id\": 903, \"taskid\": 900, \"attfileboid\": 103, \"attfile\": 103}]}");
        // The filter leaves only the file 101 detail of task 900 to rerun.
        AttJobTaskHelper.getInstance().recalculation(900L, view, plugin, new QFilter("attfileboid", "in", Arrays.asList(101L)));

        DynamicObject task = new HRBaseServiceHelper("wtis_payatttask").queryOne("id,version,desc,integrationrule,"
                + "attperiodentry,org", new QFilter[]{new QFilter("id", "!=", 900L)});
        assertEquals(IntegrationKDString.reCalDesc("V9"), task.getString("desc"));
        assertEquals(80L, task.getLong("integrationrule"));
        assertEquals(70L, task.getLong("attperiodentry"));
        assertEquals(2L, task.getLong("org"));
        // The rerun stores version 101, not the 111 from task 900's detail.
        assertEquals("{101=101}", details(task.getLong("id")).toString());
        assertEquals("{101=8.0}", dataRows(task.getString("version")).toString());

        // Files the user may not see, or no matching detail, stop the rerun with a notification.
        PermissionServiceHelper.setUserOrgs(9L, Arrays.asList(99L));
        // Narrowed to org 99, the user sees none of task 900's files; next, a filter on 102
        // matches no detail of task 900. Both end in notPerError and create no task.
        AttJobTaskHelper.getInstance().recalculation(900L, view, plugin, null);
        PermissionServiceHelper.setUserOrgs(9L, null);
        AttJobTaskHelper.getInstance().recalculation(900L, view, plugin, new QFilter("attfileboid", "=", 102L));
        assertEquals(Arrays.asList(IntegrationKDString.notPerError(), IntegrationKDString.notPerError()),
                view.getErrorNotifications());
        // Only task 900 and the one successful rerun exist.
        assertEquals(2, new HRBaseServiceHelper("wtis_payatttask").query("id", new QFilter[]{
                new QFilter("1", "=", 1)}).length);
    }

    @Test
    void showFormMsgOpensTheResultOnlyForAnEndedTask() {
        // A task that has not ended, with an empty data object.
        Map<String, Object> running = new HashMap<>();
        running.put("taskinfo", "{\"id\": \"1\", \"taskEnd\": false, \"data\": \"{}\"}");
        Map<String, Object> blank = new HashMap<>();
        blank.put("taskinfo", " ");
        // Each input lacks something showFormMsg needs: null, a plain string, blank taskinfo, or a
        // task that hasn't ended.
        for (Object returnData : Arrays.asList(null, "done", blank, running)) {
            AttJobTaskHelper.showFormMsg(returnData, view);
        }
        // None of the four opens a form.
        assertTrue(view.getShownForms().isEmpty());
    }
}
