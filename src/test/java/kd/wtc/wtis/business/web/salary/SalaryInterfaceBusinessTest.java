/*
 * Checks the payroll-facing reads of SalaryInterfaceBusiness against one in-memory row set. The
 * reads are which attendance files a version offers, the records of those files as a table keyed
 * by column name, and paged, counted lookups of periods and items. Every test starts from the rows
 * that loadRows puts in the store. Several expectations come from joins across those rows, such as
 * period id 7, reached through task 1, its period entry 70 and that entry's masterid.
 */
package kd.wtc.wtis.business.web.salary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

class SalaryInterfaceBusinessTest {

    private final SalaryInterfaceBusiness business = new SalaryInterfaceBusiness();

    @BeforeEach
    void loadRows() {
        // Empties the shared store first so rows loaded by another test class don't mix into this
        // set.
        EntityStore.clear();
        // Task details 11 to 15 cover the cases pullAttfile must sort out. Only 11 and 13 are
        // under task 1 with generstatus "1" and integrdown true; 12 has integrdown false, 14 has
        // generstatus "0", and 15 belongs to task 2. Detail 13 is listed before 11, so ordering by
        // id differs from load order.
        EntityStore.loadJson("{"
                + "\"wtp_attperiod\": [{\"id\": 7, \"number\": \"P1\", \"name\": \"2024\"}, {\"id\": 8, \"number\": \"P2\"},"
                + "  {\"id\": 9, \"number\": \"P3\"}],"
                + "\"wtp_attperiodentry\": [{\"id\": 70, \"name\": \"2024-03\", \"begindate\": \"2024-03-01\","
                + "  \"enddate\": \"2024-03-31\", \"masterid\": 7}],"
                + "\"wtbd_attitem\": [{\"id\": 501, \"name\": \"late\"}, {\"id\": 502, \"name\": \"leave\"}],"
                + "\"wtp_attfilebase\": [{\"id\": 101, \"boid\": 101, \"employee\": 11},"
                + "  {\"id\": 102, \"boid\": 102, \"employee\": 12}, {\"id\": 103, \"boid\": 103, \"employee\": 13}],"
                + "\"wtis_payatttask\": [{\"id\": 1, \"version\": \"V1\", \"attperiodentry\": 70}],"
                + "\"wtis_payatttaskdetail\": ["
                + "  {\"id\": 13, \"taskid\": 1, \"attfileboid\": 103, \"generstatus\": \"1\", \"integrdown\": true},"
                + "  {\"id\": 11, \"taskid\": 1, \"attfileboid\": 101, \"generstatus\": \"1\", \"integrdown\": true},"
                + "  {\"id\": 12, \"taskid\": 1, \"attfileboid\": 102, \"generstatus\": \"1\", \"integrdown\": false},"
                + "  {\"id\": 14, \"taskid\": 1, \"attfileboid\": 104, \"generstatus\": \"0\", \"integrdown\": true},"
                + "  {\"id\": 15, \"taskid\": 2, \"attfileboid\": 105, \"generstatus\": \"1\", \"integrdown\": true}],"
                + "\"wtis_payattdatainfo\": ["
                + "  {\"id\": 31, \"number\": \"V1\", \"idcode\": \"WTC_31\", \"attfilebase\": 101, \"attfile\": 101,"
                + "   \"empposorgrel\": 41, \"attitem\": 501, \"valuestr\": \"2.50\", \"assignment\": 51,"
                + "   \"perperiodbegindate\": \"2024-03-01\", \"perperiodenddate\": \"2024-03-31\"},"
                + "  {\"id\": 32, \"number\": \"V1\", \"attfilebase\": 101, \"attfile\": 101, \"attitem\": 502,"
                + "   \"valuestr\": \"1\", \"abnreason\": \"9003\"},"
                + "  {\"id\": 33, \"number\": \"V1\", \"attfilebase\": 103, \"attfile\": 103, \"attitem\": 502, \"valuestr\": \"4\"},"
                + "  {\"id\": 34, \"number\": \"V0\", \"attfilebase\": 101, \"attfile\": 101, \"attitem\": 501, \"valuestr\": \"9\"}]"
                + "}");
    }

    @Test
    void payrollPullsTheFilesAndRecordsOfAVersion() {
        // Files come back ordered by their detail id, 11 then 13, so 101 precedes 103 although
        // detail 13 was loaded first.
        assertEquals(Arrays.asList(101L, 103L), business.pullAttfile("V1", 0, 99));

        // File 101 has two V1 rows, 31 and 32, plus the V0 row 34. Only 31 is expected, since 32
        // carries an abnreason and 34 is another version.
        Map<String, Object> result = business.pullAttRecord("V1", Arrays.asList(101L));
        assertEquals(1, result.get("total"));
        // Each data row is a positional list, so every column is read through its index in the
        // dataindex name list.
        List<String> names = (List<String>) result.get("dataindex");
        List<Object> row = ((List<List<Object>>) result.get("data")).get(0);
        assertEquals(31L, row.get(names.indexOf("id")));
        assertEquals("WTC_31", row.get(names.indexOf("tagnumber")));
        assertEquals("V1", row.get(names.indexOf("version")));
        assertEquals(101L, row.get(names.indexOf("attfileid")));
        assertEquals(41L, row.get(names.indexOf("empposorgrelid")));
        // The employee id 11 is not on data row 31; it is reached through file base 101.
        assertEquals(11L, row.get(names.indexOf("employeeid")));
        assertEquals(501L, row.get(names.indexOf("attitemid")));
        // compareTo rather than equals, because the stored text "2.50" and "2.5" differ in scale
        // but not in value.
        assertEquals(0, new BigDecimal("2.5").compareTo((BigDecimal) row.get(names.indexOf("value"))));
        // 7 is the master period of entry 70, the entry task 1 points to.
        assertEquals(7L, row.get(names.indexOf("attperiodid")));
        assertEquals(51L, row.get(names.indexOf("assignmentid")));
        // Only the order of the two date values is checked: the 2024-03-01 begin comes before the
        // 2024-03-31 end, and datastartdate repeats startdate.
        assertTrue((Long) row.get(names.indexOf("startdate")) < (Long) row.get(names.indexOf("enddate")));
        assertEquals(row.get(names.indexOf("startdate")), row.get(names.indexOf("datastartdate")));
    }

    @Test
    void pullAttfilePagesInclusivelyByDetailId() {
        // The bounds are inclusive positions in detail-id order: 0 to 0 yields the first file, 1
        // to 5 the second, and 2 to 5 starts past the two matching files.
        assertEquals(Arrays.asList(101L), business.pullAttfile("V1", 0, 0));
        assertEquals(Arrays.asList(103L), business.pullAttfile("V1", 1, 5));
        assertTrue(business.pullAttfile("V1", 2, 5).isEmpty());
    }

    @Test
    void pullAttRecordLeavesOutAbnormalRowsAndNeedsTheTask() {
        Map<String, Object> result = business.pullAttRecord("V1", Arrays.asList(101L, 103L));
        // Rows 31 and 33 make the total of 2; row 32 of file 101 stays out as abnormal.
        assertEquals(2, result.get("total"));

        // Row 34 is stored under V0, but no task has that version, so the result is an empty map.
        assertTrue(business.pullAttRecord("V0", Arrays.asList(101L)).isEmpty());
    }

    @Test
    void periodsAndItemsArePagedAndCounted() {
        QFilter[] all = {new QFilter("number", "!=", "none")};
        // The != "none" filter matches all three periods, P1, P2 and P3.
        assertEquals(3, business.getAttperiodCount(all));
        // Start 2 lands on the third and last period, P3, so only one row is left to return.
        assertEquals(1, business.getAttperiod(all, 2, 2).length);
        assertEquals("P3", business.getAttperiod(all, 2, 2)[0].getString("number"));
        // An empty filter array puts no limit on the items, so both 501 and 502 come back.
        assertEquals(2, business.getAttitem(new QFilter[0], 0, 5).length);
        assertEquals(1, business.getAttitemCount(new QFilter[]{new QFilter("id", "=", 502L)}));
    }
}
