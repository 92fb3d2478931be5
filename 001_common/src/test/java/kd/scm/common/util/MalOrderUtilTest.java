/*
 * Tests MalOrderUtil against the in-memory DataStore and two local HTTP servers, JdOrderServer and
 * ErpReceiptServer. The servers are started once per class, and their base URLs go into the system
 * properties scm.jd.url and scm.erp.url. Before each test the store is cleared, every app
 * parameter the getters read is unset, and a request context with tenant1 and a newly saved user
 * U01 is bound. The tests cover parameter defaults and overrides, platform codes and filter keys,
 * admission-record lookups, product saving, the automatic-receipt job in its two integration
 * modes, push-and-audit with rollback, receipt confirmation against the order server, and the
 * attachment-upload check.
 */
package kd.scm.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import standin.http.ErpReceiptServer;
import standin.http.JdOrderServer;

public class MalOrderUtilTest {

    /**
     * App id under which param() stores every mall parameter. REC is a second app id, used only
     * for the receipt bill status in the ERP test.
     */
    private static final String MAL = "UUPIH+47DAK";
    private static final String REC = "eae607fb000143ac";
    /**
     * Shared by all tests. reset() never touches these servers, so order states and recorded
     * receipts stay across tests; the ERP test therefore counts only receipts added during its own
     * run.
     */
    private static JdOrderServer jd;
    private static ErpReceiptServer erp;

    @BeforeClass
    public static void startServers() throws Exception {
        // Port 0 is passed for each server, and the address actually in use is read back through
        // getBaseUrl.
        jd = new JdOrderServer(0);
        erp = new ErpReceiptServer(0);
        // The receive and confirmation tests expect MalOrderUtil to reach the servers through
        // these two properties.
        System.setProperty("scm.jd.url", jd.getBaseUrl());
        System.setProperty("scm.erp.url", erp.getBaseUrl());
    }

    @AfterClass
    public static void stopServers() {
        jd.stop();
        erp.stop();
    }

    @Before
    public void reset() {
        DataStore.reset();
        // Unsets each parameter any test may set, so the defaults test sees unset values and no
        // override leaks into a later test.
        for (String key : new String[] { "bizflow_param", "generateorder", "confirmorder", "latestversion",
                "defaultprice", "defaultcurrency", "jdunit" }) {
            param(key, null);
        }
        RequestContext context = new RequestContext();
        context.setTenantId("tenant1");
        // The user is saved in the freshly reset store and its id becomes the current user. The
        // ERP test expects this user's number U01 to be sent as usernumber.
        context.setUserId(save("bos_user", "number", "U01").getLong("id"));
        RequestContext.set(context);
    }

    /**
     * A null value unsets the key, which makes the getters return their defaults, for example "2"
     * from confirmOrder.
     */
    private static void param(String key, Object value) {
        SystemParamServiceHelper.setAppParameter(MAL, null, key, value);
    }

    private static DynamicObject save(String entity, Object... fields) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        set(obj, fields);
        SaveServiceHelper.save(new DynamicObject[] { obj });
        return obj;
    }

    /**
     * Sets alternating name/value pairs in order; an odd-length array fails on the missing value
     * of the last name.
     */
    private static void set(DynamicObject obj, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            obj.set((String)fields[i], fields[i + 1]);
        }
    }

    @Test
    public void parameterGettersUnsetAndSet() {
        // Expected defaults when nothing is set: biz flow "1", generate "1", confirm "2", latest
        // version false, price "1", and empty strings for currency and unit.
        assertEquals("1", MalOrderUtil.getBizFlowParam());
        assertEquals("1", MalOrderUtil.getGenerateErpBill());
        assertEquals("2", MalOrderUtil.confirmOrder());
        assertFalse(MalOrderUtil.getDefaultMalVersion());
        assertEquals("1", MalOrderUtil.getDefaultPrice());
        assertEquals("", MalOrderUtil.getDefaultCurrency());
        assertEquals("", MalOrderUtil.getJDUnit());
        param("bizflow_param", "3");
        param("generateorder", "0");
        param("confirmorder", "1");
        param("latestversion", "true");
        param("defaultprice", "2");
        param("defaultcurrency", 7L);
        param("jdunit", 9L);
        assertEquals("3", MalOrderUtil.getBizFlowParam());
        assertEquals("0", MalOrderUtil.getGenerateErpBill());
        assertEquals("1", MalOrderUtil.confirmOrder());
        assertTrue(MalOrderUtil.getDefaultMalVersion());
        assertEquals("2", MalOrderUtil.getDefaultPrice());
        // Long parameter values come back as their decimal text: 7L as "7", 9L as "9".
        assertEquals("7", MalOrderUtil.getDefaultCurrency());
        assertEquals("9", MalOrderUtil.getJDUnit());
    }

    @Test
    public void platformsAndOrderFilterKeys() {
        // Codes 2 and 7 both count for isJD. Codes 3 to 6 each match one of the SN, XY, CG and DL
        // checks.
        assertTrue(MalOrderUtil.isJD("2") && MalOrderUtil.isJD("7") && !MalOrderUtil.isJD("3"));
        assertTrue(MalOrderUtil.isSN("3") && MalOrderUtil.isXY("4") && MalOrderUtil.isCG("5") && MalOrderUtil.isDL("6"));
        assertEquals("entryentity.jdorder.number", MalOrderUtil.getOrderFilterKeyByEcOrderId("2"));
        assertEquals("entryentity.order.orderid", MalOrderUtil.getOrderFilterKeyByEcOrderId("3"));
        // Codes 2 and 4 map to the jdorder key and code 3 to the order id key. With latestversion
        // true, code 7 maps to entryentity.order.number.
        assertEquals("entryentity.jdorder.number", MalOrderUtil.getOrderFilterKeyByEcOrderId("4"));
        param("latestversion", "true");
        assertEquals("entryentity.order.number", MalOrderUtil.getOrderFilterKeyByEcOrderId("7"));
    }

    @Test
    public void admissionRecordOrFallbacks() {
        // With no admission record stored, each lookup returns its fallback: unit 11, currency 1,
        // a fixed supplier id for platform 2, supplier 0 for platform 6 and standard 0.
        assertEquals(Long.valueOf(11L), MalOrderUtil.getEcUnitId("2"));
        assertEquals(Long.valueOf(1L), MalOrderUtil.getEcCurrencyId("2"));
        assertEquals(Long.valueOf(486095512240421888L), MalOrderUtil.getEcSupplierId("2"));
        assertEquals(Long.valueOf(0L), MalOrderUtil.getEcSupplierId("6"));
        assertEquals(Long.valueOf(0L), MalOrderUtil.getDefualtStandard("2"));
        // The defaultcurrency parameter replaces the currency fallback while no record exists.
        param("defaultcurrency", 5L);
        assertEquals(Long.valueOf(5L), MalOrderUtil.getEcCurrencyId("2"));
        long unit = save("bd_measureunits", "number", "PCS").getLong("id");
        long curr = save("bd_currency", "name", "CNY").getLong("id");
        long sup = save("bd_supplier", "name", "JD").getLong("id");
        long std = save("pmm_standard", "name", "S").getLong("id");
        // a closed record of the platform does not count
        save("pmm_ecadmit", "platform", "2", "openstatus", "1", "enable", "1", "mesureunits", 999L);
        // Only this record, openstatus 2 and enabled, supplies the values below. Its currency also
        // wins over the defaultcurrency 5 set above, and the closed record's unit 999 never
        // appears.
        save("pmm_ecadmit", "platform", "2", "openstatus", "2", "enable", "1", "mesureunits", unit, "currency", curr,
                "malsupplier", sup, "standard", std);
        assertEquals(Long.valueOf(unit), MalOrderUtil.getEcUnitId("2"));
        assertEquals(Long.valueOf(curr), MalOrderUtil.getEcCurrencyId("2"));
        assertEquals(Long.valueOf(sup), MalOrderUtil.getEcSupplierId("2"));
        assertEquals(Long.valueOf(std), MalOrderUtil.getDefualtStandard("2"));
        // getEcSupplier returns the admission record itself, read through malsupplier.name.
        // Platform 3 has no record, so it gives null.
        assertEquals("JD", MalOrderUtil.getEcSupplier("2").getString("malsupplier.name"));
        assertNull(MalOrderUtil.getEcSupplier("3"));
    }

    @Test
    public void saveProductWithThreeImages() {
        // Three images fill thumbnail, picture1 and picture2 in list order. The product is then
        // expected by number through the cache with mallstatus C.
        MalOrderUtil.saveProduct("P01", "pen", Arrays.asList("a.png", "b.png", "c.png"));
        DynamicObject prod = BusinessDataServiceHelper.loadSingleFromCache("pmm_prodmanage",
                new QFilter[] { new QFilter("number", "=", "P01") });
        assertEquals("a.png", prod.getString("thumbnail"));
        assertEquals("b.png", prod.getString("picture1"));
        assertEquals("c.png", prod.getString("picture2"));
        assertEquals("C", prod.getString("mallstatus"));
    }

    /** An ERP purchase order with one row: its bill id and entry id. */
    private static String[] erpOrder() {
        DynamicObject po = new DynamicObject(EntityMetadataCache.getDataEntityType("pm_purorderbill"));
        set(po.getDynamicObjectCollection("billentry").addNew(), "qty", BigDecimal.TEN);
        SaveServiceHelper.save(new DynamicObject[] { po });
        // The entry id is read only after the save, because ids are assigned by the save.
        return new String[] { po.getString("id"), po.getDynamicObjectCollection("billentry").get(0).getString("id") };
    }

    /** An audited, confirmed JD purchase order with one row of the JD order and the ERP order. */
    private static DynamicObject purOrder(String billno, Date auditDate, String checkType, String[] erp, String... jdOrders) {
        // Each call saves its own org, unit and purchase type, so orders built in one test never
        // share them.
        long org = save("bos_org", "number", "ORG1").getLong("id");
        long unit = save("bd_measureunits", "number", "PCS").getLong("id");
        // The fields set next make the order audited (C) and confirmed (B) with srctype 2.
        // auditdate is also used as billdate, and the receive test sets it 120 days back to keep
        // O4 out of the job's window.
        DynamicObject order = new DynamicObject(EntityMetadataCache.getDataEntityType("pur_order"));
        set(order, "billno", billno, "srctype", "2", "billstatus", "C", "cfmstatus", "B", "logstatus", "A", "auditdate",
                auditDate, "billdate", auditDate, "creator", RequestContext.get().getCurrUserId(), "org", org);
        // The first receive test expects checktype "" to yield a receive bill and "2" an in-bill
        // from the ERP order row.
        long type = save("bd_purchasetype", "checktype", checkType).getLong("id");
        // Adds one material row per order number, each saved as its own mal_jdorder and each
        // pointing at the same ERP bill and entry.
        for (String jdOrder : jdOrders) {
            set(order.getDynamicObjectCollection("materialentry").addNew(), "qty", BigDecimal.TEN, "jdorder",
                    save("mal_jdorder", "number", jdOrder).getLong("id"), "pobillid", erp[0], "poentryid", erp[1],
                    "entryrcvorg", org, "unit", unit, "basicunit", unit, "purtype", type);
        }
        SaveServiceHelper.save(new DynamicObject[] { order });
        return order;
    }

    private static List<DynamicObject> rows(String entity) {
        // Returns one row per stored bill entry, with the bill's status and the entry's source
        // entry id.
        return QueryServiceHelper.query(entity, "id,billstatus,billentry.srcbillentryid", new QFilter[0]);
    }

    @Test
    public void autoReceiveInPlatformPushesDeliveredJdOrders() {
        // Only the CQSCM config is enabled here, so the job is expected to push bills inside the
        // platform rather than send receipts to the ERP server.
        save("scm_apiconfig", "type", "CQSCM", "enable", true);
        // The second argument is the order state held by the order server. The test expects "1" to
        // count as delivered and "0" not.
        jd.putOrder("JD1", "1");
        jd.putOrder("JD2", "1");
        jd.putOrder("JD3", "0");
        jd.putOrder("JD4", "1");
        String[] po1 = erpOrder();
        String[] po2 = erpOrder();
        purOrder("O1", new Date(), "", po1, "JD1");
        purOrder("O2", new Date(), "2", po2, "JD2");
        purOrder("O3", new Date(), "1", erpOrder(), "JD3");
        // audited more than 3 months ago
        purOrder("O4", new Date(System.currentTimeMillis() - 120L * 86400000L), "", erpOrder(), "JD4");
        // Expected outcome: O1 gives one audited receive bill from po1's row and O2 one audited
        // in-bill from po2's. O3 (state "0") and O4 (too old) give nothing.
        MalOrderUtil.autoRrecive();
        List<DynamicObject> received = rows("im_purreceivebill");
        List<DynamicObject> stocked = rows("im_purinbill");
        assertEquals(1, received.size());
        assertEquals("C", received.get(0).getString("billstatus"));
        assertEquals(po1[1], received.get(0).getString("billentry.srcbillentryid"));
        assertEquals(1, stocked.size());
        assertEquals("C", stocked.get(0).getString("billstatus"));
        assertEquals(po2[1], stocked.get(0).getString("billentry.srcbillentryid"));
    }

    @Test
    public void autoReceiveThroughErpRecordsReceiptsAndLogsRefusals() {
        // With EAS enabled as well, receipts are expected to go to the ERP server, and the last
        // assertion checks that no receive bill is pushed in the platform.
        save("scm_apiconfig", "type", "EAS", "enable", true);
        save("scm_apiconfig", "type", "CQSCM", "enable", true);
        // The status B stored under REC is expected back as the billstatus of the sent receipt.
        SystemParamServiceHelper.setAppParameter(REC, null, "recbillstatus", "B");
        jd.putOrder("JD5", "1");
        jd.putOrder("JD6", "1");
        // JD does not know JDX: that row is left out and the next row still sent
        DynamicObject taken = purOrder("O5", new Date(), "", new String[] { "EP5", "EPE5" }, "JDX", "JD5");
        // the ERP does not know an order without its ERP bill id, and answers an error
        purOrder("O6", new Date(), "", new String[] { "", "EPE6" }, "JD6");
        // Receipts from earlier tests stay on the shared server, so only those recorded after this
        // count are checked.
        int before = erp.getReceipts().size();
        MalOrderUtil.autoRrecive();
        List<JSONObject> receipts = erp.getReceipts().subList(before, erp.getReceipts().size());
        // Exactly one receipt is recorded, for O5. O6's request, with an empty ERP bill id, is
        // answered with an error and is not recorded.
        assertEquals(1, receipts.size());
        JSONObject receipt = receipts.get(0);
        assertEquals(taken.getString("id"), receipt.getString("srcBillId"));
        assertEquals("U01", receipt.getString("usernumber"));
        assertEquals("B", receipt.getString("billstatus"));
        // Only the JD5 row of O5 is sent, carrying the ERP entry id EPE5, unit number PCS and
        // quantity 10.
        assertEquals(1, receipt.getJSONArray("entries").size());
        JSONObject detail = receipt.getJSONArray("entries").getJSONObject(0);
        assertEquals("EPE5", detail.getString("entryId"));
        assertEquals("PCS", detail.getString("unit"));
        assertEquals(0, BigDecimal.TEN.compareTo(detail.getBigDecimal("qty")));
        assertTrue(rows("im_purreceivebill").isEmpty());
    }

    @Test
    public void autoPushAndAuditReturnsAuditedTargetsOrRollsBack() {
        String[] po = erpOrder();
        // Pushes the ERP order's single entry to a receive bill with the trailing arguments true
        // and null. The one audited receive bill is returned.
        List<DynamicObject> targets = MalOrderUtil.doAutoPushAndAudit("pm_purorderbill", "im_purreceivebill",
                "billentry", Arrays.asList(po[1]), "id,billentry.id", true, null);
        assertEquals(1, targets.size());
        assertEquals("C", rows("im_purreceivebill").get(0).getString("billstatus"));
        // the test's rule carries the audited order's status, so the saved receipt cannot be submitted
        DynamicObject order = purOrder("O9", new Date(), "", po, "JD9");
        String entryId = order.getDynamicObjectCollection("materialentry").get(0).getString("id");
        try {
            MalOrderUtil.doAutoPushAndAudit("pur_order", "im_purreceivebill", "materialentry", Arrays.asList(entryId),
                    "id,materialentry.id", true);
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("不能执行submit"));
        }
        // Still one receive bill, the one from the first push, so the bill saved during the
        // refused push was removed again.
        assertEquals(1, rows("im_purreceivebill").size());
        try {
            // There is no conversion rule from pur_order to im_purinbill, and the business
            // exception names that missing rule.
            MalOrderUtil.doAutoPushAndAudit("pur_order", "im_purinbill", "materialentry", Arrays.asList(entryId),
                    "id,materialentry.id", true);
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("没有从pur_order到im_purinbill的转换规则"));
        }
    }

    @Test
    public void jdConfirmReceiptNamesBillsWithoutJdNumber() {
        // On the server JD7 is delivered and JD8 is not.
        jd.putOrder("JD7", "1");
        jd.putOrder("JD8", "0");
        DynamicObject m1 = malOrder("M1", "JD7", "JD8");
        DynamicObject m2 = malOrder("M2", "JD7", null);
        DynamicObject m3 = malOrder("M3", (String)null);
        // M1 holds JD7 and JD8, and M2 holds JD7 plus a row without an order number. The refusal
        // for M2 is expected at the start even though M2 is passed second. After it come the
        // success for JD7 and the not-delivered failure for JD8, and only JD7 reaches the server's
        // confirmed list.
        String msg = MalOrderUtil.jdconfirmrecevie(new Object[] { m1.getPkValue(), m2.getPkValue() });
        assertTrue(msg, msg.startsWith("单据[M2]不是正式订单") && msg.contains("确认收货成功：JD7") && msg.contains("JD8确认收货失败：订单未妥投"));
        assertTrue(jd.getConfirmed().contains("JD7") && !jd.getConfirmed().contains("JD8"));
        // The count is taken so the next check can show that a bill refused for a missing order
        // number makes no request to the server.
        int calls = jd.getRequestCount();
        assertEquals("单据[M3]不是正式订单，不能确认收货", MalOrderUtil.jdconfirmrecevie(new Object[] { m3.getPkValue() }));
        assertEquals(calls, jd.getRequestCount());
    }

    /**
     * Adds one entry per argument, and a null argument saves a row with no jdorder.
     * jdconfirmrecevie refuses such a bill as not a formal order.
     */
    private static DynamicObject malOrder(String billno, String... jdOrders) {
        DynamicObject order = new DynamicObject(EntityMetadataCache.getDataEntityType("mal_order"));
        order.set("billno", billno);
        for (String jdOrder : jdOrders) {
            set(order.getDynamicObjectCollection("entryentity").addNew(), "jdorder",
                    jdOrder == null ? null : save("mal_jdorder", "number", jdOrder).getLong("id"));
        }
        SaveServiceHelper.save(new DynamicObject[] { order });
        return order;
    }

    @Test
    public void attachmentUploadingFollowsPageCache() {
        // The page cache key is "UploadingAtt" plus the page id. A JSON array holding one item is
        // expected to count as an upload in progress, and a missing key as none.
        FormView view = new FormView();
        assertFalse(MalOrderUtil.hasAttachmentUploading(view));
        view.getService(IPageCache.class).put("UploadingAtt" + view.getPageId(), "[{\"uid\":\"1\"}]");
        assertTrue(MalOrderUtil.hasAttachmentUploading(view));
    }
}
