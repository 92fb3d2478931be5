/*
 * Tests ScmcUtil, which converts and writes back between ERP purchase bills and collaborative
 * bills, on the in-memory DataStore. clean resets the store, marks the receipt version as
 * installed and unsets the sale-out split strategy. Tests that change either setting rely on this
 * reset. saleOutRows builds the common fixture: ERP order PO-1 with entries of 10 and 20, a
 * collaborative order linking both, and sale-out SO-1 with lines of 3 and 4 on entry 1 and 5 on
 * entry 2. It returns those lines as aliased query rows for toImPurInBill. rows renders stored
 * target entries as sorted text, so a whole push result can be compared in one assertion. The
 * remaining tests cover pushStockBill, rule, version and strategy lookups, ERP order generation,
 * convert result handling, payable pushes, quantity write-back, status sync and accounting
 * defaults.
 */
package kd.scm.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scmc.im.PoToReceiveBotpService;

public class ScmcUtilTest {

    /**
     * Id of the conversion rule from ERP order to receive bill. It is passed as a rule id to
     * toImPurInBill and loaded as a rule for pushStockBill.
     */
    private static final String TO_RECEIVE = "pm_purorderbill_im_purreceivebill";

    @Before
    public void clean() {
        DataStore.reset();
        // The flag is set through a static method, and one test switches it off. Resetting it here
        // keeps that change from reaching later tests.
        PoToReceiveBotpService.setVerUpdate(true);
        // A null value unsets the strategy. The rules test expects checkSplitStrategy to report
        // splitrow in that state.
        SystemParamServiceHelper.setBillParameter("pur_saloutstock", "splitstrategy", null);
    }

    private static DynamicObject bill(String entity, Object... kv) {
        return set(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), kv);
    }

    private static DynamicObject row(DynamicObject bill, String entry, Object... kv) {
        return set(bill.getDynamicObjectCollection(entry).addNew(), kv);
    }

    /**
     * Sets alternating name/value pairs and returns the same object, so bill and row can build and
     * fill in one call.
     */
    private static DynamicObject set(DynamicObject obj, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return obj;
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static DynamicObjectCollection entries(String entity, Object pk, String entry) {
        return BusinessDataServiceHelper.loadSingle(pk, entity).getDynamicObjectCollection(entry);
    }

    private static Object pk(DynamicObject obj) {
        return obj.getPkValue();
    }

    /**
     * A LinkedHashMap keeps the pairs in the order given. No arguments give an empty map, used
     * where a test maps no fields.
     */
    private static Map<String, String> map(String... kv) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    /** An ERP order (entries 10, 20), the collaborative order linking them, a sale-out bill of 3, 4 on entry 1 and 5 on entry 2. */
    private DynamicObject po;
    private DynamicObject saleOut;

    private List<DynamicObject> saleOutRows() {
        po = bill("pm_purorderbill", "billno", "PO-1");
        DynamicObject e1 = row(po, "billentry", "qty", 10);
        DynamicObject e2 = row(po, "billentry", "qty", 20);
        save(po);
        DynamicObject order = bill("pur_order", "billno", "O-1");
        row(order, "materialentry", "poentryid", pk(e1), "pobillid", pk(po));
        row(order, "materialentry", "poentryid", pk(e2), "pobillid", pk(po));
        save(order);
        saleOut = bill("pur_saloutstock", "billno", "SO-1");
        row(saleOut, "materialentry", "poentryid", pk(e1), "pobillid", pk(po), "qty", 3, "suplot", "L1");
        row(saleOut, "materialentry", "poentryid", pk(e1), "pobillid", pk(po), "qty", 4, "suplot", "L2");
        row(saleOut, "materialentry", "poentryid", pk(e2), "pobillid", pk(po), "qty", 5, "suplot", "L3");
        save(saleOut);
        // Aliases end in 1 and match the keys the tests use: billno1 and suplot1 in field maps,
        // and receiveqty1, which one test sets to 0.
        return QueryServiceHelper.query("pur_saloutstock", "billno billno1, id billid1, materialentry.id entryid1, "
                + "materialentry.poentryid poentryid1, materialentry.pobillid pobillid1, materialentry.qty receiveqty1, "
                + "materialentry.suplot suplot1, materialentry.proddate proddate1, materialentry.duedate duedate1", null);
    }

    @SuppressWarnings("unchecked")
    private static List<DynamicObject> targets(Map<String, Object> result) {
        // Unchecked cast: the push methods are expected to put the pushed bills as a list under
        // targetData.
        return (List<DynamicObject>) result.get("targetData");
    }

    /** Stored target rows as "qty/lot/sale-out entry set", sorted. */
    private static String rows(List<DynamicObject> bills) {
        List<String> text = new java.util.ArrayList<>();
        for (DynamicObject target : bills) {
            // Reloads each bill by entity name and id, so the text shows what was stored rather
            // than the returned objects.
            for (DynamicObject r : entries(target.getDataEntityType().getName(), pk(target), "billentry")) {
                // Writes the quantity without trailing zeros, then the lot, then S when the row
                // keeps a sale-out entry id and - when that id is empty. For example, a stored
                // 3.00 with lot L1 from a sale-out line reads 3/L1/S.
                text.add(r.getBigDecimal("qty").stripTrailingZeros().toPlainString() + "/" + r.getString("lot")
                        + "/" + (r.getString("srcsysbillentryid").isEmpty() ? "-" : "S"));
            }
        }
        Collections.sort(text);
        return String.join(" ", text);
    }

    @Test
    public void toImPurInBillSplitsRowsWhenVersionInstalledAndStrategyUnset() {
        List<DynamicObject> rows = saleOutRows();
        // The rule is given with both entity numbers. The first map sends billno1 to the bill's
        // remark and suplot1 to the entry lot, and the batch map is empty.
        Map<String, Object> result = ScmcUtil.toImPurInBill("pm_purorderbill", "im_purreceivebill", TO_RECEIVE, rows,
                map("billno1", "remark", "suplot1", "billentry.lot"), map());
        // Expected result: succed true, message ok, and one item in data.
        assertEquals("true/ok/1", result.get("succed") + "/" + result.get("message") + "/" + ((List<?>) result.get("data")).size());
        // one bill, the first order entry split into its two sale-out lines
        assertEquals("3//S 4//S 5//S", rows(targets(result)));
        // the transferred values are set on the returned bills only
        DynamicObject line = targets(result).get(0).getDynamicObjectCollection("billentry").get(0);
        // The stored rows above show empty lots, while the returned first line has a lot starting
        // with L and the sale-out id as srcsysbillid.
        assertEquals("SO-1/L/" + pk(saleOut), targets(result).get(0).getString("remark") + "/"
                + line.getString("lot").charAt(0) + "/" + line.getString("srcsysbillid"));
    }

    @Test
    public void toImPurInBillPushesRoundByRoundWithoutRowSplit() {
        // With the receipt version off, the push is expected to go in rounds instead of splitting
        // order rows.
        PoToReceiveBotpService.setVerUpdate(false);
        List<DynamicObject> rows = saleOutRows();
        // Only the rule id is given, with null entity numbers. suplot1 goes through the second map
        // to lot, which is why the stored rows keep their lots here.
        Map<String, Object> result = ScmcUtil.toImPurInBill(null, null, TO_RECEIVE, rows,
                map("billno1", "remark"), map("suplot1", "lot"));
        // Two rounds give two entries in data.
        assertEquals("true/2", result.get("succed") + "/" + ((List<?>) result.get("data")).size());
        // round one takes one line per order entry, round two the line left over; batch fields go in both
        assertEquals("3/L1/S 4/L2/S 5/L3/S", rows(targets(result)));
        // The splitbill strategy with the version back on is also expected to give two bills for
        // the same rows.
        SystemParamServiceHelper.setBillParameter("pur_saloutstock", "splitstrategy", "splitbill");
        PoToReceiveBotpService.setVerUpdate(true);
        assertEquals(2, ((List<?>) ScmcUtil.toImPurInBill(null, null, TO_RECEIVE, rows).get("data")).size());
        // a later round refused (its line has no quantity): the earlier round's bill stays in the result with the refusal
        po.getDynamicObjectCollection("billentry").get(0).set("qty", null);
        save(po);
        // rows.get(1) is the second line on entry 1, which only a later round takes. Clearing the
        // order entry quantity and setting this line to 0 makes that round refused.
        rows.get(1).set("receiveqty1", 0);
        result = ScmcUtil.toImPurInBill(null, null, TO_RECEIVE, rows);
        // succed turns false while data keeps the one bill from the earlier round, and the message
        // carries the quantity refusal.
        assertEquals("false/1", result.get("succed") + "/" + ((List<?>) result.get("data")).size());
        assertTrue(result.get("message").toString().contains("请填写“数量”"));
    }

    @Test
    public void toImPurInBillWithUnknownRuleFails() {
        List<DynamicObject> rows = saleOutRows();
        // An unknown rule id surfaces as a NullPointerException whose message names
        // getSourceEntityNumber, not as a business error.
        NullPointerException e = assertThrows(NullPointerException.class,
                () -> ScmcUtil.toImPurInBill(null, null, "no_such_rule", rows));
        assertTrue(e.getMessage(), e.getMessage().contains("getSourceEntityNumber"));
    }

    @Test
    public void pushStockBillBothFormsAndPushFailure() {
        saleOutRows();
        DynamicObjectCollection poRows = po.getDynamicObjectCollection("billentry");
        // The second ERP entry, quantity 20, is the only one pushed in each case.
        Long e2 = (Long) pk(poRows.get(1));
        Map<Long, Collection<Long>> data = Collections.singletonMap((Long) pk(po), Collections.singletonList(e2));
        // Flat form: values are keyed by field name plus "_" plus entry id. qty 7 and lot B7 are
        // expected on the one stored in-bill row, which has no sale-out link.
        Map<String, Object> flat = ScmcUtil.pushStockBill(ConvertMetaServiceHelper.loadRule("pm_purorderbill_im_purinbill"),
                data, map("qty_" + e2, "7", "lot_" + e2, "B7"));
        assertEquals(Boolean.TRUE, flat.get("succed"));
        assertEquals("7/B7/-", rows(targets(flat)));
        LinkedHashMap<String, List<Map<String, String>>> receipt = new LinkedHashMap<>();
        // Split form: a list of value maps per entry id gives one target row per map, here
        // quantities 1 and 2.
        receipt.put(String.valueOf(e2), Arrays.asList(map("qty_" + e2, "1"), map("qty_" + e2, "2")));
        Map<String, Object> split = ScmcUtil.pushStockBill(ConvertMetaServiceHelper.loadRule(TO_RECEIVE), data, receipt);
        assertEquals("1//- 2//-", rows(targets(split)));
        // Entry -1 does not exist. succed is false, and the message holds the push failure prefix
        // followed by the missing source row text.
        Map<String, Object> failed = ScmcUtil.pushStockBill(ConvertMetaServiceHelper.loadRule(TO_RECEIVE),
                Collections.singletonMap((Long) pk(po), Collections.singletonList(-1L)), map());
        assertEquals(Boolean.FALSE, failed.get("succed"));
        assertTrue(failed.get("message").toString().matches("(?s)采购订单下推单据异常.*源单分录行不存在.*"));
    }

    @Test
    public void rulesVersionStrategyAndLongList() {
        // For this source and target pair, TO_RECEIVE is the first rule returned.
        assertEquals(TO_RECEIVE, ScmcUtil.getRuleList("pm_purorderbill", "im_purreceivebill").get(0).getId());
        assertEquals(Boolean.TRUE, ScmcUtil.checkReceiptVersion());
        // Without the registered dispatch service the version check reports false. The finally
        // block registers it again so later tests see the version installed.
        DispatchServiceHelper.unregister("scmc", "im", "PoToReceiveBotpService");
        try {
            assertEquals(Boolean.FALSE, ScmcUtil.checkReceiptVersion());
        } finally {
            DispatchServiceHelper.register("scmc", "im", "PoToReceiveBotpService", new PoToReceiveBotpService());
        }
        assertEquals("splitrow", ScmcUtil.checkSplitStrategy());
        SystemParamServiceHelper.setBillParameter("pur_saloutstock", "splitstrategy", "splitbill");
        assertEquals("splitbill", ScmcUtil.checkSplitStrategy());
        // Long, Integer and numeric String elements all become Longs in order. A plain string
        // rather than a collection gives an empty list.
        assertEquals(Arrays.asList(1L, 2L, 3L), ScmcUtil.getLongList(Arrays.asList(1L, 2, "3")));
        assertEquals(Arrays.asList(4L), ScmcUtil.getLongList(Collections.singleton("4")));
        assertTrue(ScmcUtil.getLongList("5").isEmpty());
    }

    @Test
    public void toPmPurOrderGivesAuditedOrdersAndWritesLinksBack() {
        // The bill type, business type and exchange-rate table are looked up by these numbers, and
        // the generated ERP order is expected to carry them.
        save(bill("bos_billtype", "number", "pm_PurOrderBill_STD_BT_S"));
        save(bill("bd_biztype", "number", "110"));
        save(bill("bd_exratetable", "number", "HLB01"));
        DynamicObject order = bill("pur_order", "billno", "O-2");
        row(order, "materialentry", "qty", 2);
        row(order, "materialentry", "qty", 3);
        save(order);
        // While an enabled EAS config exists, nothing is generated. The call returns null in both
        // cases, so only the store shows the difference.
        DynamicObject eas = save(bill("scm_apiconfig", "type", "EAS", "enable", true));
        assertNull(ScmcUtil.toPmPurOrder(Collections.singletonList(order)));
        assertTrue(DataStore.storedAll("pm_purorderbill").isEmpty());
        // With the config removed, the second call stores one ERP order in status C.
        DataStore.remove("scm_apiconfig", pk(eas));

        assertNull(ScmcUtil.toPmPurOrder(Collections.singletonList(order)));
        assertEquals(1, DataStore.storedAll("pm_purorderbill").size());
        DynamicObject pmOrder = DataStore.storedAll("pm_purorderbill").get(0);
        assertEquals("C pm_PurOrderBill_STD_BT_S 110 HLB01", String.join(" ", pmOrder.getString("billstatus"),
                pmOrder.getString("billtype.number"), pmOrder.getString("biztype.number"), pmOrder.getString("exratetable.number")));
        DynamicObjectCollection orderRows = entries("pur_order", pk(order), "materialentry");
        DynamicObjectCollection pmRows = pmOrder.getDynamicObjectCollection("billentry");
        // Each collaborative row gets back the ERP bill id and its matching entry id: row 2 maps
        // to entry 2.
        assertEquals(String.valueOf(pk(pmOrder)), orderRows.get(1).getString("pobillid"));
        assertEquals(String.valueOf(pk(pmRows.get(1))), orderRows.get(1).getString("poentryid"));

        // Down links from order row 1 reach ERP entry 1, and up links from ERP entry 2 come back
        // to order row 2.
        List<BFRow> down = ScmcUtil.getTargetBotpRelations("pur_order", "materialentry",
                Collections.singletonList((Long) pk(orderRows.get(0))));
        assertEquals(pk(pmRows.get(0)), down.get(0).getId().getEntryId());
        List<BFRow> up = ScmcUtil.getSourceBotpRelations("pm_purorderbill", "billentry",
                Collections.singletonList((Long) pk(pmRows.get(1))));
        assertEquals(pk(orderRows.get(1)), up.get(0).getSId().getEntryId());

        // For this fixed providersupplier id, dealPmPurOrderInfo is expected to set cfmstatus B
        // and logstatus C on the object it is given, without saving.
        DynamicObject forced = bill("pm_purorderbill", "providersupplier", 486095512240421888L);
        ScmcUtil.dealPmPurOrderInfo(Collections.singletonList(forced));
        assertEquals("B C", forced.getString("cfmstatus") + " " + forced.getString("logstatus"));
    }

    @Test
    public void dealConvertResultReportsEachStep() {
        // An empty list returns the no-data message and saves nothing.
        assertEquals("没有下推数据集合", ScmcUtil.dealConvertResult(Collections.emptyList(), "pm_purorderbill"));
        // A row with quantity 0 makes the save fail. The message starts with the save error prefix
        // and nothing is stored.
        DynamicObject blank = bill("pm_purorderbill", "billno", "B");
        row(blank, "billentry", "qty", 0);
        assertTrue(ScmcUtil.dealConvertResult(Collections.singletonList(blank), "pm_purorderbill").startsWith("保存异常：")
                && DataStore.storedAll("pm_purorderbill").isEmpty());
        // A bill already in status C is saved, but submit then refuses it on that status.
        DynamicObject audited = bill("pm_purorderbill", "billno", "C", "billstatus", "C");
        row(audited, "billentry", "qty", 1);
        String message = ScmcUtil.dealConvertResult(Collections.singletonList(audited), "pm_purorderbill");
        // saved, refused by submit, then deleted so no half-done bill stays
        assertTrue(message, message.startsWith("采购订单提交异常：") && message.contains("单据状态为C"));
        assertTrue(DataStore.storedAll("pm_purorderbill").isEmpty());
        // submitted, then refused by audit: reported, and the submitted bill stays
        DynamicObject unchecked = bill("test_auditbill", "billno", "U");
        message = ScmcUtil.dealConvertResult(Collections.singletonList(unchecked), "test_auditbill");
        assertTrue(message, message.startsWith("test_auditbill审核异常：") && message.contains("审核意见"));
        assertEquals("B", DataStore.stored("test_auditbill", pk(unchecked)).getString("billstatus"));
        DynamicObject ok = bill("im_purinbill", "billno", "OK");
        // With false as the third argument the bill is saved only. It stays in status A and the
        // success message is returned.
        assertEquals("采购入库单生成成功！", ScmcUtil.dealConvertResult(Collections.singletonList(ok), "im_purinbill", false));
        assertEquals("A", DataStore.stored("im_purinbill", pk(ok)).getString("billstatus"));
    }

    @Test
    public void toApFinapbillPushesPayablesAndFlagsInvoices() {
        // Line type 020 is the acceptance type and 010 the plain one, which selects between the
        // receive bill and the acceptance bill below.
        DynamicObject plain = save(bill("bd_linetype", "number", "010", "acceptance", false));
        DynamicObject accept = save(bill("bd_linetype", "number", "020", "acceptance", true));
        // Four ERP bills, two in-bills, a receive bill and an acceptance bill, paired by index
        // with the collaborative types in collab.
        DynamicObject[] erp = {bill("im_purinbill", "billno", "IN-1"), bill("im_purinbill", "billno", "IN-2"),
                bill("im_purreceivebill", "billno", "RV-1"), bill("pm_puracceptbill", "billno", "AC-1")};
        String[] collab = {"pur_instock", "pur_return", "pur_receipt", "pur_receipt"};
        DynamicObject invoice = bill("pur_invoice", "billno", "INV-1");
        DynamicObject receipt = bill("pur_receipt", "billno", "R-1");
        for (int i = 0; i < erp.length; i++) {
            DynamicObject erpEntry = row(erp[i], "billentry", "qty", 1);
            save(erp[i]);
            // Indexes 2 and 3 share the single receipt R-1, so it ends with two rows: a plain line
            // for RV-1 and an acceptance line for AC-1.
            DynamicObject c = i >= 2 ? receipt : bill(collab[i], "billno", collab[i]);
            DynamicObject r = row(c, "materialentry", "srcentryid", pk(erpEntry), "srcbillid", pk(erp[i]));
            if (i >= 2) {
                r.set("linetype", i == 2 ? plain : accept);
            }
            save(c);
            // Each invoice line points at its collaborative row and bill. Only index 3 uses the
            // acceptance line type.
            row(invoice, "entryentity1", "srcentryid1", pk(r), "srcbilltype1", collab[i], "srcbillid1", pk(c),
                    "linetype1", i == 3 ? accept : plain);
        }
        save(invoice);
        String numbers = ScmcUtil.toApFinapbill(Collections.singletonList(invoice));
        // Bill numbers are grouped by push: the two in-bills in either order, then the receive
        // bill, then the acceptance bill, with two spaces between groups. Four payables are
        // stored, one per ERP bill.
        assertTrue(numbers, numbers.matches("\\[IN-[12], IN-[12]]  \\[RV-1]  \\[AC-1]"));
        assertEquals(4, DataStore.storedAll("ap_finapbill").size());
        StringBuilder flags = new StringBuilder();
        for (DynamicObject e : entries("pur_invoice", pk(invoice), "entryentity1")) {
            flags.append(e.getString("isentrypay")).append(e.getString("entrypaytype")).append(e.getString("entrypaybillno")).append(' ');
        }
        // both receipt lines share one receipt, so the acceptance push flags them last
        assertEquals("11IN-1 11IN-2 11AC-1 11AC-1", flags.toString().trim());

        // Source row 999 does not exist, so a business error about the missing in-stock or receipt
        // source is thrown.
        DynamicObject stray = bill("pur_invoice", "billno", "INV-2");
        row(stray, "entryentity1", "srcentryid1", "999", "srcbilltype1", "pur_instock", "srcbillid1", "1");
        KDBizException e = assertThrows(KDBizException.class, () -> ScmcUtil.toApFinapbill(Collections.singletonList(stray)));
        assertTrue(e.getMessage().contains("未找到入库或收货源单"));

        // one payable refused on save (no number): the saved one's invoice line is flagged before the refusal is thrown
        DynamicObject partial = bill("pur_invoice", "billno", "INV-3");
        // The second in-bill is built without a billno. Each in-bill gets its own pur_instock and
        // one invoice line.
        for (DynamicObject in : new DynamicObject[]{bill("im_purinbill", "billno", "IN-3"), bill("im_purinbill")}) {
            DynamicObject inEntry = row(in, "billentry", "qty", 1);
            save(in);
            DynamicObject stock = bill("pur_instock");
            DynamicObject c = row(stock, "materialentry", "srcentryid", pk(inEntry), "srcbillid", pk(in));
            save(stock);
            row(partial, "entryentity1", "srcentryid1", pk(c), "srcbilltype1", "pur_instock", "srcbillid1", pk(stock));
        }
        save(partial);
        e = assertThrows(KDBizException.class, () -> ScmcUtil.toApFinapbill(Collections.singletonList(partial)));
        assertTrue(e.getMessage(), e.getMessage().contains("请填写“单据编号”"));
        DynamicObjectCollection lines = entries("pur_invoice", pk(partial), "entryentity1");
        // The first invoice line carries IN-3 and the second stays empty.
        assertEquals("IN-3 ", lines.get(0).getString("entrypaybillno") + " " + lines.get(1).getString("entrypaybillno"));
    }

    /** ERP order, collaborative order, sale-out, receive bill from the order, in-bill from the receive bill, their collaborative bills. */
    @Test
    public void writeBackDataAddsAndTakesOffQuantities() {
        DynamicObject erpOrder = bill("pm_purorderbill", "billno", "PO-9");
        DynamicObject peRow = row(erpOrder, "billentry", "qty", 10);
        save(erpOrder);
        Object pe = pk(peRow);
        DynamicObject order = bill("pur_order", "billno", "O-9");
        row(order, "materialentry", "poentryid", pe, "pobillid", pk(erpOrder), "qty", 10);
        save(order);
        DynamicObject so = bill("pur_saloutstock", "billno", "SO-9");
        DynamicObject se = row(so, "materialentry", "qty", 10);
        save(so);
        DynamicObject rv = bill("im_purreceivebill", "billno", "RV-9");
        // The receive bill records the ERP order entry as its source and the sale-out entry as its
        // srcsys source. The in-bill below points at the receive bill entry. The write-back is
        // expected to reach the order and the sale-out through these links.
        DynamicObject re = row(rv, "billentry", "qty", 6, "srcbillentity", "pm_purorderbill", "srcbillentryid", pe,
                "srcsysbillno", "SO-9", "srcsysbillid", pk(so), "srcsysbillentryid", pk(se));
        save(rv);
        DynamicObject in = bill("im_purinbill", "billno", "IN-9");
        DynamicObject ie = row(in, "billentry", "qty", 4, "srcbillentity", "im_purreceivebill", "srcbillentryid", pk(re));
        save(in);
        DynamicObject receipt = bill("pur_receipt", "billno", "R-9");
        row(receipt, "materialentry", "poentryid", pe, "pobillid", pk(erpOrder), "srcbillid", pk(rv), "srcentryid", pk(re), "qty", 6);
        DynamicObject instock = bill("pur_instock", "billno", "I-9");
        row(instock, "materialentry", "poentryid", pe, "pobillid", pk(erpOrder), "srcbillid", pk(in), "srcentryid", pk(ie), "qty", 4);
        save(receipt);
        save(instock);

        // The receipt's save adds 6 to sumreceiptqty and the in-stock audit adds 4 to
        // suminstockqty, on both the collaborative order and the sale-out.
        assertTrue(ScmcUtil.writeBackData(new DynamicObject[]{receipt}, "save"));
        assertTrue(ScmcUtil.writeBackData(new DynamicObject[]{instock}, "audit"));
        assertEquals("6/4 6/4", qty("pur_order", pk(order)) + " " + qty("pur_saloutstock", pk(so)));
        // delete and unaudit take the same amounts off again, back to 0/0.
        assertTrue(ScmcUtil.writeBackData(new DynamicObject[]{receipt}, "delete"));
        assertTrue(ScmcUtil.writeBackData(new DynamicObject[]{instock}, "unaudit"));
        assertEquals("0/0 0/0", qty("pur_order", pk(order)) + " " + qty("pur_saloutstock", pk(so)));

        // An empty pur_receipt_return delete returns true. pur_return is refused with a message
        // naming it as unsupported.
        assertTrue(ScmcUtil.writeBackData(new DynamicObject[]{bill("pur_receipt_return")}, "delete"));
        DynamicObject ret = bill("pur_return");
        KDBizException e = assertThrows(KDBizException.class, () -> ScmcUtil.writeBackData(new DynamicObject[]{ret}, "save"));
        assertEquals("不支持pur_return反写！", e.getMessage());

        // in-platform integration on: the ERP order takes the statuses of its supplier order
        DynamicObject scpOrder = bill("scp_order", "billno", "SCP-9", "cfmstatus", "B", "logstatus", "C");
        row(scpOrder, "materialentry", "pobillid", pk(erpOrder), "poentryid", pe);
        save(scpOrder);
        // getOrders finds one order for the receipt's material rows.
        assertEquals(1, ScmcUtil.getOrders(new DynamicObject[]{receipt}, "materialentry").length);
        // With CQSCM enabled, the save write-back is expected to copy SCP-9's statuses to the ERP
        // order as confirmstatus D and logisticsstatus C.
        save(bill("scm_apiconfig", "type", "CQSCM", "enable", true));
        ScmcUtil.writeBackData(new DynamicObject[]{receipt}, "save");
        DynamicObject[] erpOrders = ScmcUtil.getScmcOrders(Collections.singleton(String.valueOf(pk(erpOrder))));
        assertEquals("D/C", erpOrders[0].getString("confirmstatus") + "/" + erpOrders[0].getString("logisticsstatus"));
        // orders written back together keep each its own logistics status
        DynamicObject erpOrder2 = save(bill("pm_purorderbill", "billno", "PO-8"));
        DynamicObject scpOrder2 = bill("scp_order", "billno", "SCP-8", "logstatus", "B");
        row(scpOrder2, "materialentry", "pobillid", pk(erpOrder2));
        save(scpOrder2);
        DynamicObject both = bill("pur_receipt");
        row(both, "materialentry", "pobillid", pk(erpOrder));
        row(both, "materialentry", "pobillid", pk(erpOrder2));
        // PO-9 gets C from SCP-9 and PO-8 gets B from SCP-8, so orders in one call do not take
        // each other's status.
        ScmcUtil.updateScmcStatus(new DynamicObject[]{both}, "materialentry");
        assertEquals("C B", DataStore.stored("pm_purorderbill", pk(erpOrder)).getString("logisticsstatus") + " "
                + DataStore.stored("pm_purorderbill", pk(erpOrder2)).getString("logisticsstatus"));
        // With scconsistencyservice set to Y, the write-back is expected to leave confirmstatus at
        // the A stored just before.
        save(bill("pur_updateparamconfig", "paramkey", "scconsistencyservice", "paramvalue", "Y"));
        SaveServiceHelper.save(new DynamicObject[]{set(erpOrders[0], "confirmstatus", "A")});
        ScmcUtil.writeBackData(new DynamicObject[]{receipt}, "save");
        assertEquals("A", DataStore.stored("pm_purorderbill", pk(erpOrder)).getString("confirmstatus"));
    }

    /**
     * Reads the first material row as sumreceiptqty/suminstockqty without trailing zeros, for
     * example "6/4".
     */
    private static String qty(String entity, Object pk) {
        DynamicObject r = entries(entity, pk, "materialentry").get(0);
        return r.getBigDecimal("sumreceiptqty").stripTrailingZeros().toPlainString() + "/"
                + r.getBigDecimal("suminstockqty").stripTrailingZeros().toPlainString();
    }

    @Test
    public void baseDataAndAccountingDefaults() {
        // The lookup returns the record with that number, and null when there is none.
        DynamicObject bizType = save(bill("bd_biztype", "number", "110"));
        assertEquals(pk(bizType), pk(ScmcUtil.getBdByNumber("bd_biztype", "110")));
        assertNull(ScmcUtil.getBdByNumber("bd_biztype", "999"));
        // Org 7 belongs to company 70, whose accounting info holds currency 1 and table 2. Both
        // getters resolve the org to its company and return that map.
        OrgUnitServiceHelper.setCompany(7L, 70L);
        Map<String, Long> info = new HashMap<>();
        info.put("currency", 1L);
        info.put("exratetable", 2L);
        BaseDataServiceHelper.setBaseAccountingInfo(70L, info);
        assertEquals(info, ScmcUtil.getCurrencyAndExRateTable(7L));
        assertEquals(info, ScmcUtil.getCurrencyDefaultValue(7L));
        // Org 0 and org 8, which has no company mapping, both give null, as does org 7 once its
        // company's info is cleared.
        assertNull(ScmcUtil.getCurrencyAndExRateTable(0L));
        assertNull(ScmcUtil.getCurrencyAndExRateTable(8L));
        BaseDataServiceHelper.setBaseAccountingInfo(70L, null);
        assertNull(ScmcUtil.getCurrencyAndExRateTable(7L));
    }
}
