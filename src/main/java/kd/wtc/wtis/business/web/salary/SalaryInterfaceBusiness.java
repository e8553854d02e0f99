/*
 * Serves a salary-side pull of attendance results keyed by a version string. pullAttfile pages
 * through the attendance file ids of the version's task. pullAttRecord turns the detail records
 * for a batch of those ids into a column list plus one value list per row. The period and item
 * methods page and count the reference data behind those rows. Column names live in a list of
 * each instance that the constructor fills and each response copies.
 */
package kd.wtc.wtis.business.web.salary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtis.business.web.attdataintegrate.SeeAttDataHelper;
import kd.wtc.wtis.business.web.helper.AttdataGenerateHelper;
import kd.wtc.wtis.business.web.helper.AtteditiondetHelper;
import kd.wtc.wtis.business.web.helper.AttitemHelper;
import kd.wtc.wtis.business.web.helper.AttperiodHelper;
import kd.wtc.wtis.common.constants.AttDataIntegrateConstants;

public class SalaryInterfaceBusiness {

    /**
     * Every construction clears and refills this instance's list. The order of these names must
     * match the order in which pullAttRecord appends values to each row, because callers pair
     * names and values by position.
     */
    public SalaryInterfaceBusiness() {
        dataindexList.clear();
        dataindexList.add("id");
        dataindexList.add("tagnumber");
        dataindexList.add("version");
        dataindexList.add("attfileid");
        dataindexList.add("empposorgrelid");
        dataindexList.add("employeeid");
        dataindexList.add("startdate");
        dataindexList.add("enddate");
        dataindexList.add("attitemid");
        dataindexList.add("value");
        dataindexList.add("attperiodid");
        dataindexList.add("datastartdate");
        dataindexList.add("dataenddate");
        dataindexList.add("assignmentid");
    }

    private static final Log LOG = LogFactory.getLog(SalaryInterfaceBusiness.class);

    /**
     * Column names of the rows built by pullAttRecord, in row order.
     */
    private final List<String> dataindexList = new ArrayList<>();



    /**
     * Returns the attendance file ids for the inclusive slice from start to end of the version's
     * task-detail rows, ordered by id so that repeated calls page through the same sequence. For
     * example, start 0 and end 99 returns up to 100 ids. An absent or empty result gives an empty
     * list.
     */
    public List<Long> pullAttfile(String version, int start, int end) {
        LOG.info("SalaryInterfaceConstants.pullAttfile version: {}  start: {} end: {} ", version, start,end);
        QFilter[] qFilters = new QFilter[3];
        Long taskId = SeeAttDataHelper.getInstance().getTaskIdByVersion(version);
        // The version is first resolved to a task id. Detail rows are then kept only when they
        // match that task, the generation status and the download flag.
        QFilter qFilter0 = new QFilter("taskid", "=", taskId);
        qFilters[0] = qFilter0;
        QFilter qFilter1 = new QFilter("generstatus", "=", '1');
        qFilters[1] = qFilter1;
        QFilter qFilter2 = new QFilter(AttDataIntegrateConstants.INTEGR_DOWN, "=", Boolean.TRUE);
        qFilters[2] = qFilter2;
        if (LOG.isDebugEnabled()) {
            LOG.debug("SalaryInterfaceConstants.pullAttfile qFilter0: {} qFilter1 {} qFilter2 {} ", qFilters[0],qFilters[1],qFilters[2]);
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtis_payatttaskdetail");
        String algoKey = SalaryInterfaceBusiness.class.getName() + "pullAttfile";
        // Try-with-resources closes the data set on every exit, including the early empty return.
        try (DataSet dataSet = serviceHelper.queryDataSet(algoKey, "attfileboid", qFilters, "id")) {
            if (null == dataSet || dataSet.isEmpty()) {
                LOG.info("SalaryInterfaceConstants.pullAttfile dataSet emp: returnList_0");
                return  Collections.emptyList();
            }
            // Caching lets rows be read by offset and count. The count end - start + 1 makes end
            // inclusive.
            CachedDataSet cache = dataSet.cache(new CacheHint());
            List<Row> rows =cache.getList(start, end - start + 1);
            List<Long> returnList =rows.stream().map(row -> row.getLong("attfileboid")).collect(Collectors.toList());
            if (LOG.isDebugEnabled()) {
                LOG.info("SalaryInterfaceConstants.pullAttfile returnList: {}",returnList);
            }
            LOG.info("SalaryInterfaceConstants.pullAttfile returnList.sze: {}",returnList.size());
            return returnList;
        }
    }

    /**
     * Builds a map with total (rows kept), dataindex (column names) and data (one value list per
     * row). If the version has no generation record, the map comes back empty with none of these
     * keys, even when detail rows exist.
     */
    public Map<String, Object> pullAttRecord(String version, List<Long> attfileid) {
        LOG.info("SalaryInterfaceConstants.pullAttRecord version: {}  attfileid: {} ", version, attfileid.size());
        if (LOG.isDebugEnabled()) {
            LOG.info("SalaryInterfaceConstants.pullAttRecord version: {}  attfileid: {} ", version,attfileid);
        }
        Map<String, Object> returnMap = Maps.newHashMapWithExpectedSize(3);
        //数据明细表
        QFilter[] qFilters = new QFilter[2];
        QFilter qFilter0 = new QFilter("number", "=", version);
        qFilters[0] = qFilter0;
        QFilter qFilter1 = new QFilter("attfilebase", "in", attfileid );
        qFilters[1] = qFilter1;
        if (LOG.isDebugEnabled()) {
            LOG.debug("SalaryInterfaceConstants.pullAttRecord qFilter0: {} qFilter1 {}", qFilters[0],qFilters[1]);
        }
        // Detail records are matched by a number field equal to the version and by attendance file
        // base id.
        DynamicObject[] dynamicObjects = AtteditiondetHelper.getInstance().loadDynamicObjectArray(qFilters);
        //生成记录表
        QFilter[] genFilters = new QFilter[1];
        QFilter qFilterGen0 = new QFilter("version", "=", version);
        genFilters[0] = qFilterGen0;
        DynamicObject[] objects = AttdataGenerateHelper.getInstance().loadDynamicObjectArray(genFilters);
        if (objects == null || objects.length == 0) {
            return returnMap;
        }
        // Only the first generation record's period entry is read, so every row gets the same
        // startdate, enddate and attperiodid.
        DynamicObject attperiodentry = objects[0].getDynamicObject("attperiodentry");

        //过滤异常数据
        List<DynamicObject> filterDys = Arrays.stream(dynamicObjects).filter(
                dy -> WTCStringUtils.isEmpty(dy.getString("abnreason")))
                .collect(Collectors.toList());
        // Records with a non-empty abnreason were dropped above, so total counts only the kept
        // rows. The column list is copied so the response never hands out the instance list itself.
        List<String> fields = new ArrayList<>(dataindexList);
        returnMap.put("total", filterDys.size());
        returnMap.put("dataindex", fields);
        List<List<Object>> dataList = Lists.newArrayListWithExpectedSize(filterDys.size());
        // Each value is appended at the same position as its name in dataindexList. Adding or
        // moving a column means changing both places.
        for (DynamicObject dynamicObject : filterDys) {
            List<Object> dataOneList = Lists.newArrayListWithExpectedSize(fields.size());
            //id
            dataOneList.add(dynamicObject.getLong("id"));
            //tagnumber
            dataOneList.add(dynamicObject.getString("idcode"));
            //version
            dataOneList.add(version);
            //attfileid
            dataOneList.add(dynamicObject.getLong("attfilebase.id"));
            //empposorgrelid
            dataOneList.add(dynamicObject.getLong("empposorgrel.id"));
            //employeeid
            dataOneList.add(dynamicObject.getLong("attfile.employee.id"));
            //startdate
            dataOneList.add(attperiodentry.getDate("begindate").getTime());
            //enddate
            dataOneList.add(attperiodentry.getDate("enddate").getTime());
            //attitemid
            dataOneList.add(dynamicObject.getLong("attitem.id"));
            //value
            dataOneList.add(dynamicObject.getBigDecimal("valuestr"));
            //attperiodid
            dataOneList.add(attperiodentry.getLong("masterid.id"));
            //dataStartDate
            Date perPeriodBeginDate = dynamicObject.getDate("perperiodbegindate");
            // Per-period dates are optional, so a null date stays null in the row; otherwise dates
            // are sent as epoch milliseconds.
            dataOneList.add(perPeriodBeginDate == null ? null : perPeriodBeginDate.getTime());
            //dataendDate
            Date perPeriodEndDate = dynamicObject.getDate("perperiodenddate");
            dataOneList.add(perPeriodEndDate == null ? null : perPeriodEndDate.getTime());
            //assignmentid
            dataOneList.add(dynamicObject.getLong("assignment.id"));
            dataList.add(dataOneList);
        }
        returnMap.put("data", dataList);

        if (LOG.isDebugEnabled()) {
            LOG.info("SalaryInterfaceConstants.pullAttRecord returnMap: {} ", returnMap);
        }
        LOG.info("SalaryInterfaceConstants.pullAttRecord version : {} returnMap: {}", version, returnMap.size());
        return returnMap;
    }


    /**
     * Loads one page of attendance periods with a fixed field list. start/limit is integer
     * division passed as the page index: start 40 with limit 20 gives page 2, and start 45 also
     * rounds down to page 2. Limit must not be zero.
     */
    public DynamicObject[] getAttperiod(QFilter[] filters,int start,int limit) {
        return BusinessDataServiceHelper.load("wtp_attperiod",
                "number,name,looptype,periodnumber,description,status,enable",filters, null, start/limit, limit);
    }

    /**
     * Counts by loading every matching period through AttperiodHelper, the same entity that
     * getAttperiod pages over, so pass both methods the same filters.
     */
    public int getAttperiodCount(QFilter[] filters) {
        DynamicObject[] dynamicObjects = AttperiodHelper.getInstance().loadDynamicObjectArray(filters);
        return dynamicObjects.length;
    }

    /**
     * Pages over attendance items the same way as getAttperiod; for example, start 0 with limit 50
     * reads page 0.
     */
    public DynamicObject[] getAttitem(QFilter[] filters,int start,int limit) {
        return BusinessDataServiceHelper.load("wtbd_attitem",
                "number,name,datatype,unit,itemtype,dataaccuracy,status,enable",filters, null, start/limit, limit);
    }

    /**
     * Counts matching items by loading them all through AttitemHelper and taking the array length.
     */
    public int getAttitemCount(QFilter[] filters) {
        DynamicObject[] dynamicObjects = AttitemHelper.getInstance().loadDynamicObjectArray(filters);
        return dynamicObjects.length;
    }

}
