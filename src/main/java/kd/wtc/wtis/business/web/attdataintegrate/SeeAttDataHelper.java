/*
 * Helper behind the pages that show attendance data pushed to payroll (integration) tasks and
 * their per-employee detail rows. Form code uses it to open modal detail pages, read the rows
 * selected in the tab lists, and build query filters for task details. It also writes the count
 * shown in each tab caption and the list filters for the execute, success, fail, unexecuted and
 * withdraw tabs. Every detail query targets "wtis_payatttaskdetail" and every task lookup targets
 * "wtis_payatttask". The class holds no mutable state, so its single shared instance can be used
 * from any form.
 */
package kd.wtc.wtis.business.web.attdataintegrate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.auth.IWTCDataPermissionService;
import kd.wtc.wtbs.business.auth.WTCDataPermissionServiceImpl;
import kd.wtc.wtbs.business.calreport.TaskFormSupport;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtis.common.constants.AttDataIntegrateConstants;
import kd.wtc.wtis.common.constants.SeeAttDataConstants;
import kd.wtc.wtis.enums.IntegrStatusEnum;
import kd.wtc.wtis.enums.WithDrawResultEnum;

/**
 * @Description 查看考勤数据工具类
 */
public class SeeAttDataHelper implements SeeAttDataConstants {

    private static final Log LOG = LogFactory.getLog(SeeAttDataHelper.class);

    private SeeAttDataHelper() {
    }

    /**
     * Eagerly created single instance returned by getInstance; the constructor is private, so all
     * callers share this stateless object.
     */
    private static SeeAttDataHelper seeAttDataHelper = new SeeAttDataHelper();

    public static SeeAttDataHelper getInstance() {
        return seeAttDataHelper;
    }

    /**
     * Opens a modal page for a detail row whose id is already known, passing the detail id, the
     * attendance file id and the target page id as custom parameters. The caption embeds the
     * attendance file name in the localized text.
     */
    public void showAttEditionDet(IFormView view, long id, String showPageId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("wtis_payatttaskdetail");
        DynamicObject dynamicObject = hrBaseServiceHelper.queryOne(id);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(showPageId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("taskDetailId", dynamicObject.getLong("id"));
        formShowParameter.setCustomParam("attfileboid", dynamicObject.getLong("attfileboid.id"));
        formShowParameter.setCustomParam("showpageid", showPageId);
        formShowParameter.setCaption(ResManager.loadKDString("汇总数据-{0}", "SeeAttDataHelper_5", "wtc-wtis-business", dynamicObject.getString("attfile.name")));
        // Marks the opened page as the summary-detail variant; the other overload does not set
        // this flag and passes the list control key instead.
        formShowParameter.setCustomParam("issumdetail", "1");
        view.showForm(formShowParameter);
    }

    /**
     * Opens the same kind of modal page, but takes the detail id from the row currently selected
     * in the list control named by tabPageId. That key is also passed on as "tabPageId" so the
     * opened page knows which list it came from.
     */
    public void showAttEditionDet(IFormView view, String tabPageId, String showPageId) {
        final BillList billList = view.getControl(tabPageId);
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        final Object primaryKeyValues = currentSelectedRowInfo.getPrimaryKeyValue();
        // Falls back to id 0 when the current row has no primary key value.
        long id = 0;
        if (primaryKeyValues != null) {
            id = (long) primaryKeyValues;
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("wtis_payatttaskdetail");
        DynamicObject dynamicObject = hrBaseServiceHelper.queryOne(id);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(showPageId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("taskDetailId", dynamicObject.getLong("id"));
        formShowParameter.setCustomParam("tabPageId", tabPageId);
        formShowParameter.setCustomParam("attfileboid", dynamicObject.getLong("attfileboid.id"));
        formShowParameter.setCaption(ResManager.loadKDString("推送数据-{0}", "SeeAttDataHelper_6", "wtc-wtis-business", dynamicObject.getString("attfile.name")));
        formShowParameter.setCustomParam("showpageid", showPageId);
        view.showForm(formShowParameter);
    }

    /**
     * Loads the task, attendance file and generation status of the given detail ids in one "in"
     * query, without an explicit sort order.
     */
    public DynamicObject[] getCreateAttData(List<Long> idList) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("wtis_payatttaskdetail");
        QFilter qFilter = new QFilter("id", "in", idList);
        return hrBaseServiceHelper.query(new StringBuilder("taskid").append(",")
                .append("attfileboid").append(",")
                .append("generstatus").toString(), new QFilter[]{qFilter});
    }

    /**
     * Builds the export data for the tab the user is viewing: the owning task is the current
     * form's entity, and the active page of the "tabap" container picks the status filter.
     */
    public DynamicObject[] getTabAllAttData(final IFormView view) {
        Long taskId = view.getModel().getDataEntity().getLong("id");
        Tab tab = view.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        QFilter numFilter = getTabFilter(taskId, currentTab);
        return getExportData(new QFilter[]{numFilter});
    }

    /**
     * Runs the detail query for export with whatever filters the caller supplies, returning id,
     * task and integration rule.
     */
    public DynamicObject[] getExportData(QFilter[] filters) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("wtis_payatttaskdetail");
        String selectProperties = new StringBuilder("id").append(",")
                .append("taskid").append(",")
                .append("integrationrule").toString();
        // Sorts by task descending, then generation status descending, then employee number
        // ascending. Rows of one task therefore stay together, and within a status employees
        // appear in number order.
        return hrBaseServiceHelper.query(selectProperties, filters,
                new StringBuilder("taskid").append(" desc,")
                        .append("generstatus").append(" desc,")
                        .append("attfileboid").append(".")
                        .append("empnumber").append(" asc ").toString());
    }

    /**
     * Refreshes the generation tab captions for the task whose number matches attDataGen, then
     * counts that task's detail rows by generation status.
     */
    public void setCreateTabNew(final DynamicObject attDataGen, final IFormView view) {
        String number = attDataGen.getString("number");
        QFilter numFilter = new QFilter("number", "=", number);
        final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("wtis_payatttask");
        String attTaskSelectprop = new StringBuilder("totalattperson").append(',')
                .append("runattperson").append(',')
                .append("succeedattperson").append(',')
                .append("failedattperson").append(',')
                .append("notrunattperson").toString();
        DynamicObject taskDyn = hrBaseServiceHelper.queryOne(attTaskSelectprop, new QFilter[]{numFilter});
        // When no task has this number, every caption is written with a count of 0 rather than
        // being left unchanged.
        if (taskDyn == null) {
            setCreateTabPageText(null, view);
            return;
        }
        final Long taskId = taskDyn.getLong("id");
        final HRBaseServiceHelper helper = new HRBaseServiceHelper("wtis_payatttaskdetail");
        final String selectProperties = new StringBuilder("id").append(',')
                .append("generstatus").toString();
        // Only id and generation status are needed, because the detail rows are just counted, not
        // shown.
        DynamicObject[] details = helper.query(selectProperties, new QFilter[]{new QFilter("taskid", "=", taskId)});
        setCreateTabPageText(details, view);
    }

    /**
     * Writes the four generation tab captions from the detail rows. A null or empty array gives 0
     * in every caption. Status "0" counts as failed, "1" as succeeded and "2" as not executed. The
     * execute tab counts "0" and "1" together, so with statuses 1,1,0,2 the captions read 3, 2, 1
     * and 1.
     */
    private void setCreateTabPageText(final DynamicObject[] details, final IFormView view) {
        String kdString = String.format(ResManager.loadKDString("执行数（%s）", "SeeAttDataHelper_0", "wtc-wtis-business"), new Object[]{details == null || details.length == 0 ? 0L :
                Arrays.stream(details).filter(task -> Arrays.asList(new String[]{"0", AttDataIntegrateConstants.GENSTATU_ONE}).contains(task.getString("generstatus"))).count()});
        TabPage executeTab = view.getControl("extab");
        executeTab.setText(new LocaleString(kdString));
        final TabPage successTab = view.getControl("successtab");
        String kdString1 = String.format(ResManager.loadKDString("成功（%s）", "SeeAttDataHelper_1", "wtc-wtis-business"), new Object[]{details == null || details.length == 0 ? 0L :
                Arrays.stream(details).filter(task -> AttDataIntegrateConstants.GENSTATU_ONE.equals(task.getString("generstatus"))).count()});
        successTab.setText(new LocaleString(kdString1));
        final TabPage failTab = view.getControl("failtab");
        String kdString2 = String.format(ResManager.loadKDString("失败（%s）", "SeeAttDataHelper_2", "wtc-wtis-business"), new Object[]{details == null || details.length == 0 ? 0L :
                Arrays.stream(details).filter(task -> "0".equals(task.getString("generstatus"))).count()});
        failTab.setText(new LocaleString(kdString2));
        final TabPage unExecuteTab = view.getControl("unextab");
        String kdString3 = String.format(ResManager.loadKDString("未执行数（%s）", "SeeAttDataHelper_3", "wtc-wtis-business"), new Object[]{details == null || details.length == 0 ? 0L :
                Arrays.stream(details).filter(task -> AttDataIntegrateConstants.GENSTATU_TWO.equals(task.getString("generstatus"))).count()});
        unExecuteTab.setText(new LocaleString(kdString3));
    }

    //档案权限
    public QFilter attHRAuth() {
        // Builds the data permission filter for the current request user on the detail entity,
        // restricted through the attendance file's organisation field.
        long currUserId = RequestContext.get().getCurrUserId();
        IWTCDataPermissionService permissionService = WTCDataPermissionServiceImpl.getInstance();
        // The application id, entity, field and permission item id are fixed, and no extra
        // parameters are passed, so every caller gets the same rule shape for a given user.
        return permissionService.getDataRule(currUserId, "wtte",
                "wtis_payatttaskdetail", "attfile.org", "47150e89000000ac", Collections.emptyMap());
    }

    public QFilter getTabFilter(Long taskId, final String showType) {
        // The task filter always carries the user's data permission rule, so every tab list shows
        // only rows that rule allows.
        QFilter taskFilter = new QFilter("taskid", "=", taskId);
        taskFilter.and(attHRAuth());
        // An empty tab key yields every permitted detail of the task, with no status condition.
        if (HRStringUtils.isEmpty(showType)) {
            return taskFilter;
        }
        QFilter status = null;
        // The tab key picks the status condition. The generation tabs use the same code groupings
        // as setCreateTabPageText, so each list matches its caption count. The withdraw tab
        // instead keeps rows whose withdraw result is either success or failure.
        switch (showType) {
            case "extab":
                status = new QFilter("generstatus", "in", Arrays.asList(new String[]{"0", AttDataIntegrateConstants.GENSTATU_ONE}));
                break;
            case "successtab":
                status = new QFilter("generstatus", "=", AttDataIntegrateConstants.GENSTATU_ONE);
                break;
            case "failtab":
                status = new QFilter("generstatus", "=", "0");
                break;
            case "unextab":
                status = new QFilter("generstatus", "=", AttDataIntegrateConstants.GENSTATU_TWO);
                break;
            case "withdrawtab":
                status = new QFilter("withdrawresult", "in", Arrays.asList(WithDrawResultEnum.SUCCESS.getCode(),
                        WithDrawResultEnum.FAIL.getCode()));
                break;
            // An unknown tab key adds no status condition and behaves like an empty key.
            default:
                break;
        }
        if (status != null) {
            taskFilter.and(status);
        }
        return taskFilter;
    }

    /**
     * Reads the rows selected in the active integration tab and loads their task, attendance file,
     * integration status and file. The tab keys map one-to-one to list control keys, and anything
     * unrecognised falls back to the execute list.
     */
    public DynamicObject[] getIntegrAttData(final IFormView view) {
        Tab tab = view.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        if ("extab".equals(currentTab)) {
            currentTab = "exbilllistap";
        } else if ("successtab".equals(currentTab)) {
            currentTab = "sucbilllistap";
        } else if ("failtab".equals(currentTab)) {
            currentTab = "failbilllistap";
        } else if ("withdrawtab".equals(currentTab)) {
            currentTab = "widrbilllistap";
        } else if ("unextab".equals(currentTab)) {
            currentTab = "unexbilllistap";
        } else {
            currentTab = "exbilllistap";
        }
        final BillList currentBillList = view.getControl(currentTab);
        ListSelectedRowCollection listSelectedData = currentBillList.getSelectedRows();

        // The withdraw tab's rows live in a separate list view. Its page id is kept in the page
        // cache under "withdrawtab", so the selection is read from that view instead. If the view
        // cannot be found, an empty array is returned and nothing is queried.
        if (HRStringUtils.equals(currentTab, "widrbilllistap")) {
            final String pageId = view.getPageCache().get("withdrawtab");
            final IListView withDrawView = (IListView) view.getView(pageId);
            if (withDrawView == null) {
                return new DynamicObject[0];
            }
            listSelectedData = withDrawView.getSelectedRows();
        }

        List<Long> idList = new ArrayList<>(listSelectedData.size());
        for (ListSelectedRow selectedRow : listSelectedData) {
            // The primary key is parsed from its string form, so any key type whose text is a
            // number is accepted.
            Long detailId = Long.parseLong(selectedRow.getPrimaryKeyValue().toString());
            idList.add(detailId);
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("wtis_payatttaskdetail");
        QFilter qFilter = new QFilter("id", "in", idList);
        return hrBaseServiceHelper.query(new StringBuilder("taskid").append(',')
                .append("attfileboid").append(',')
                .append("integrstatus").append(',')
                .append("attfile").toString(), new QFilter[]{qFilter});
    }

    /**
     * Looks up the id of the task with the given version through queryOriginalOne, reading only
     * the id field.
     */
    public Long getTaskIdByVersion(final String version) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtis_payatttask");
        DynamicObject taskDyn = helper.queryOriginalOne("id", new QFilter[]{new QFilter("version", "=", version)});
        return taskDyn.getLong("id");
    }

    /**
     * Refreshes the integration tab captions and list filters for the task referenced by
     * attDataGen's "taskid".
     */
    public void setIntegrTab(final DynamicObject attDataGen, final IFormView view) {
        final Long taskid = attDataGen.getLong("taskid");
        final QFilter taskIdFilter = new QFilter("taskid", "=", taskid);
        final HRBaseServiceHelper exBaseServiceHelper = new HRBaseServiceHelper("wtis_payatttask");
        String exTask = new StringBuilder("integratestatus").append(',')
                .append("allinexnum").append(',')
                .append("inexnum").append(',')
                .append("insuccessnum").append(',')
                .append("infailnum").append(',')
                .append("inwithdrawnum").append(',')
                .append("inconsumetime").toString();
        final DynamicObject taskDyn = exBaseServiceHelper.queryOne(exTask, new QFilter[]{taskIdFilter});
        // Without a matching task, setIntegrTabText receives null. All lists then get the
        // impossible id filter and all captions show 0.
        if (taskDyn == null) {
            setIntegrTabText(view, taskIdFilter, null);
            return;
        }
        // This is the same permission rule that attHRAuth builds, logged and then added to the
        // task filter that the tab lists will use.
        long currUserId = RequestContext.get().getCurrUserId();
        IWTCDataPermissionService permissionService = WTCDataPermissionServiceImpl.getInstance();
        QFilter dataQFilter = permissionService.getDataRule(currUserId, "wtte",
                "wtis_payatttaskdetail", "attfile.org", "47150e89000000ac", Collections.emptyMap());
        LOG.info("SeeAttDataHelper.setIntegrTab.dataQFilter:{}",dataQFilter);
        taskIdFilter.and(dataQFilter);
        Long taskId = taskDyn.getLong("id");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtis_payatttaskdetail");
        String selectProperties = new StringBuilder("id").append(',')
                .append("integrstatus").append(',')
                .append("withdrawresult").toString();
        DynamicObject[] details = helper.query(selectProperties, new QFilter[]{new QFilter("taskid", "=", taskId)});
        setIntegrTabText(view, taskIdFilter, details);
    }

    /**
     * Sets, for each integration tab, the filter of its list and the count in its caption.
     * Integration status "2" and "4" count as success, "3" as failure, and all three together as
     * executed. So statuses 2,3,4,4 give executed 4, success 3 and fail 1.
     */
    private void setIntegrTabText(final IFormView view, final QFilter taskIdFilter, final DynamicObject[] details) {
        final BillList exBillList = view.getControl("exbilllistap");
        final BillList sucBillList = view.getControl("sucbilllistap");
        final BillList withdrawBillList = view.getControl("widrbilllistap");
        final BillList failBillList = view.getControl("failbilllistap");
        final BillList nonBillList = view.getControl("unexbilllistap");
        // Each list filter is the permission-restricted task filter plus that tab's status
        // condition.
        final QFilter exFilter = new QFilter("integrstatus", "in", Arrays.asList(new String[]{AttDataIntegrateConstants.INTEGRATESTATU_TWO, AttDataIntegrateConstants.INTEGRATESTATU_THREE, AttDataIntegrateConstants.INTEGRATESTATU_FOUR}));
        // With no detail rows, the list is filtered on id = -1 so it shows nothing instead of
        // falling back to an unfiltered list.
        exBillList.setClientQueryFilterParameter(new FilterParameter(details == null || details.length == 0 ? Lists.newArrayList(new QFilter[]{new QFilter("id", "=", -1L)}) : Arrays.asList(new QFilter[]{taskIdFilter, exFilter}), null));
        final TabPage executeTab = view.getControl("extab");
        String kdString = String.format(ResManager.loadKDString("执行数（%s）", "SeeAttDataHelper_0", "wtc-wtis-business"), details == null || details.length == 0 ? 0L :
                Arrays.stream(details).filter(task -> Arrays.asList(new String[]{AttDataIntegrateConstants.INTEGRATESTATU_TWO, AttDataIntegrateConstants.INTEGRATESTATU_THREE, AttDataIntegrateConstants.INTEGRATESTATU_FOUR}).contains(task.getString("integrstatus"))).count());
        executeTab.setText(new LocaleString(kdString));
        final TabPage successTab = view.getControl("successtab");
        // Success covers codes "2" and "4", a subset of the executed codes, so the success count
        // never exceeds the execute count.
        final QFilter sucFilter = new QFilter("integrstatus", "in", Arrays.asList(new String[]{AttDataIntegrateConstants.INTEGRATESTATU_TWO, AttDataIntegrateConstants.INTEGRATESTATU_FOUR}));
        sucBillList.setClientQueryFilterParameter(new FilterParameter(details == null || details.length == 0 ? Lists.newArrayList(new QFilter[]{new QFilter("id", "=", -1L)}) : Arrays.asList(new QFilter[]{taskIdFilter, sucFilter}), null));
        String kdString1 = String.format(ResManager.loadKDString("成功（%s）", "SeeAttDataHelper_1", "wtc-wtis-business"), details == null || details.length == 0 ? 0L :
                Arrays.stream(details).filter(task -> Arrays.asList(new String[]{AttDataIntegrateConstants.INTEGRATESTATU_TWO, AttDataIntegrateConstants.INTEGRATESTATU_FOUR}).contains(task.getString("integrstatus"))).count());
        successTab.setText(new LocaleString(kdString1));
        // Failure is the single code "3"; executed = success + failure holds as long as no other
        // codes appear in the executed set.
        final QFilter failFilter = new QFilter("integrstatus", "=", AttDataIntegrateConstants.INTEGRATESTATU_THREE);
        final TabPage failTab = view.getControl("failtab");
        failBillList.setClientQueryFilterParameter(new FilterParameter(details == null || details.length == 0 ? Lists.newArrayList(new QFilter[]{new QFilter("id", "=", -1L)}) : Arrays.asList(new QFilter[]{taskIdFilter, failFilter}), null));
        String kdString2 = String.format(ResManager.loadKDString("失败（%s）", "SeeAttDataHelper_2", "wtc-wtis-business"), details == null || details.length == 0 ? 0L :
                Arrays.stream(details).filter(task -> AttDataIntegrateConstants.INTEGRATESTATU_THREE.equals(task.getString("integrstatus"))).count());
        failTab.setText(new LocaleString(kdString2));

        // Only the withdraw caption is set here; this method gives the withdraw list no filter,
        // unlike the other four lists.
        final TabPage withdrawTab = view.getControl("withdrawtab");
        String kdString3 = String.format(ResManager.loadKDString("撤回数（%s）", "SeeAttDataHelper_4", "wtc-wtis-business"), details == null || details.length == 0 ? 0L : Arrays.stream(details).filter(task -> WithDrawResultEnum.SUCCESS.getCode().equals(task.getString("withdrawresult")) || WithDrawResultEnum.FAIL.getCode().equals(task.getString("withdrawresult"))).count());
        withdrawTab.setText(new LocaleString(kdString3));
        // The unexecuted list and caption use the NON integration status from IntegrStatusEnum
        // instead of a literal code.
        final QFilter nonFilter = new QFilter("integrstatus", "=", IntegrStatusEnum.NON.getCode());
        final TabPage nonTab = view.getControl("unextab");
        nonBillList.setClientQueryFilterParameter(new FilterParameter(details == null || details.length == 0 ? Lists.newArrayList(new QFilter[]{new QFilter("id", "=", -1L)}) : Arrays.asList(new QFilter[]{taskIdFilter, nonFilter}), null));
        final String kdString7 = String.format(ResManager.loadKDString("未执行数（%s）", "SeeAttDataHelper_7", "wtc-wtis-business"), details == null || details.length == 0 ? 0L : Arrays.stream(details).filter(task -> IntegrStatusEnum.NON.getCode().equals(task.getString("integrstatus"))).count());
        nonTab.setText(new LocaleString(kdString7));

    }

    /**
     * Groups detail ids by task id from one "in" query. Tasks without any detail rows are absent
     * from the map rather than mapped to an empty list, and the order inside each list follows the
     * query result.
     */
    public Map<Long, List<Long>> getDetailIdsByTaskIds(final List<Long> taskIds) {
        final HRBaseServiceHelper helper = new HRBaseServiceHelper("wtis_payatttaskdetail");
        final DynamicObject[] taskDetails = helper.query(new StringBuilder("id").append(',')
                .append("taskid").toString(), new QFilter[]{new QFilter("taskid", "in", taskIds)});
        return Arrays.stream(taskDetails).collect(Collectors.groupingBy(dyn -> dyn.getLong("taskid"), Collectors.mapping(dyn -> dyn.getLong("id"), Collectors.toList())));
    }

    /**
     * Loads the full task object by primary key, including all its fields, unlike the
     * field-restricted queries elsewhere in this class.
     */
    public DynamicObject getTaskDynByTaskId(Long taskid) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtis_payatttask");
        return helper.loadSingle(taskid);
    }

    /**
     * 为行数据增加耗时文本字段，并按耗时字段的值填充耗时文本
     *
     * @param isIntegrate 为true时仅处理集成状态为INTEGRATESTATU_C的行，否则处理全部行
     */
    public void setTimeCostOfField(DynamicObjectCollection collection, String timeField, String timeStrField, boolean isIntegrate) {
        // Adds a new text property named timeStrField to the rows' entity type so the formatted
        // time can be stored alongside the raw value.
        DynamicSimpleProperty columnProp = new DynamicSimpleProperty();
        columnProp.setName(timeStrField);
        // The property is registered through the first row's entity type, so the collection must
        // contain at least one row. Rows sharing that type all gain the column.
        collection.get(0).getDataEntityType().getProperties().add(columnProp);
        // With isIntegrate true, only rows whose "integratestatus" equals INTEGRATESTATU_C are
        // filled; the other rows keep the new column empty.
        List<DynamicObject> dts = isIntegrate ? collection.stream().filter(dyn -> AttDataIntegrateConstants.INTEGRATESTATU_C.equals(dyn.getString("integratestatus"))).collect(Collectors.toList()) : collection;
        dts.forEach(row -> {
            long timeCost = row.getLong(timeField);
            // The write is guarded by containsProperty, so a row whose type did not receive the
            // new property is skipped instead of failing.
            if (row.containsProperty(timeStrField)) {
                row.set(timeStrField, TaskFormSupport.getInstance().getTimeCostStr(timeCost));
            }
        });
    }

    /***
     * 根据数量判断状态
     */
    public String getStatusByNums(int successNum, int failNum, int noExcuteNum) {
        // Non-negative counts always reach one of the four constants; the blank default is
        // returned only for combinations such as a negative count.
        String status = " ";
        int countNum = successNum + failNum + noExcuteNum;
        // Checked first, so all-zero input (0,0,0) is SUCCESS because the total 0 equals the
        // success count 0; (3,0,0) is SUCCESS as well.
        if (countNum == successNum) {
            status = AttDataIntegrateConstants.SUCCESS;
        } else if (countNum == noExcuteNum) {
            status = AttDataIntegrateConstants.NOTEXECUTE;
        } else if (successNum == 0 && failNum > 0) {
            status = AttDataIntegrateConstants.ERROR;
        } else if (successNum > 0 && successNum < countNum) {
            status = AttDataIntegrateConstants.HALF;
        }
        return status;
    }
}
