/*
 * Builds an Excel export of selected attendance push records and writes it into the caller's file.
 * print first empties the target file. It then builds a streaming workbook in a temp file:
 * builtSheet writes a header row, and getDetailData fills data rows in batches of 1000 ids read
 * from the page cache. Finally print copies the temp file over the target. Every column's field
 * key, column index and title comes from getKeyMap. getKeyMap returns either a built-in layout or
 * a JSON project parameter, and the header, the query field list and the row cells all read that
 * same map.
 */
package kd.wtc.wtis.business.attdata.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.auth.IWTCDataPermissionService;
import kd.wtc.wtbs.business.auth.WTCDataPermissionServiceImpl;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.WTCSymbolMultiLanguageUtil;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtis.business.attdata.service.IAttRecordPrintService;
import kd.wtc.wtis.business.web.helper.BizDataFailStatusEnum;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;
import kd.wtc.wtis.enums.AttDataTypeEnum;
import kd.wtc.wtis.enums.AttFileBaseStatusEnum;
import kd.wtc.wtis.enums.IntegrStatusEnum;
import kd.wtc.wtis.enums.WithDrawResultEnum;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 工资核算考勤推送记录打印
 */
public class AttRecordPushPrintServiceImpl implements IAttRecordPrintService {

    /**
     * Log used by this class; failures in print are only logged here, never rethrown.
     */
    private static final Log LOG = LogFactory.getLog(AttRecordPushPrintServiceImpl.class);
    /**
     * Read once at class load. When empty, getKeyMap uses its built-in layout; otherwise it must
     * be a JSON map of field key to a (column index, title) pair.
     */
    private static final String PRINT_DATA = WTCAppContextHelper.getProjectParams().getString("kd.wtc.wtis.fromplugin.web.integration.attdatadetaillist.printdata", "");

    /**
     * Selects this implementation when the match string is exactly "1"; any other value, including
     * null, gives false.
     */
    @Override
    public boolean suppose(String matchStr) {
        return WTCStringUtils.equals(matchStr, "1");
    }

    @Override
    public void print(File file, List<String> nameList, List<Long> attItemIdList, IFormView formView) {
        // May be null if the temp file cannot be created; the copy step below is then skipped.
        File resultFile = createTempFile();
        // Truncation is required because the copy below opens the target with WRITE only and no
        // TRUNCATE_EXISTING. A shorter workbook written from position 0 would otherwise leave old
        // trailing bytes in the file.
        writeEmpty(file);
        // Both resources close when the block ends, so the temp file is complete before the
        // channel copy reads it.
        try (SXSSFWorkbook wb = new SXSSFWorkbook();
             FileOutputStream out = new FileOutputStream(resultFile);) {
            long startTime = System.currentTimeMillis();
            Sheet sheet = wb.createSheet();
            long dataDealEndTime = System.currentTimeMillis();
            LOG.info("AttDataDetList.afterExportFile.getAttFileItemCountValues cost time:{}", (dataDealEndTime - startTime));
            builtSheet(wb, sheet, attItemIdList, formView);
            long endPackageTime = System.currentTimeMillis();
            LOG.info("AttDataDetList.afterExportFile.packageItemValue2Excel cost time:{}", (endPackageTime - dataDealEndTime));
            // Writes only after builtSheet has added every row; any exception on the way is caught
            // below, leaving the target empty after the copy.
            wb.write(out);
        } catch (Exception exception) {
            LOG.warn(" AttDataList_export_file_warn:{}", exception.getMessage());
        }
        if (resultFile != null) {
            // Copies the temp file's bytes into the target from offset 0, so the caller's file
            // ends up holding the generated xlsx content.
            try (FileChannel fileChannel = FileChannel.open(Paths.get(file.toURI()), StandardOpenOption.WRITE);
                 FileChannel tempFileChannel = FileChannel.open(Paths.get(resultFile.toURI()), StandardOpenOption.READ);) {
                tempFileChannel.transferTo(0, tempFileChannel.size(), fileChannel);
            } catch (Exception exception) {
                LOG.warn("fileChannel copy file_warn:{}", exception.getMessage());
            }
            resultFile.delete();
        }
    }

    @Override
    public void setFileName(BeforeExportFileEvent env, String taskNumber) {
        // The export file name is derived only from the task number.
        env.setFileName(IntegrationKDString.exportPushName(taskNumber));
    }

    private File createTempFile() {
        File resultFile = null;
        try {
            // Created in the default temp directory with prefix "temp" and suffix "xlsx"; an
            // IOException is logged and null is returned.
            resultFile = File.createTempFile("temp", "xlsx", null);
        } catch (IOException e) {
            LOG.warn(" create temp file warn ", e);
        }
        return resultFile;
    }

    private void writeEmpty(File file) {
        // Opening a FileWriter without append resets the file to zero length; writing an empty
        // string adds nothing.
        try (FileWriter out = new FileWriter(file)) {
            out.write("");
        } catch (Exception exception) {
            LOG.warn("writeempty_warn:{}", exception.getMessage());
        }
    }

    /**
     * Order matters: the header takes row 0, and data rows start at row 1 via the index + 1 offset
     * in getPayAttDataInfo.
     */
    private void builtSheet(SXSSFWorkbook wb, Sheet sheet, List<Long> attItemIds, IFormView iFormView) {
        CellStyle topRowCellStyle = wb.createCellStyle();
        setTopCellStype(topRowCellStyle);
        builtTopRow(sheet, topRowCellStyle);
        getDetailData(attItemIds, wb, sheet, iFormView);
    }

    /**
     * Header style: solid 25% grey fill, vertically centred, no borders, not wrapped.
     */
    private void setTopCellStype(CellStyle topCellStyle) {
        topCellStyle.setFillBackgroundColor(IndexedColors.AUTOMATIC.getIndex());
        topCellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        topCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        topCellStyle.setLocked(true);
        topCellStyle.setAlignment(HorizontalAlignment.GENERAL);
        topCellStyle.setBorderBottom(BorderStyle.NONE);
        topCellStyle.setBorderLeft(BorderStyle.NONE);
        topCellStyle.setBorderRight(BorderStyle.NONE);
        topCellStyle.setBorderTop(BorderStyle.NONE);
        topCellStyle.setBottomBorderColor((short)8);
        topCellStyle.setIndention((short)0);
        topCellStyle.setLeftBorderColor((short)8);
        topCellStyle.setQuotePrefixed(false);
        topCellStyle.setRightBorderColor((short)8);
        topCellStyle.setRotation((short)0);
        topCellStyle.setShrinkToFit(false);
        topCellStyle.setTopBorderColor((short)8);
        topCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        topCellStyle.setWrapText(false);
    }

    /**
     * 为数据单元格设置合适的值类型和样式，避免在 Excel 中出现格式问题
     *
     * @param value         数据单元格的值
     * @param cell          要数据单元格的Cell对象
     * @param dateCellStyle 日期格式的单元格样式
     */
    private void createCellByType(Object value, Cell cell, CellStyle dateCellStyle) {
        // Dates get the yyyy-MM-dd style. Double and Float are stored as numbers, as are Boolean
        // and Integer. Any other non-null value, such as Long or BigDecimal, is stored as its
        // toString text, and null leaves the cell blank.
        if (value instanceof Date) {
            cell.setCellStyle(dateCellStyle);
            cell.setCellValue((Date) value);
        } else if (value instanceof Double || value instanceof Float) {
            cell.setCellValue(((Number)value).doubleValue());
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean)value);
        } else if (value instanceof Integer) {
            cell.setCellValue((Integer)value);
        } else if (value !=null){
            cell.setCellValue(value.toString());
        }
    }

    private void builtTopRow(Sheet sheet, CellStyle topCellStyle) {
        // The map is a HashMap, so iteration order is arbitrary; placement depends only on the
        // parsed column index in each Tuple's key.
        Map<String, Tuple<String, String>> keyMap = getKeyMap();
        Row topRow = sheet.createRow(0);
        for (Map.Entry<String, Tuple<String, String>> entry : keyMap.entrySet()) {
            String title = entry.getValue().getValue();
            // The Tuple key must be a decimal integer; otherwise parseInt throws, and print's
            // catch ends up producing an empty file.
            int cellNum = Integer.parseInt(entry.getValue().getKey());
            Cell valueCell = topRow.createCell(cellNum, CellType.STRING);
            valueCell.setCellValue(title);
            valueCell.setCellStyle(topCellStyle);
        }
        // Every column gets width 5000, then the two long text columns are widened to 10000.
        keyMap.forEach((key, value) -> sheet.setColumnWidth(Integer.parseInt(value.getKey()), 5000));
        // Both "abnreason" and "withdrawexinfo" must be present in the map, including in a custom
        // PRINT_DATA layout, or get returns null here.
        sheet.setColumnWidth(Integer.parseInt(keyMap.get("abnreason").getKey()), 10000);
        sheet.setColumnWidth(Integer.parseInt(keyMap.get("withdrawexinfo").getKey()), 10000);
    }

    /**
     * 勾选行导出
     * */
    private void getDetailData(List<Long> attItemIds, SXSSFWorkbook wb, Sheet sheet,IFormView iFormView) {
        // Only the ids cached under "exportidlist" are exported. If the entry is absent or empty,
        // the sheet keeps just the header row.
        List<Long> ids = (List<Long>)SerializationUtils.fromJsonString(iFormView.getPageCache().get("exportidlist"), List.class);
        if (CollectionUtils.isEmpty(ids)) {return;}
        /**分批次查询出对应的数据**/
        // 推送明细子单据信息
        HRBaseServiceHelper attDataDetServiceHelper = new HRBaseServiceHelper("wtis_payatttaskdetail");
        // All ids are queried in one call, not in batches, to fetch withdrawal fields from the
        // detail entity.
        QFilter taskdetail = new QFilter("id","in",ids);
        DynamicObject[] detailObject = attDataDetServiceHelper.queryOriginalArray("withdrawresult,withdrawexinfo,id", new QFilter[]{taskdetail});
        Map<Long, List<DynamicObject>> deatilMap = Maps.newHashMapWithExpectedSize(16);
        if (detailObject != null && detailObject.length != 0) {
            // Groups by id, so each task detail id maps to the list of its detail rows;
            // getColumnValue later reads only the first.
            deatilMap = Arrays.asList(detailObject).stream().collect(Collectors.groupingBy(ob -> ob.getLong("id")));
        }
        // Ids are split into slices of at most 1000 for the data query. For 2500 ids: index 0 and
        // 1000 take 1000 each; at index 2000, end is 3000, so limit = 1000 - 500 = 500.
        int maxValue = 1000;
        int size = ids.size();
        int num = 0;
        for (int index = 0; index < size; index += maxValue) {
            int end = index + maxValue;
            int limit = maxValue;
            if (end > size) {
                limit = maxValue - (end - size);
            }
            List<Long> detailIds = ids.stream().skip(index).limit(limit).collect(Collectors.toList());
            // num carries the count of rows already written, so row numbers continue across
            // batches without gaps or overwrites.
            num = getPayAttDataInfo(detailIds, attItemIds, num, wb, sheet, deatilMap);
        }
    }

    private int getPayAttDataInfo(List<Long> detailIds, List<Long> attItemIds, int index, SXSSFWorkbook wb, Sheet sheet, Map<Long, List<DynamicObject>> deatilMap) {
        Map<String, Tuple<String, String>> keyMap = getKeyMap();
        // Restricts data to the current batch of task details, ANDed with the current user's data
        // permission rule on attfile.org.
        QFilter qFilter = new QFilter("taskdetail", "in", detailIds);
        long currUserId = RequestContext.get().getCurrUserId();
        IWTCDataPermissionService permissionService = WTCDataPermissionServiceImpl.getInstance();
        QFilter dataQFilter = permissionService.getDataRule(currUserId, "wtte", "wtis_payattdatainfo", "attfile.org", "47150e89000000ac", Collections.emptyMap());
        qFilter.and(dataQFilter);
        // 查询数据
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("wtis_payattdatainfo");
        // The selected fields are every layout key plus the period entry name and the task detail
        // id. The two withdrawal keys are removed because they come from the detail entity, not
        // from this one.
        Set<String> queryProps = Sets.newHashSetWithExpectedSize(16);
        queryProps.add("attperiodentry.name");
        queryProps.addAll(keyMap.keySet());
        queryProps.add("taskdetail.id");
        queryProps.remove("withdrawresult");
        queryProps.remove("withdrawexinfo");
        DynamicObject[] queryDynObj = hrBaseServiceHelper.query(String.join(",", queryProps), new QFilter[]{qFilter});
        if (queryDynObj == null || queryDynObj.length == 0) {
            // No matching rows: the running row count is returned unchanged.
            return index;
        }
        // A fresh date style is created for each batch and shared by all date cells written in it.
        CellStyle dateCellStyle = wb.createCellStyle();
        CreationHelper createHelper = wb.getCreationHelper();
        dateCellStyle.setDataFormat(createHelper.createDataFormat().getFormat("yyyy-MM-dd"));
        for (DynamicObject dynamicObject : queryDynObj) {
            Long attitemId = dynamicObject.getLong("attitem.id");
            // Records whose attendance item is not in the requested list are skipped without using
            // a row number.
            if (!attItemIds.contains(attitemId)) {
                continue;
            }
            Long taskDetailId = dynamicObject.getLong("taskdetail.id");
            // 子表取第一个
            List<DynamicObject> detailObjectList;
            if (WTCCollections.isNotEmpty(deatilMap)){
                // Can be null when no detail row was found for this task detail id; getColumnValue
                // and getWithDrawReason check the list before reading it.
                detailObjectList = deatilMap.get(taskDetailId);
            }else {
                detailObjectList = Collections.EMPTY_LIST;
            }
            // Offset by one because row 0 holds the header.
            Row row = sheet.createRow(index + 1);
            for (Map.Entry<String, Tuple<String, String>> entry : keyMap.entrySet()) {
                String title = entry.getKey();
                int cellNum = Integer.parseInt(keyMap.get(title).getKey());
                Cell cell = row.createCell(cellNum);
                Object value = getColumnValue(title, dynamicObject, detailObjectList);
                createCellByType(value, cell,dateCellStyle);
            }
            // Counts written rows; the final value is returned so the next batch continues after
            // it.
            index++;
        }
        return index;
    }

    /**
     * Status-like fields are turned into their enum descriptions, and abnreason also takes the
     * period entry name. Both withdrawal columns read the detail list instead of the data record,
     * and any other key returns the raw field value.
     */
    private Object getColumnValue(String title, DynamicObject dynamicObject, List<DynamicObject> detailObjectList) {
        Object value = null;
        switch (title) {
            case "integrstatus":
                value = IntegrStatusEnum.getDesc(dynamicObject.getString(title));
                break;
            case "withdrawresult":
                if (WTCCollections.isNotEmpty(detailObjectList)){
                    // Only the first detail row for the task detail is used.
                    DynamicObject detail = detailObjectList.get(0);
                    if (detail==null){break;}
                    value = WithDrawResultEnum.getDesc(detail.getString("withdrawresult"));
                }
                break;
            case "withdrawexinfo":
                value = getWithDrawReason(detailObjectList);
                break;
            case "datasource":
                value = AttDataTypeEnum.getDesc(dynamicObject.getString(title));
                break;
            case "abnreason":
                String attPeriodEntryName = dynamicObject.getString("attperiodentry.name");
                value = BizDataFailStatusEnum.getDesc(dynamicObject.getString(title), attPeriodEntryName);
                break;
            case "attfile.usablestatus":
                value = AttFileBaseStatusEnum.getDesc(dynamicObject.getString(title));
                break;
            default:
                value = dynamicObject.get(title);
                break;
        }
        return value;
    }

    // 获取撤回失败原因
    private Object getWithDrawReason(List<DynamicObject> detailObjectList) {
        Object value = null;
        if (WTCCollections.isNotEmpty(detailObjectList)){
            DynamicObject detail = detailObjectList.get(0);
            if (detail==null){return value;}
            String withDrawReason = detail.getString("withdrawexinfo");
            if (WTCStringUtils.isEmpty(withDrawReason)){return value;}
            String[] splits = WTCStringUtils.split(withDrawReason, ",");
            List<String> reasonValueList = Lists.newArrayListWithExpectedSize(16);
            // 拼接标点符号
            for(String str:splits){
                reasonValueList.add(new StringBuilder(BizDataFailStatusEnum.getDesc(str)).append(WTCSymbolMultiLanguageUtil.getStopSymbol()).toString());
            }
            value = WTCStringUtils.join(reasonValueList,"\r\n");
        }
        return value;
    }

    /**
     * Rebuilt on every call. The built-in layout defines 21 columns, indexed 0 to 20, with
     * localized titles. A non-empty PRINT_DATA replaces it entirely with the parsed JSON map.
     */
    private Map<String, Tuple<String, String>> getKeyMap() {
        Map<String, Tuple<String, String>> keyMap = Maps.newHashMapWithExpectedSize(16);
        if (HRStringUtils.isEmpty(PRINT_DATA)) {
            keyMap.put("integrstatus", new Tuple<>("0", ResManager.loadKDString("推送状态", "AttDataDetailList_0",
                    "wtc-wtis-fromplugin", new Object[0])));
            keyMap.put("attfile.number", new Tuple<>("1", ResManager.loadKDString("档案编号", "AttDataDetailList_1",
                    "wtc-wtis-fromplugin", new Object[0])));
            keyMap.put("attfile.empnumber", new Tuple<>("2", ResManager.loadKDString("工号", "AttDataDetailList_2",
                    "wtc-wtis-fromplugin", new Object[0])));
            keyMap.put("attfile.textname", new Tuple<>("3", ResManager.loadKDString("姓名", "AttDataDetailList_3",
                    "wtc-wtis-fromplugin", new Object[0])));
            keyMap.put("datasource", new Tuple<>("4", ResManager.loadKDString("数据来源", "AttDataDetailList_4",
                    "wtc-wtis-fromplugin", new Object[0])));
            keyMap.put("owndate", new Tuple<>("5", ResManager.loadKDString("归属日期", "AttDataDetailList_5",
                    "wtc-wtis-fromplugin", new Object[0])));
            keyMap.put("perperiodbegindate", new Tuple<>("6", ResManager.loadKDString("汇总开始日期", "AttDataDetailList_6",
                    "wtc-wtis-fromplugin", new Object[0])));
            keyMap.put("perperiodenddate", new Tuple<>("7", ResManager.loadKDString("汇总结束日期", "AttDataDetailList_7",
                    "wtc-wtis-fromplugin", new Object[0])));
            keyMap.put("attitem.name", new Tuple<>("8", ResManager.loadKDString("项目名称", "AttDataDetailList_8",
                    "wtc-wtis-fromplugin", new Object[0])));
            keyMap.put("valuestr", new Tuple<>("9", ResManager.loadKDString("项目值", "AttDataDetailList_9",
                    "wtc-wtis-fromplugin", new Object[0])));
            keyMap.put("attfile.adminorg.name", new Tuple<>("10", ResManager.loadKDString("行政组织", "AttDataDetailList_10",
                    "wtc-wtis-fromplugin", new Object[0])));
            keyMap.put("attfile.org.name", new Tuple<>("11", ResManager.loadKDString("考勤管理组织", "AttDataDetailList_11",
                    "wtc-wtis-fromplugin", new Object[0])));
            keyMap.put("attfile.affiliateadminorg.name", new Tuple<>("12", ResManager.loadKDString("挂靠行政组织", "AttDataDetailList_12",
                    "wtc-wtis-fromplugin", new Object[0])));
            keyMap.put("attfile.dependency.name", new Tuple<>("13", ResManager.loadKDString("国家/地区", "AttDataDetailList_13",
                    "wtc-wtis-fromplugin", new Object[0])));
            keyMap.put("attfile.empgroup.name", new Tuple<>("14", ResManager.loadKDString("考勤档案分组", "AttDataDetailList_15",
                    "wtc-wtis-fromplugin", new Object[0])));
            keyMap.put("attfile.workplace.name", new Tuple<>("15", ResManager.loadKDString("考勤地点", "AttDataDetailList_16",
                    "wtc-wtis-fromplugin", new Object[0])));
            keyMap.put("attfile.position.name", new Tuple<>("16", ResManager.loadKDString("岗位", "AttDataDetailList_17",
                    "wtc-wtis-fromplugin", new Object[0])));
            keyMap.put("attfile.usablestatus", new Tuple<>("17", ResManager.loadKDString("档案状态", "AttDataDetailList_19",
                    "wtc-wtis-fromplugin", new Object[0])));
            keyMap.put("abnreason", new Tuple<>("18", ResManager.loadKDString("异常原因", "AttDataDetailList_18",
                    "wtc-wtis-fromplugin", new Object[0])));
            keyMap.put("withdrawresult", new Tuple<>("19", ResManager.loadKDString("撤回结果", "AttDataDetailList_21",
                    "wtc-wtis-fromplugin", new Object[0])));
            keyMap.put("withdrawexinfo", new Tuple<>("20", ResManager.loadKDString("撤回失败原因", "AttDataDetailList_22",
                    "wtc-wtis-fromplugin", new Object[0])));
        } else {
            // The parsed map must keep the same shape: field key to a Tuple whose key is the
            // column index as a string and whose value is the title.
            keyMap.putAll(JSON.parseObject(PRINT_DATA, new TypeReference<Map<String, Tuple<String, String>>>() {
            }, new Feature[0]));
        }
        return keyMap;
    }
}
