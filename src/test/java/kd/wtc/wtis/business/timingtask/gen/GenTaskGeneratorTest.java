/*
 * Drives the generator through both entry points against fixture data: a scheduled run that takes
 * a map of JSON-text parameters, and a request object whose check answers either an error code or
 * the id of the task it generated. setUp loads the fixture before each test and tearDown calls
 * resetHost after it. The helper tasks reads the stored payroll attendance task rows back, so the
 * assertions check what reached the store and not only what execute answered.
 */
package kd.wtc.wtis.business.timingtask.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.wtc.wtis.business.task.AttSumTaskReq;
import kd.wtc.wtbs.common.lang.WTCException;
import kd.wtc.wtis.business.web.schedule.AttJobTaskHelperTest;

class GenTaskGeneratorTest {

    /**
     * JUnit 5 creates a new test instance for each test method by default, so each test gets its
     * own generator.
     */
    private final GenTaskGenerator generator = new GenTaskGenerator();

    @BeforeEach
    void setUp() {
        AttJobTaskHelperTest.loadFixture();
    }

    @AfterEach
    void tearDown() {
        AttJobTaskHelperTest.resetHost();
    }

    private static DynamicObject[] tasks() {
        // The filter 1 = 1 matches every row, so this returns all stored tasks; the count checks
        // rely on the fixture holding none, which the zero count in the second test confirms.
        return new HRBaseServiceHelper("wtis_payatttask").query("id,version,attperiodentry,integrationrule,org,"
                + "genstatus,totalopnum", new QFilter[]{new QFilter("1", "=", 1)});
    }

    @Test
    void scheduledExecuteGeneratesTheDataOfTheChosenFiles() {
        // Every schedule value is JSON text: period, rule and org are objects carrying an id, and
        // the org, excluded-file and person lists are arrays.
        Map<String, Object> schedule = new HashMap<>();
        schedule.put("attperiodId", "{\"id\": 70, \"name\": \"2024-03\"}");
        schedule.put("attgenerateruleId", "{\"id\": 80}");
        schedule.put("orgid", "{\"id\": 2}");
        schedule.put("ADMIN_ORG_ID_LIST", "[2]");
        schedule.put("EXCLUDE_FILE_LIST", "[102]");
        schedule.put("personentity", "[103]");
        generator.execute(RequestContext.get(), schedule);

        // Exactly one task is expected. Its period, rule and org are the ids parsed from the
        // schedule.
        DynamicObject[] tasks = tasks();
        assertEquals(1, tasks.length);
        DynamicObject task = tasks[0];
        assertEquals(70L, task.getLong("attperiodentry"));
        assertEquals(80L, task.getLong("integrationrule"));
        assertEquals(2L, task.getLong("org"));
        // Two operations, matching the two files 101 and 103 in the details below.
        assertEquals(2, task.getInt("totalopnum"));
        assertEquals("success", task.getString("genstatus"));
        // File 102 was put in the exclusion list and is missing from both maps, while 101 appears
        // although no parameter here names it.
        assertEquals("{101=101, 103=103}", AttJobTaskHelperTest.details(task.getLong("id")).toString());
        assertEquals("{101=8.0, 103=5.0}", AttJobTaskHelperTest.dataRows(task.getString("version")).toString());
    }

    /**
     * Period, rule and lists pass through unchanged, null included; the org is always 2.
     */
    private static AttSumTaskReq req(Long period, Long rule, List<Long> adminOrgs, List<Long> files) {
        AttSumTaskReq req = new AttSumTaskReq();
        req.setAttPeriodId(period);
        req.setGenRuleId(rule);
        req.setAdminOrgIds(adminOrgs);
        req.setAttFileBoIds(files);
        req.setOrg(2L);
        return req;
    }

    private void assertError(GenTaskErrorCode code, AttSumTaskReq req) {
        // The cast requires execute to answer a GenTaskRespImpl. A rejected request must report
        // isSuccess false and an error text equal to the code's description.
        GenTaskRespImpl resp = (GenTaskRespImpl) generator.execute(req);
        assertFalse(resp.isSuccess());
        assertEquals(code.getDesc(), resp.getErrorMsg());
    }

    @Test
    void executeAnswersAnErrorCodeOrTheTaskIdOfTheGeneratedTask() {
        List<Long> file = Arrays.asList(103L);
        // A null period and period 71 both fail with 001, while 70 passes in the other test. Rule
        // 0 and rule 81 fail with 002.
        assertError(GenTaskErrorCode.ERROR_CODE_001, req(null, 80L, null, file));
        assertError(GenTaskErrorCode.ERROR_CODE_001, req(71L, 80L, null, file));
        assertError(GenTaskErrorCode.ERROR_CODE_002, req(70L, 0L, null, file));
        assertError(GenTaskErrorCode.ERROR_CODE_002, req(70L, 81L, null, file));
        // Org 5 holds only file 103, which is excluded; no file list is given.
        AttSumTaskReq excluded = req(70L, 80L, Arrays.asList(5L), null);
        excluded.setExtantFileBoIds(Arrays.asList(103L));
        assertError(GenTaskErrorCode.ERROR_CODE_003, excluded);
        // An org list holding text instead of ids fails inside the org lookup.
        assertError(GenTaskErrorCode.ERROR_CODE_000, req(70L, 80L, (List) Collections.singletonList("2"), file));
        // None of the rejected requests left a task behind.
        assertEquals(0, tasks().length);
        // A malformed schedule value fails; an empty schedule does nothing.
        assertThrows(WTCException.class, () -> generator.execute(RequestContext.get(),
                Collections.singletonMap("attperiodId", "{\"id\": \"x\"}")));
        // The scheduled entry throws WTCException on a bad value rather than answering an error
        // code; an empty map neither throws nor creates a task.
        generator.execute(RequestContext.get(), new HashMap<>());
        assertEquals(0, tasks().length);

        // The task goes to the user's permitted org rather than the requested one.
        PermissionServiceHelper.setUserOrgs(9L, Arrays.asList(5L));
        // req asks for org 2, yet the stored task carries org 5 once only org 5 is granted, and it
        // holds the data row of file 103 alone.
        GenTaskRespImpl resp = (GenTaskRespImpl) generator.execute(req(70L, 80L, null, file));
        DynamicObject task = tasks()[0];
        // The answered task id is the id of the stored row.
        assertEquals(task.getLong("id"), resp.getTaskId());
        assertEquals(5L, task.getLong("org"));
        assertEquals("{103=5.0}", AttJobTaskHelperTest.dataRows(task.getString("version")).toString());
    }
}
