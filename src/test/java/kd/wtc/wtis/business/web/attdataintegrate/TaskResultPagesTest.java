/*
 * Runs SeeAttDataHelper and AttDataGenerateHelper against a store reloaded before each test. The
 * data permission is modelled by the orgs granted to USER: null leaves every org visible, and
 * dropRestrictions puts null back after each test so a grant does not carry over. SeeAttDataHelper
 * fills tab captions and list filters from a task's details, builds tab filters and export rows,
 * reads selected rows and formats elapsed times, while AttDataGenerateHelper rolls back data rows
 * and checks operation rights. In these tests captions count every detail of the task, while
 * lists, filters and exports only hold details whose file lies in a granted org.
 */
package kd.wtc.wtis.business.web.attdataintegrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormView;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.list.BillList;
import kd.bos.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The result pages of a task (tab captions, list filters, selected rows) and the task upkeep
 * (rollback of generated data, operation rights, elapsed-time texts).
 */
class TaskResultPagesTest {

    /**
     * Made the current user in loadRows, so the helpers' permission lookups use this user's org
     * grants.
     */
    private static final long USER = 7L;

    /**
     * Pairs by position with LISTS: extab with exbilllistap, up to withdrawtab with
     * widrbilllistap.
     */
    private static final String[] TAB_PAGES = {"extab", "successtab", "failtab", "unextab", "withdrawtab"};

    private static final String[] LISTS = {"exbilllistap", "sucbilllistap", "failbilllistap", "unexbilllistap",
            "widrbilllistap"};

    private final SeeAttDataHelper see = SeeAttDataHelper.getInstance();

    @AfterEach
    void dropRestrictions() {
        PermissionServiceHelper.setUserOrgs(USER, null);
    }

    @BeforeEach
    void loadRows() {
        EntityStore.clear();
        RequestContext.get().setCurrUserId(USER);
        PermissionServiceHelper.setUserOrgs(USER, null);
        // Task 1 has details 11-14 (file 102 lies in org 20, the others in org 10); detail 1
        // belongs to task 2. Data rows 31-33 belong to task 1's details, 34 to task 2's detail 1.
        EntityStore.loadJson("{"
                + "\"wtp_attfilebase\": [{\"id\": 101, \"boid\": 101, \"name\": \"Ann\", \"empnumber\": \"E2\", \"org\": 10},"
                + "  {\"id\": 102, \"boid\": 102, \"name\": \"Bob\", \"empnumber\": \"E1\", \"org\": 20},"
                + "  {\"id\": 103, \"boid\": 103, \"name\": \"Cid\", \"empnumber\": \"E3\", \"org\": 10}],"
                + "\"wtis_payatttask\": [{\"id\": 1, \"taskid\": 1, \"number\": \"N1\", \"version\": \"V1\", \"org\": 10},"
                + "  {\"id\": 2, \"taskid\": 2, \"number\": \"N2\", \"version\": \"V2\", \"org\": 10}],"
                + "\"wtis_payatttaskdetail\": ["
                + detail(11, 1, 101, "1", "2", "1") + "," + detail(12, 1, 102, "1", "4", "") + ","
                + detail(13, 1, 103, "0", "3", "2") + "," + detail(14, 1, 103, "2", "6", "") + ","
                + detail(1, 2, 101, "1", "2", "") + "],"
                + "\"wtis_payattdatainfo\": [{\"id\": 31, \"taskdetail\": 11}, {\"id\": 32, \"taskdetail\": 11},"
                + "  {\"id\": 33, \"taskdetail\": 13}, {\"id\": 34, \"taskdetail\": 1}]}");
    }

    /**
     * attfile and attfileboid both get the boid, which equals the file row id here, so paths
     * through attfile reach the fixture file.
     */
    private static String detail(long id, long task, long boid, String generstatus, String integrstatus,
                                 String withdrawresult) {
        return "{\"id\": " + id + ", \"taskid\": " + task + ", \"attfileboid\": " + boid + ", \"attfile\": " + boid
                + ", \"generstatus\": \"" + generstatus + "\", \"integrstatus\": \"" + integrstatus
                + "\", \"withdrawresult\": \"" + withdrawresult + "\"}";
    }

    /** A result page with the tab container, its five tab pages and their five lists. */
    private static FormView page() {
        FormView view = new FormView();
        view.addControl("tabap", new Tab("tabap"));
        Arrays.stream(TAB_PAGES).forEach(key -> view.addControl(key, new TabPage(key)));
        Arrays.stream(LISTS).forEach(key -> view.addControl(key, new BillList(key)));
        return view;
    }

    private static String caption(FormView view, String tabPage) {
        return ((TabPage) view.getControl(tabPage)).getText().getLocaleValue();
    }

    /** The ids of the task details that the filters match, sorted. */
    private static List<Long> detailIds(List<QFilter> filters) {
        // Runs the filters against the stored details, so a filter is judged by which fixture rows
        // it picks.
        DynamicObject[] rows = new HRBaseServiceHelper("wtis_payatttaskdetail").query("id", filters.toArray(new QFilter[0]));
        return Arrays.stream(rows).map(row -> row.getLong("id")).sorted().collect(Collectors.toList());
    }

    private static List<Long> listIds(FormView view, String list) {
        // The filter a list got is read back from its client query filter parameter.
        return detailIds(((BillList) view.getControl(list)).getClientQueryFilterParameter().getFilter());
    }

    private static List<Long> ids(DynamicObject[] rows) {
        return Arrays.stream(rows).map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    private static DynamicObject task(long id) {
        return new HRBaseServiceHelper("wtis_payatttask").loadSingle(id);
    }

    @Test
    void integrationTabsShowTheTaskCountsAndListThePermittedDetails() {
        // The user sees org 10 only, so detail 12 (file in org 20) is counted but not listed.
        PermissionServiceHelper.setUserOrgs(USER, Collections.singleton(10L));
        // Detail 12's file lies in org 20, so it is counted in captions but missing from every
        // list.
        FormView view = page();

        see.setIntegrTab(task(1), view);

        // Integration states 2, 4, 3 of details 11, 12, 13 are executed and 6 (detail 14) is not;
        // 2 and 4 count as success, 3 as failure. The withdraw count of 2 matches details 11 and
        // 13, the two with a withdraw result.
        assertEquals("执行数（3）", caption(view, "extab"));
        assertEquals("成功（2）", caption(view, "successtab"));
        assertEquals("失败（1）", caption(view, "failtab"));
        assertEquals("撤回数（2）", caption(view, "withdrawtab"));
        assertEquals("未执行数（1）", caption(view, "unextab"));
        assertEquals(Arrays.asList(11L, 13L), listIds(view, "exbilllistap"));
        assertEquals(Arrays.asList(11L), listIds(view, "sucbilllistap"));
        assertEquals(Arrays.asList(13L), listIds(view, "failbilllistap"));
        assertEquals(Arrays.asList(14L), listIds(view, "unexbilllistap"));
        // setIntegrTab leaves the withdraw list's filter unset.
        assertNull(((BillList) view.getControl("widrbilllistap")).getClientQueryFilterParameter());
    }

    @Test
    void tabsOfAnUnknownTaskShowZeroAndEmptyLists() {
        FormView view = page();
        // Never stored; taskid 99 matches no detail, so counts come out zero and list filters
        // match nothing.
        DynamicObject unknown = new DynamicObject(EntityStore.type("wtis_payatttask"));
        unknown.set("number", "NX");
        unknown.set("taskid", 99L);

        see.setIntegrTab(unknown, view);
        assertEquals("撤回数（0）", caption(view, "withdrawtab"));
        assertEquals("执行数（0）", caption(view, "extab"));
        for (String list : new String[]{"exbilllistap", "sucbilllistap", "failbilllistap", "unexbilllistap"}) {
            assertTrue(listIds(view, list).isEmpty(), list);
        }

        // The generation tabs of the same unknown task also show zeros.
        see.setCreateTabNew(unknown, view);
        assertEquals("执行数（0）", caption(view, "extab"));
        assertEquals("成功（0）", caption(view, "successtab"));
        assertEquals("失败（0）", caption(view, "failtab"));
        assertEquals("未执行数（0）", caption(view, "unextab"));
    }

    @Test
    void generationTabsCountTheTaskDetailsByGenerationStatus() {
        // Generation statuses 1, 1, 0, 2; counts ignore the data permission.
        PermissionServiceHelper.setUserOrgs(USER, Collections.singleton(10L));
        FormView view = page();

        // Generation statuses 1, 1, 0, 2 give 3 executed, 2 successes (status 1), 1 failure
        // (status 0) and 1 not executed (status 2).
        see.setCreateTabNew(task(1), view);

        assertEquals("执行数（3）", caption(view, "extab"));
        assertEquals("成功（2）", caption(view, "successtab"));
        assertEquals("失败（1）", caption(view, "failtab"));
        assertEquals("未执行数（1）", caption(view, "unextab"));
    }

    @Test
    void tabFiltersPickTheTabsDetailsWithinTheDataPermission() {
        // The export of the current tab, all orgs visible: generation status desc, then employee
        // number asc.
        FormView view = page();
        view.setModel(() -> task(1));
        ((Tab) view.getControl("tabap")).setCurrentTab("extab");
        // extab leaves out detail 14. 12 and 11 share generation status 1 and sort by employee
        // number, E1 (Bob) before E2 (Ann); 13 has status 0 and comes last.
        DynamicObject[] export = see.getTabAllAttData(view);
        assertEquals(Arrays.asList(12L, 11L, 13L), ids(export));
        assertEquals(1L, export[0].getLong("taskid"));

        PermissionServiceHelper.setUserOrgs(USER, Collections.singleton(10L));
        // An empty tab key and an unknown key like othertab both select all granted details of the
        // task; detail 12 drops out on every tab.
        assertEquals(Arrays.asList(11L, 13L, 14L), detailIds(Arrays.asList(see.getTabFilter(1L, ""))));
        assertEquals(Arrays.asList(11L, 13L), detailIds(Arrays.asList(see.getTabFilter(1L, "extab"))));
        assertEquals(Arrays.asList(11L), detailIds(Arrays.asList(see.getTabFilter(1L, "successtab"))));
        assertEquals(Arrays.asList(13L), detailIds(Arrays.asList(see.getTabFilter(1L, "failtab"))));
        assertEquals(Arrays.asList(14L), detailIds(Arrays.asList(see.getTabFilter(1L, "unextab"))));
        assertEquals(Arrays.asList(11L, 13L), detailIds(Arrays.asList(see.getTabFilter(1L, "withdrawtab"))));
        assertEquals(Arrays.asList(11L, 13L, 14L), detailIds(Arrays.asList(see.getTabFilter(1L, "othertab"))));
    }

    @Test
    void withdrawTabReadsTheSelectionOfItsOwnListView() {
        FormView view = page();
        Tab tab = view.getControl("tabap");
        ((BillList) view.getControl("widrbilllistap")).setSelectedRows(ListSelectedRowCollection.of(14L));
        ((BillList) view.getControl("sucbilllistap")).setSelectedRows(ListSelectedRowCollection.of(12L));

        tab.setCurrentTab("withdrawtab");
        // Without a page-cache entry naming its list view, the withdraw tab answers nothing, even
        // though widrbilllistap has row 14 selected.
        assertEquals(0, see.getIntegrAttData(view).length);

        ListView withdrawList = new ListView("withdrawlist1");
        // Keys 13 and 11 are selected in that order, with 13 given as text.
        withdrawList.setSelectedRows(ListSelectedRowCollection.of("13", 11L));
        view.addView(withdrawList);
        // The page cache maps the tab key to the page id of the list view that holds the
        // selection.
        view.getPageCache().put("withdrawtab", "withdrawlist1");
        DynamicObject[] rows = see.getIntegrAttData(view);
        // Rows come back ordered by id, not by selection, with the integration state, file boid
        // and file name filled in.
        assertEquals(Arrays.asList(11L, 13L), ids(rows));
        assertEquals("3", rows[1].getString("integrstatus"));
        assertEquals(103L, rows[1].getLong("attfileboid"));
        assertEquals("Cid", rows[1].getString("attfile.name"));

        tab.setCurrentTab("successtab");
        // Other tabs read the selection of their own bill list.
        assertEquals(Arrays.asList(12L), ids(see.getIntegrAttData(view)));
    }

    @Test
    void rollbackDeletesTheDataRowsOfTheTasksDetailsOnly() {
        // Deletes the data rows of task 1's details 11 to 14: rows 31, 32 and 33.
        AttDataGenerateHelper.rollBackDataByNumber(1L);

        DynamicObject[] left = new HRBaseServiceHelper("wtis_payattdatainfo").query("id,taskdetail",
                new QFilter[]{new QFilter("1", "=", 1)});
        // Row 34 belongs to detail 1 of task 2 (a detail id equal to the rolled-back task's id).
        assertEquals(Arrays.asList(34L), ids(left));
        assertEquals(5, new HRBaseServiceHelper("wtis_payatttaskdetail").query("id", new QFilter[]{new QFilter("1", "=", 1)}).length);
    }

    @Test
    void operationRightNeedsTheFunctionRightAndForARecordItsDataRule() {
        // With every org visible the right is granted for record 1 of task 1.
        assertTrue(AttDataGenerateHelper.hasOpPerm("wtis_payatttask", "47150e89000000ac", 1L));

        PermissionServiceHelper.setUserOrgs(USER, Collections.singleton(20L));
        // Task 1 lies in org 10, outside the granted org 20, so the record check fails; a null
        // record skips the record check and passes.
        assertFalse(AttDataGenerateHelper.hasOpPerm("wtis_payatttask", "47150e89000000ac", 1L));
        assertTrue(AttDataGenerateHelper.hasOpPerm("wtis_payatttask", "47150e89000000ac", null));

        PermissionServiceHelper.setUserOrgs(USER, Collections.emptySet());
        // With no org granted, the check fails even with a null record and the extra argument
        // wtte.
        assertFalse(AttDataGenerateHelper.hasOpPerm("wtis_payatttask", "47150e89000000ac", null, "wtte"));
    }

    @Test
    void timeCostTextIsAddedToFinishedIntegrationsOrToEveryRow() {
        DynamicObjectType listType = new DynamicObjectType("wtis_payatttask");
        DynamicObjectCollection rows = new DynamicObjectCollection(listType, null);
        // 3,723,000 ms = 3,723 s = 1 hour, 2 minutes and 3 seconds.
        rows.add(timeRow(listType, "C", 3_723_000L));
        rows.add(timeRow(listType, "B", 5_000L));

        // true restricts the text to finished integrations, so the B row gets none.
        see.setTimeCostOfField(rows, "inconsumetime", "intimecost", true);
        assertEquals("1小时2分3秒", rows.get(0).getString("intimecost"));
        assertNull(rows.get(1).get("intimecost"));

        // A row of another type does not get the new column and is skipped.
        DynamicObject other = timeRow(new DynamicObjectType("other"), "C", 1_000L);
        rows.add(other);
        // With false every row of the list's type gets the text, the B row included (5,000 ms is 5
        // seconds).
        see.setTimeCostOfField(rows, "inconsumetime", "timecost", false);
        assertEquals("1小时2分3秒", rows.get(0).getString("timecost"));
        assertEquals("5秒", rows.get(1).getString("timecost"));
        assertFalse(other.containsProperty("timecost"));
    }

    private static DynamicObject timeRow(DynamicObjectType type, String integratestatus, long millis) {
        DynamicObject row = new DynamicObject(type);
        row.set("integratestatus", integratestatus);
        row.set("inconsumetime", millis);
        return row;
    }
}
