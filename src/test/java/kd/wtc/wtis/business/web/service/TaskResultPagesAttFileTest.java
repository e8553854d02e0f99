package kd.wtc.wtis.business.web.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * A scheme's admin orgs (with their sub-orgs) give the attendance files it covers, minus the
 * people it excludes.
 */
class TaskResultPagesAttFileTest {

    @BeforeEach
    void loadRows() {
        // Empties the store before each load so rows from an earlier test cannot leak into this
        // one's lookups.
        EntityStore.clear();
        // RequestContext is one object shared by every thread, so this user id is the one the
        // service under test reads; the user's orgs are set to null before each run.
        PermissionServiceHelper.setUserOrgs(RequestContext.get().getCurrUserId(), null);
        // Org 11 lies under 10 and has the sub-org 12. Tag 1 is normal, tag 2 stopped.
        EntityStore.loadJson("{"
                + "\"bos_org\": [{\"id\": 10}, {\"id\": 11, \"parent\": 10}, {\"id\": 12, \"parent\": 11}, {\"id\": 20}],"
                + "\"wtp_atttag\": [{\"id\": 1, \"attendstatus\": \"1\"}, {\"id\": 2, \"attendstatus\": \"2\"}],"
                + "\"wtp_attfilebase\": [" + file(201, 201, 11, 1) + "," + file(202, 201, 12, 1) + ","
                + file(203, 203, 10, 1) + "," + file(204, 204, 11, 2) + "," + file(205, 205, 12, 1) + ","
                + file(206, 206, 11, 1) + "],"
                + "\"scheme\": [{\"id\": 1, \"orgentity\": ["
                + "  {\"orgtype\": \"haos_adminorghrf7\", \"org\": 11, \"excludeattperson\": [{\"fbasedataid\": {\"id\": 205, \"boid\": 205}}]},"
                + "  {\"orgtype\": \"bos_org\", \"org\": 20, \"excludeattperson\": [{\"fbasedataid\": {\"id\": 206, \"boid\": 206}}]}]},"
                + " {\"id\": 2, \"orgentity\": [{\"orgtype\": \"haos_adminorghrf7\", \"org\": 0},"
                + "  {\"orgtype\": \"bos_org\", \"org\": 11}]}]}");
    }

    /**
     * Builds one attendance-file row as JSON, always under org 10. Rows sharing a boid are
     * versions of one file: file(202, 201, 12, 1) gives id 202, boid 201, admin org 12 (below 11)
     * and the normal tag 1.
     */
    private static String file(long id, long boid, long affiliateAdminOrg, long tag) {
        return "{\"id\": " + id + ", \"boid\": " + boid + ", \"affiliateadminorg\": " + affiliateAdminOrg
                + ", \"atttag\": " + tag + ", \"org\": 10}";
    }

    @Test
    void schemeOpensTheListOfTheFilesItsAdminOrgsCover() {
        // Scheme 1 is read through the same helper the service uses, so its orgentity rows reach
        // the service as loaded from the JSON.
        Object shown = AttDataServiceImpl.getInstance()
                .showAttFileInfoDetails(new HRBaseServiceHelper("scheme").loadSingle(1L));

        // The result is typed Object because the same call returns either a list parameter or, as
        // in the next test, a message string.
        assertTrue(shown instanceof ListShowParameter);
        ListShowParameter parameter = (ListShowParameter) shown;
        // Both versions of file 201; not 203 (parent org), 204 (stopped) or 205 (excluded); the
        // exclusion of 206 sits on a row of another org type and is ignored.
        assertEquals(Arrays.asList(201L, 202L, 206L), (List<Long>) parameter.getCustomParam("ids"));
        // The matching ids travel to the list form as the custom parameter "ids", and the form
        // opens modally at 1000 by 600.
        assertEquals("wtp_settlefilequerylist", parameter.getBillFormId());
        assertEquals(ShowType.Modal, parameter.getOpenStyle().getShowType());
        assertEquals("1000", parameter.getOpenStyle().getInlineStyleCss().getWidth());
        assertEquals("600", parameter.getOpenStyle().getInlineStyleCss().getHeight());
    }

    @Test
    void schemeWithoutAnAdminOrgGivesTheMessage() {
        // Scheme 2's only admin-org row has org 0, and its org 11 sits on a bos_org row, so no
        // admin org is found and the call returns the message text.
        assertEquals("请选择挂靠行政组织。", AttDataServiceImpl.getInstance()
                .showAttFileInfoDetails(new HRBaseServiceHelper("scheme").loadSingle(2L)));
    }
}
