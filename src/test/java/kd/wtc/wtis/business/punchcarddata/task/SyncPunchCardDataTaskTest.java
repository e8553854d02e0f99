/*
 * Runs punch-card sync from end to end. Pending wtis_punchcarddata rows are each resolved to a
 * device, a date and time and an attendance file version. The accepted rows are sent as
 * SignCardDTO lists through DispatchServiceHelper, whose recorded calls and settable answer the
 * tests use. Rows are written as JSON by small builders (file, schedule, punch, done), and results
 * are checked on each row's status, times and reason. The task runs either whole through execute,
 * or through sync, which skips the task and feeds chosen ids straight to PunchCardDataService.
 */
package kd.wtc.wtis.business.punchcarddata.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.sign.SignCardDTO;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtis.business.punchcarddata.PunchCardDataHelper;
import kd.wtc.wtis.business.punchcarddata.PunchCardDataService;

/**
 * loadRows empties the store and the dispatch record, and resets every parameter the tests change,
 * so each test sets only what it needs.
 */
class SyncPunchCardDataTaskTest {

    /**
     * Reason expected when no file version covers the punch date, both for an unknown number and
     * for a date before the first version.
     */
    private static final String NO_FILE = "系统中没有找到打卡日期对应的档案。";

    private final HRBaseServiceHelper punches = new HRBaseServiceHelper("wtis_punchcarddata");

    /**
     * Devices D1 (zone +8, source 301); person 11 has file bo 601 with versions 601 (from January)
     * and 602 (from June), number E1, card C1; E2 (file 611) has no card; E3 (file 621) has card C3;
     * files 631 and 641 of two people share card C5; E6's file 651 is discarded.
     */
    @BeforeEach
    void loadRows() {
        EntityStore.clear();
        DispatchServiceHelper.reset();
        SystemParamQueryUtil.setValue("wtp", "archivepolicy", null);
        SystemParamQueryUtil.setValue("wtp", "maxsyntime", null);
        // The save-by-operation flag and the delete batch size are cleared as well, since only
        // some tests set them.
        WTCAppContextHelper.getWTCParams().put("kd.wtc.wtpm.synccard.saveCardDataByOp", null);
        WTCAppContextHelper.getWTCParams().put("kd.wtc.wtis.punchcard.deleteBatchSize", null);
        EntityStore.loadJson("{"
                + "\"inte_timezone\": [{\"id\": 401, \"timedif\": 8}, {\"id\": 402, \"timedif\": 3}],"
                + "\"wtpm_punchcardequip\": [{\"id\": 201, \"number\": \"D1\", \"signsource\": 301, \"timezone\": 401}],"
                + "\"wtp_atttag\": [{\"id\": 501, \"attendstatus\": \"1\"}],"
                + "\"wtp_attfilebase\": ["
                + file(601, 601, "E1", 11, "2024-01-01", "0") + "," + file(602, 601, "E1", 11, "2024-06-01", "0") + ","
                + file(611, 611, "E2", 12, "2024-01-01", "0") + "," + file(621, 621, "E3", 13, "2024-01-01", "0") + ","
                + file(631, 631, "E4", 14, "2024-01-01", "0") + "," + file(641, 641, "E5", 15, "2024-01-01", "0") + ","
                + file(651, 651, "E6", 16, "2024-01-01", "-1") + "],"
                + "\"wtp_attfileschedule\": [" + schedule(701, "C1", 601) + "," + schedule(702, "C1", 602) + ","
                + schedule(703, "C3", 621) + "," + schedule(704, "C5", 631) + "," + schedule(705, "C5", 641) + "]"
                + "}");
    }

    /**
     * Every file is in org 21 with tag 501; usable "-1" marks the discarded file that punch 17
     * fails on.
     */
    private static String file(long id, long boid, String number, long employee, String bsed, String usable) {
        return String.format("{\"id\": %d, \"boid\": %d, \"empnumber\": \"%s\", \"employee\": %d, \"org\": 21,"
                + " \"atttag\": 501, \"bsed\": \"%s\", \"usablestatus\": \"%s\"}", id, boid, number, employee, bsed, usable);
    }

    private static String schedule(long id, String card, long vid) {
        // Version 602 is the second version of file bo 601, so schedule 702 gets attfileid 601;
        // every other schedule uses its own version id as the bo.
        long bo = vid == 602 ? 601 : vid;
        return String.format("{\"id\": %d, \"card\": \"%s\", \"attfilevid\": %d, \"attfileid\": %d}", id, card, vid, bo);
    }

    /** A pending punch row: {id, equipnumber, number, card, date, time} plus optional extra JSON. */
    private static String punch(long id, String equip, String number, String card, String date, String time, String extra) {
        // Each punch row gets a fixed modifytime. A null number, card or time leaves that key out
        // altogether, and extra is appended raw after a comma.
        StringBuilder sb = new StringBuilder("{\"id\": ").append(id).append(", \"equipnumber\": \"").append(equip)
                .append("\", \"modifytime\": \"2024-03-05 10:00:00\", \"punchcarddate\": \"").append(date).append('"');
        if (number != null) {
            sb.append(", \"number\": \"").append(number).append('"');
        }
        if (card != null) {
            sb.append(", \"card\": \"").append(card).append('"');
        }
        if (time != null) {
            sb.append(", \"punchcardtime\": \"").append(time).append('"');
        }
        return sb.append(extra == null ? "" : ", " + extra).append('}').toString();
    }

    private static void savePunches(String... rows) {
        // Adds rows to the store without clearing it; loadRows has already emptied it.
        EntityStore.loadJson("{\"wtis_punchcarddata\": [" + String.join(",", rows) + "]}");
    }

    private static void sync(Long... ids) {
        // The cast makes the Long varargs a list of objects. The rows are then handed straight to
        // the service, bypassing the task.
        PunchCardDataService.dealWithData(PunchCardDataHelper.getDataByIdListNew(Arrays.asList((Object[]) ids)));
    }

    private DynamicObject row(long id) {
        return punches.loadSingle(id);
    }

    private static Map<Long, SignCardDTO> cardsReceived() {
        // Flattens the first argument of every dispatch call and keys the cards by id; toMap would
        // throw if the same id were sent twice.
        return DispatchServiceHelper.received().stream().flatMap(args -> ((List<SignCardDTO>) args[0]).stream())
                .collect(Collectors.toMap(SignCardDTO::getId, c -> c));
    }

    private static Date at(String text) throws Exception {
        // Parses in the JVM's default time zone, the same way the expected sign times are written.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
    }

    private void assertRow(long id, String status, int times, String reason) {
        DynamicObject row = row(id);
        assertEquals(status, row.getString("status"), "status of " + id);
        assertEquals(times, row.getInt("times"), "times of " + id);
        assertEquals(reason, row.getString("reason"), "reason of " + id);
    }

    @Test
    void taskSyncsPendingPunchesIntoSignCards() throws Exception {
        // Enables saving through the operation path for this test only.
        WTCAppContextHelper.getWTCParams().put("kd.wtc.wtpm.synccard.saveCardDataByOp", true);
        savePunches(punch(1, "D1", "E1", "C1", "2024-03-05", "09:00:00", "\"timezone\": 402, \"accesstag\": \"in\""),
                punch(2, "D1", "E404", "C1", "2024-07-01", "08:30:00", null),
                punch(3, "DX", "E1", "C1", "2024-03-05", "09:00:00", null));

        // execute may finish its work asynchronously, so the test polls every 20 ms, for up to 10
        // seconds, until no row is left at status 0.
        new SyncPunchCardDataTask().execute(RequestContext.get(), new HashMap<>());
        long deadline = System.currentTimeMillis() + 10_000;
        while (Arrays.stream(punches.loadDynamicObjectArray(new Object[]{1L, 2L, 3L}))
                .anyMatch(r -> "0".equals(r.getString("status"))) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }

        // Punches 1 and 2 succeed, while punch 3 fails because device DX does not exist.
        assertRow(1, "2", 1, "");
        assertRow(2, "2", 1, "");
        assertRow(3, "1", 1, "打卡数据的识别码与系统打卡设备的识别码不匹配。");
        assertNotNull(row(1).getDate("modifytime"));
        assertEquals(1, DispatchServiceHelper.received().size());
        Map<Long, SignCardDTO> cards = cardsReceived();
        assertEquals(new TreeSet<>(Arrays.asList(1L, 2L)), cards.keySet());
        SignCardDTO first = cards.get(1L);
        // Punch 1 was taken at 09:00 in zone 402 (diff 3); moved into device zone 401 (diff 8) it
        // becomes 09:00 + (8 - 3) = 14:00.
        assertEquals(at("2024-03-05 14:00:00"), first.getSignDateTime());
        assertEquals(401L, first.getTimeZoneId());
        assertEquals(8, first.getTimeDiff());
        assertEquals(601L, first.getAttFileId());
        assertEquals(601L, first.getAttFileBoId());
        assertEquals(11L, first.getEmployeeId());
        assertEquals(21L, first.getOrgId());
        assertEquals(301L, first.getSource());
        assertEquals(201L, first.getDeviceId());
        assertEquals("C1", first.getAttCard());
        assertEquals("in", first.getAccessTag());
        // Unknown number: matched by card to the version in effect in July, time left as punched.
        SignCardDTO second = cards.get(2L);
        // E404 matches no number, so card C1 decides. Schedule 702's version 602 starts
        // 2024-06-01, so a July punch resolves to 602. With no zone on the row, 08:30 is left as
        // punched.
        assertEquals(602L, second.getAttFileId());
        assertEquals(601L, second.getAttFileBoId());
        assertEquals(at("2024-07-01 08:30:00"), second.getSignDateTime());
        assertEquals("C1", second.getAttCard());
    }

    @Test
    void recordsWithoutAUsableDeviceDateOrFileFailWithTheirReason() {
        savePunches(punch(11, "DX", "E1", null, "2024-03-05", "09:00:00", null),
                punch(12, "D1", "E1", null, "", "09:00:00", null),
                punch(13, "D1", "E1", null, "2024-03-05", null, null),
                punch(14, "D1", "E404", null, "2024-03-05", "09:00:00", null),
                punch(15, "D1", "E404", "C404", "2024-03-05", "09:00:00", null),
                punch(16, "D1", null, "C5", "2024-03-05", "09:00:00", null),
                punch(17, "D1", "E6", null, "2024-03-05", "09:00:00", null),
                punch(18, "D1", "E1", null, "2023-12-31", "23:00:00", "\"times\": 1, \"status\": \"1\""));

        // Each row fails on its own first problem: device, date, time, number, card, a shared
        // card, or a discarded file.
        sync(11L, 12L, 13L, 14L, 15L, 16L, 17L, 18L);

        assertRow(11, "1", 1, "打卡数据的识别码与系统打卡设备的识别码不匹配。");
        assertRow(12, "1", 1, "打卡日期为空。");
        assertRow(13, "1", 1, "打卡时间为空。");
        assertRow(14, "1", 1, NO_FILE);
        assertRow(15, "1", 1, "考勤档案中找不到相应的考勤卡号。");
        assertRow(16, "1", 1, "系统存在多个相同的考勤卡号。");
        assertRow(17, "1", 1, "考勤档案已废弃。");
        // Before the first version: no number match, no card to fall back on; counted once more.
        assertRow(18, "1", 2, NO_FILE);
        // No call is made when every row fails before dispatch.
        assertTrue(DispatchServiceHelper.received().isEmpty());
    }

    @Test
    void numberMatchWinsOverTheCardAndWarnsOfAMissingOrDifferentCard() {
        savePunches(punch(21, "D1", "E2", "C9", "2024-03-05", "09:00:00", null),
                punch(22, "D1", "E3", "CX", "2024-03-05", "09:00:00", null),
                punch(23, "D1", "E3", "C3", "2024-03-05", "09:00:00", null));

        sync(21L, 22L, 23L);

        // A number match succeeds even with a missing or different card, but the card sent is null
        // and the reason carries a warning.
        assertRow(21, "2", 1, "以工号为准打卡数据同步原始卡成功，打卡数据的考勤卡号为C9，但是档案的考勤卡号为空，建议维护考勤档案的考勤卡号。");
        assertRow(22, "2", 1, "以工号为准打卡数据同步原始卡成功，但是打卡机的考勤卡号CX与档案的考勤卡号C3不一致，建议调整为一致。");
        assertRow(23, "2", 1, "");
        Map<Long, SignCardDTO> cards = cardsReceived();
        assertEquals(611L, cards.get(21L).getAttFileId());
        assertNull(cards.get(21L).getAttCard());
        assertEquals(621L, cards.get(22L).getAttFileId());
        assertNull(cards.get(22L).getAttCard());
        assertEquals("C3", cards.get(23L).getAttCard());
    }

    @Test
    void serviceRejectionsFailTheirRecordsAndAnErrorFailsThePendingOnes() {
        savePunches(punch(31, "D1", "E1", "C1", "2024-03-05", "09:00:00", null),
                punch(32, "D1", "E3", "C3", "2024-03-05", "09:00:00", null),
                punch(33, "D1", "E1", "C1", "2024-03-05", "09:00:00", null),
                punch(34, "DX", "E1", "C1", "2024-03-05", "09:00:00", null),
                punch(35, "D1", "E3", "CX", "2024-03-05", "09:00:00", null));
        // The answer maps a record id to its refusal reason, so only punch 31 fails and 32
        // succeeds.
        DispatchServiceHelper.setAnswer(args -> Collections.singletonMap(31L, "card refused"));

        sync(31L, 32L);

        assertRow(31, "1", 1, "card refused");
        assertRow(32, "2", 1, "");

        DispatchServiceHelper.setAnswer(args -> {
            throw new IllegalStateException("service down");
        });
        // The dispatch now throws, so every record that reached the call fails with the
        // system-error reason.
        sync(33L, 34L, 35L);

        assertRow(33, "1", 1, "系统错误，请稍后重试。");
        // A number match with a card warning was not imported either.
        assertRow(35, "1", 1, "系统错误，请稍后重试。");
        // Punch 34 fails on its device before any call, so it keeps that reason and not the system
        // error.
        assertRow(34, "1", 1, "打卡数据的识别码与系统打卡设备的识别码不匹配。");
    }

    private static String daysAgo(int days) {
        // Dates are counted back from today, so the six-month archive window holds no matter when
        // the test runs.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private static String done(long id, String status, int times, int createdDaysAgo, int punchedDaysAgo) {
        // A modifytime far in the future keeps these rows out of any pending window.
        return String.format("{\"id\": %d, \"status\": \"%s\", \"times\": %d, \"createtime\": \"%s\","
                + " \"punchcarddate\": \"%s\", \"modifytime\": \"2099-01-01 00:00:00\"}",
                id, status, times, daysAgo(createdDaysAgo), daysAgo(punchedDaysAgo));
    }

    @Test
    void taskDeletesFinishedRowsPastTheArchivePeriodBatchByBatch() {
        // The archive policy "6" keeps six months, the retry limit is 2, and a batch size of 1
        // makes each row a batch of its own.
        SystemParamQueryUtil.setValue("wtp", "archivepolicy", "6");
        SystemParamQueryUtil.setValue("wtp", "maxsyntime", 2);
        WTCAppContextHelper.getWTCParams().put("kd.wtc.wtis.punchcard.deleteBatchSize", 1);
        EntityStore.loadJson("{\"wtis_punchcarddata\": [" + done(41, "2", 1, 400, 400) + ","
                + done(42, "1", 2, 400, 400) + "," + done(43, "1", 1, 400, 400) + "," + done(44, "2", 1, 400, 100) + ","
                + done(45, "2", 1, 100, 400) + "," + done(46, "0", 5, 400, 400) + "," + done(47, "2", 1, 150, 150) + "]}");

        new SyncPunchCardDataTask().execute(RequestContext.get(), new HashMap<>());

        // The 1 = 1 filter returns every remaining row.
        List<Long> left = Arrays.stream(punches.query("id", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("1", "=", 1)})).map(r -> r.getLong("id")).sorted().collect(Collectors.toList());
        // 41 and 42 are finished and old; 43 may still retry, 44/45/47 are within six months, 46 is not finished.
        assertEquals(Arrays.asList(43L, 44L, 45L, 46L, 47L), left);
        // No rows are pending, so nothing is sent to dispatch.
        assertTrue(DispatchServiceHelper.received().isEmpty());
    }

    @Test
    void publicLookupsReadThePendingBatchAndArchivableRows() throws Exception {
        EntityStore.loadJson("{\"wtis_punchcarddata\": ["
                + "{\"id\": 51, \"status\": \"0\", \"times\": 0, \"modifytime\": \"2024-03-05 10:00:00\", \"batchnumber\": \"B1\"},"
                + "{\"id\": 52, \"status\": \"1\", \"times\": 2, \"modifytime\": \"2024-01-20 10:00:00\", \"batchnumber\": \"B1\"},"
                + "{\"id\": 53, \"status\": \"1\", \"times\": 3, \"modifytime\": \"2024-02-01 10:00:00\"},"
                + "{\"id\": 54, \"status\": \"2\", \"times\": 1, \"modifytime\": \"2024-02-01 10:00:00\","
                + " \"createtime\": \"2020-01-01\", \"punchcarddate\": \"2020-01-01\"},"
                + "{\"id\": 55, \"status\": \"0\", \"times\": 0, \"modifytime\": \"2024-03-20 10:00:00\"},"
                + "{\"id\": 56, \"status\": \"1\", \"times\": 1, \"modifytime\": \"2024-02-10 10:00:00\"}]}");
        // A fixed current time makes the month windows and the future row 55 predictable.
        Date curDate = at("2024-03-15 10:00:00");

        // Returned in modifytime order (Jan 20, Feb 10, Mar 5). Row 55 lies after curDate, row 54
        // is finished, and row 53 has times 3.
        assertEquals(Arrays.asList(52L, 56L, 51L), Arrays.stream(PunchCardDataHelper.getInstance().getSynTaskData(curDate))
                .map(r -> r.getLong("id")).collect(Collectors.toList()));
        // Month windows, newest first: March, February, then January from the oldest pending row.
        assertEquals(Arrays.asList(51L, 56L, 52L), PunchCardDataHelper.getInstance().getSynTaskDataIdList(curDate));
        // A batch lookup returns every row with that batch number, whatever its status.
        assertEquals(new TreeSet<>(Arrays.asList(51L, 52L)), Arrays.stream(PunchCardDataHelper.getDataByBatchNumber("B1"))
                .map(r -> r.getLong("id")).collect(Collectors.toCollection(TreeSet::new)));
        // Unknown id 99 is skipped, so only one row comes back.
        assertEquals("1", PunchCardDataHelper.getDataByIdList(Arrays.asList(52L, 99L))[0].getString("status"));
        assertEquals(1, PunchCardDataHelper.getDataByIdList(Arrays.asList(52L, 99L)).length);
        // Only row 54 is both finished and old enough to archive.
        assertEquals(Arrays.asList(54L), Arrays.stream(PunchCardDataHelper.getDeleteData())
                .map(r -> r.getLong("id")).collect(Collectors.toList()));

        // Deletes exactly the given ids and leaves row 55 in place.
        PunchCardDataHelper.deleteByPkIds(Arrays.asList(54L, 53L));
        assertNull(row(54));
        assertNull(row(53));
        assertNotNull(row(55));
    }
}
