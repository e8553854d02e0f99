package kd.wtc.wtis.business.attdata.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.form.FormView;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class AttRecordPushPrintTest {

    private static final long USER = 7L;

    private static final DataFormatter FORMAT = new DataFormatter();

    private final AttRecordPushPrintServiceImpl service = new AttRecordPushPrintServiceImpl();

    @TempDir
    File dir;

    private long previousUser;

    @BeforeEach
    void loadRows() {
        EntityStore.clear();
        EntityStore.loadJson("{"
                + "\"bos_org\": [{\"id\": 21, \"name\": \"Plant\"}, {\"id\": 22, \"name\": \"Other\"},"
                + "  {\"id\": 23, \"name\": \"Line A\"}, {\"id\": 24, \"name\": \"CN\"}],"
                + "\"wtbd_empgroup\": [{\"id\": 25, \"name\": \"Shift\"}],"
                + "\"hbss_workplace\": [{\"id\": 26, \"name\": \"Hall\"}],"
                + "\"hbpm_positionhr\": [{\"id\": 27, \"name\": \"Fitter\"}],"
                + "\"wtp_attperiodentry\": [{\"id\": 70, \"name\": \"2024-03\"}],"
                + "\"wtbd_attitem\": [{\"id\": 501, \"name\": \"late\"}, {\"id\": 502, \"name\": \"leave\"},"
                + "  {\"id\": 503, \"name\": \"trip\"}],"
                + "\"wtp_attfilebase\": [{\"id\": 101, \"boid\": 101, \"number\": \"F101\", \"empnumber\": \"E01\","
                + "  \"textname\": \"Ann\", \"org\": 21, \"adminorg\": 23, \"affiliateadminorg\": 23, \"dependency\": 24,"
                + "  \"empgroup\": 25, \"workplace\": 26, \"position\": 27, \"usablestatus\": \"0\"},"
                + "  {\"id\": 102, \"boid\": 102, \"number\": \"F102\", \"org\": 21, \"usablestatus\": \"-1\"},"
                + "  {\"id\": 103, \"boid\": 103, \"number\": \"F103\", \"org\": 22, \"usablestatus\": \"0\"}],"
                + "\"wtis_payatttaskdetail\": [{\"id\": 11, \"withdrawresult\": \"2\", \"withdrawexinfo\": \"9004,E100\"},"
                + "  {\"id\": 12, \"withdrawresult\": \"1\"}, {\"id\": 13}],"
                + "\"wtis_payattdatainfo\": ["
                + "  {\"id\": 31, \"taskdetail\": 11, \"attfile\": 101, \"attitem\": 501, \"integrstatus\": \"2\","
                + "   \"datasource\": \"1\", \"owndate\": \"2024-03-05\", \"perperiodbegindate\": \"2024-03-01\","
                + "   \"perperiodenddate\": \"2024-03-31\", \"valuestr\": \"2.50\"},"
                + "  {\"id\": 32, \"taskdetail\": 12, \"attfile\": 102, \"attitem\": 502, \"integrstatus\": \"6\","
                + "   \"datasource\": \"3\", \"abnreason\": \"9000\", \"attperiodentry\": 70, \"valuestr\": \"1\"},"
                + "  {\"id\": 33, \"taskdetail\": 13, \"attfile\": 101, \"attitem\": 501, \"integrstatus\": \"2\"},"
                + "  {\"id\": 34, \"taskdetail\": 11, \"attfile\": 103, \"attitem\": 501, \"integrstatus\": \"2\"},"
                + "  {\"id\": 35, \"taskdetail\": 11, \"attfile\": 101, \"attitem\": 503, \"integrstatus\": \"2\"},"
                + "  {\"id\": 36, \"taskdetail\": 99, \"attfile\": 101, \"attitem\": 501, \"integrstatus\": \"3\"}]"
                + "}");
        previousUser = RequestContext.get().getCurrUserId();
        RequestContext.get().setCurrUserId(USER);
        PermissionServiceHelper.setUserOrgs(USER, Collections.singletonList(21L));
    }

    @AfterEach
    void resetUser() {
        PermissionServiceHelper.setUserOrgs(USER, null);
        RequestContext.get().setCurrUserId(previousUser);
    }

    @Test
    void exportPluginGetsAWorkbookOfTheSelectedRecords() throws IOException {
        assertTrue(service.suppose("1"));
        assertFalse(service.suppose("2"));
        BeforeExportFileEvent event = new BeforeExportFileEvent();
        service.setFileName(event, "T-001");
        assertEquals("考勤推送记录_T-001", event.getFileName());

        Sheet sheet = export("[11,12,13]", Arrays.asList(501L, 502L, 503L));

        Row header = sheet.getRow(0);
        assertEquals(21, header.getPhysicalNumberOfCells());
        assertEquals("推送状态", text(header, 0));
        assertEquals("项目名称", text(header, 8));
        assertEquals("撤回失败原因", text(header, 20));
        // 36 is not selected, 34's file lies in an org the user may not see
        assertEquals(4, sheet.getLastRowNum());
        List<String> first = Arrays.asList("集成成功", "F101", "E01", "Ann", "考勤记录", "2024-03-05", "2024-03-01",
                "2024-03-31", "late", "2.50", "Line A", "Plant", "Line A", "CN", "Shift", "Hall", "Fitter", "可用", "",
                "撤回失败", "考勤档案已废弃，数据不推送。\r\nE100。");
        for (int i = 0; i < first.size(); i++) {
            assertEquals(first.get(i), text(sheet.getRow(1), i), "column " + i);
        }
        Row second = sheet.getRow(2);
        assertEquals("未集成", text(second, 0));
        assertEquals("F102", text(second, 1));
        assertEquals("考勤期间合计", text(second, 4));
        assertEquals("已废弃", text(second, 17));
        assertEquals("考勤档案在考勤期间2024-03处于停发状态，数据不推送", text(second, 18));
        assertEquals("撤回成功", text(second, 19));
        assertEquals("", text(second, 20));
    }

    @Test
    void onlyTheRequestedItemsAreExported() throws IOException {
        Sheet sheet = export("[11,12]", Collections.singletonList(502L));
        assertEquals(1, sheet.getLastRowNum());
        assertEquals("F102", text(sheet.getRow(1), 1));
    }

    @Test
    void withoutSelectedIdsOnlyTheHeaderIsWritten() throws IOException {
        assertEquals(0, export("[]", Arrays.asList(501L, 502L)).getLastRowNum());
        assertEquals(0, export(null, Arrays.asList(501L, 502L)).getLastRowNum());
    }

    @Test
    void withdrawColumnsStayBlankWithoutTaskDetailRow() throws IOException {
        Sheet sheet = export("[99]", Collections.singletonList(501L));
        assertEquals(1, sheet.getLastRowNum());
        assertEquals("集成失败", text(sheet.getRow(1), 0));
        assertEquals("", text(sheet.getRow(1), 19));
        assertEquals("", text(sheet.getRow(1), 20));
    }

    private Sheet export(String idsJson, List<Long> items) throws IOException {
        File file = new File(dir, "export.xlsx");
        Files.write(file.toPath(), new byte[300_000]); // an older, longer export
        FormView view = new FormView();
        view.getPageCache().put("exportidlist", idsJson);
        int tempFiles = tempWorkbooks();
        service.print(file, Collections.emptyList(), items, view);
        assertEquals(tempFiles, tempWorkbooks(), "the temp workbook is deleted");
        byte[] bytes = Files.readAllBytes(file.toPath());
        // the file ends with the workbook's zip end record: no stale bytes are left behind
        assertEquals("PK\u0005\u0006", new String(bytes, bytes.length - 22, 4, "ISO-8859-1"));
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(bytes))) {
            return wb.getSheetAt(0);
        }
    }

    private static int tempWorkbooks() {
        return new File(System.getProperty("java.io.tmpdir")).list((d, name) -> name.startsWith("temp")
                && name.endsWith("xlsx")).length;
    }

    private static String text(Row row, int column) {
        return FORMAT.formatCellValue(row.getCell(column));
    }
}
