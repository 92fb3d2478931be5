/*
 * Exercises BillPushAssistUtil against the in-memory DataStore. setUp clears the store and binds
 * request user 7. It links that user to partner P1 and supplier S1, then saves inquiry INQ-1 with
 * one material row (qty 10, note "asked", turn "1") and one visible supplier row whose entry count
 * is "2". quotedPrices keys its single price entry by the id of that saved material row, so it
 * only works after setUp's save has assigned ids. The tests push the inquiry into quotes and check
 * the computed amounts, check that a refused save or submit leaves no target bill behind, and
 * check the lower-level push, load, turns-count and field-list helpers.
 */
package kd.scm.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BillPushAssistUtilTest {
    /**
     * Request user id; setUp puts it both on the RequestContext and on the partner-user link, and
     * the first test expects it back as the quote's creator.
     */
    private static final long USER = 7L;
    private DynamicObject partner;
    private DynamicObject supplier;
    private DynamicObject inquiry;

    /**
     * Takes alternating field-name/value pairs, sets them on a new object of the entity and saves
     * it. An odd-length array fails on the last name's missing value, and a non-String name fails
     * the cast.
     */
    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    @Before
    public void setUp() {
        // Starts each test from an empty store, so ids, stored quotes and query counts never carry
        // over from another test.
        DataStore.reset();
        RequestContext context = new RequestContext();
        context.setUserId(USER);
        RequestContext.set(context);
        partner = save("bd_bizpartner", "name", "P1");
        // This link from the request user to P1 is what the first test relies on when it passes
        // supplier 0, expecting S1 and P1 on the quote.
        save("bd_bizpartneruser", "bizpartner", partner, "user", USER);
        supplier = save("bd_supplier", "name", "S1", "bizpartner", partner);
        inquiry = new DynamicObject(EntityMetadataCache.getDataEntityType("sou_inquiry"));
        inquiry.set("billno", "INQ-1");
        inquiry.set("turns", "1");
        DynamicObject row = inquiry.getDynamicObjectCollection("materialentry").addNew();
        row.set("qty", new BigDecimal("10"));
        row.set("note", "asked");
        row.set("newestturns", "1");
        DynamicObject supplierRow = inquiry.getDynamicObjectCollection("entryentity").addNew();
        supplierRow.set("supplier", supplier);
        supplierRow.set("canshow", true);
        // This entry count is the "2" the first test expects as the quote's turnscount and the
        // later turns-count check expects for S1.
        supplierRow.set("entrycount", "2");
        SaveServiceHelper.save(new DynamicObject[]{inquiry});
    }

    /**
     * Returns one price map keyed by the id of the inquiry's first material row. withQty false
     * stores a null qty, which the failed-save test uses to make the quote save refuse. Each call
     * saves a fresh currency with amount precision 2 and puts its id in quotecurr_id. Price 100
     * with taxrate 13 gives the 113 tax price that the first test checks.
     */
    private HashMap<Long, Map<String, Object>> quotedPrices(boolean withQty) {
        DynamicObject currency = save("bd_currency", "amtprecision", 2);
        Map<String, Object> price = new HashMap<>();
        price.put("price", new BigDecimal("100"));
        price.put("qty", withQty ? new BigDecimal("5") : null);
        price.put("taxrate", new BigDecimal("13"));
        price.put("note", "quoted");
        price.put("quotecurr_id", currency.getPkValue());
        price.put("exrate", new BigDecimal("7"));
        price.put("dctrate", new BigDecimal("10"));
        HashMap<Long, Map<String, Object>> prices = new HashMap<>();
        prices.put((Long) inquiry.getDynamicObjectCollection("materialentry").get(0).getPkValue(), price);
        return prices;
    }

    /**
     * Compares with compareTo so scale is ignored: "450.00" matches 450 or 450.0. The field name
     * is the failure message.
     */
    private static void assertAmount(String expected, DynamicObject obj, String field) {
        assertEquals(field, 0, new BigDecimal(expected).compareTo(obj.getBigDecimal(field)));
    }

    @Test
    public void pushBillSavesQuotesWithTheQuotedPrices() {
        // A supplier id of 0 means none is given, so the supplier is expected to come from the
        // user's partner link.
        Map<String, Long> supplierMap = Collections.singletonMap("supplier", 0L);
        Map<String, Object> result = BillPushAssistUtil.pushBill("INQ-1", "sou_inquiry", "sou_quote",
                quotedPrices(true), supplierMap);
        DynamicObject quote = BusinessDataServiceHelper.loadSingle(result.get("INQ-1"), "quo_quote");
        assertEquals(supplier.getPkValue(), quote.get("supplier_id"));
        assertEquals(partner.getPkValue(), quote.get("bizpartner_id"));
        assertEquals(USER, quote.getLong("creator_id"));
        assertEquals("2", quote.getString("turnscount"));
        // The generated number is expected to end in "quote-" followed by six digits.
        assertTrue(quote.getString("billno").matches(".*quote-\\d{6}"));
        DynamicObject row = quote.getDynamicObjectCollection("materialentry").get(0);
        assertEquals("quoted", row.getString("note"));
        // 5 * 113 less 10% discount = 508.50 with tax, 450.00 without; local amounts at rate 7
        assertAmount("5", row, "qty");
        assertAmount("113", row, "taxprice");
        assertAmount("508.50", row, "taxamount");
        assertAmount("56.50", row, "dctamount");
        assertAmount("450.00", row, "amount");
        // Tax is 508.50 - 450.00 = 58.50. The discount 56.50 is 10% of 5 * 113 = 565.00.
        assertAmount("58.50", row, "tax");
        // Local amounts use exchange rate 7: 508.50 * 7 = 3559.50 and 450.00 * 7 = 3150.00.
        // sumtaxamount stays in the quoted currency at 508.50.
        assertAmount("3559.50", row, "localtaxamount");
        assertAmount("508.50", quote, "sumtaxamount");
        assertAmount("3559.50", quote, "totalamount");
        assertAmount("3150.00", quote, "sumcost");

        // a supplier given by the caller wins over the user's own
        DynamicObject other = save("bd_supplier", "name", "S2", "bizpartner", save("bd_bizpartner", "name", "P2"));
        result = BillPushAssistUtil.pushBill("INQ-1", "sou_inquiry", "sou_quote", quotedPrices(true),
                Collections.singletonMap("supplier", (Long) other.getPkValue()));
        quote = BusinessDataServiceHelper.loadSingle(result.get("INQ-1"), "quo_quote");
        assertEquals(other.getPkValue(), quote.get("supplier_id"));
        // The partner follows the given supplier S2, so it is P2 rather than the user's P1.
        assertEquals(other.get("bizpartner_id"), quote.get("bizpartner_id"));

        // An unknown bill number gives an empty result map, not an exception.
        assertTrue(BillPushAssistUtil.pushBill("INQ-9", "sou_inquiry", "sou_quote", quotedPrices(true), supplierMap).isEmpty());
    }

    @Test
    public void failedSaveDeletesThePushedQuotes() {
        // With a null quoted qty the save is refused. The INQ-1 value is then expected to be the
        // error text naming the quantity field, and no sou_quote row may remain.
        Map<String, Object> result = BillPushAssistUtil.pushBill("INQ-1", "sou_inquiry", "sou_quote",
                quotedPrices(false), Collections.singletonMap("supplier", 0L));
        assertTrue(String.valueOf(result.get("INQ-1")), String.valueOf(result.get("INQ-1")).contains("数量"));
        assertTrue(QueryServiceHelper.query("sou_quote", "id", null).isEmpty());
    }

    @Test
    public void failedSubmitDeletesTheSavedTargets() {
        // the test target needs a note to submit, and the inquiry row has none
        inquiry.getDynamicObjectCollection("materialentry").get(0).set("note", "");
        SaveServiceHelper.save(new DynamicObject[]{inquiry});
        // An empty list is expected, and the query below checks that the target saved before the
        // refused submit was deleted.
        assertTrue(BillPushAssistUtil.pushToTargetAuditBill(Arrays.asList(inquiry), "sou_inquiry", "materialentry",
                "test_submitquote").isEmpty());
        assertTrue(QueryServiceHelper.query("test_submitquote", "id", null).isEmpty());
    }

    @Test
    public void pushesAuditsAndLoadsTargets() {
        List<DynamicObject> audited = BillPushAssistUtil.pushToTargetAuditBill(Arrays.asList(inquiry), "sou_inquiry",
                "materialentry", "sou_quote");
        assertEquals(1, audited.size());
        // Reloading from the store shows status C, so the returned bill went through submit and
        // audit.
        assertEquals("C", BusinessDataServiceHelper.loadSingle(audited.get(0).getPkValue(), "sou_quote").getString("billstatus"));

        QFilter[] byNumber = {new QFilter("billno", "=", "INQ-1")};
        // The entry id is aliased as entryid so the rows give this overload both a bill id and an
        // entry id column.
        DynamicObjectCollection rows = QueryServiceHelper.query("sou_inquiry", "id,materialentry.id entryid", byNumber);
        ConvertOperationResult pushed = BillPushAssistUtil.pushBillResult(rows, "sou_inquiry", "sou_quote");
        List<DynamicObject> targets = BillPushAssistUtil.loadTargetDataObjects(pushed, "sou_quote");
        assertEquals(1, targets.size());
        assertEquals("asked", targets.get(0).getDynamicObjectCollection("materialentry").get(0).getString("note"));
        // Still one stored quote, the audited one from the first push: pushBillResult plus
        // loadTargetDataObjects are expected to build targets without saving them.
        assertEquals(1, QueryServiceHelper.query("sou_quote", "id", null).size());
        // This overload takes bill objects and an entry name; one inquiry yields one target bill
        // id.
        assertEquals(1, BillPushAssistUtil.pushBillResult(Arrays.asList(inquiry), "sou_inquiry", "materialentry",
                "sou_quote").getTargetBillIds().size());
        // Null or empty source input returns null rather than a failed result.
        assertNull(BillPushAssistUtil.pushBillResult(null, "sou_inquiry", "sou_quote"));
        assertNull(BillPushAssistUtil.pushBillResult(Collections.emptyList(), "sou_inquiry", "materialentry", "sou_quote"));
        // no rule to this target: the push fails and nothing is loaded
        ConvertOperationResult failed = BillPushAssistUtil.pushBillResult(rows, "sou_inquiry", "quo_quote");
        assertFalse(failed.isSuccess());
        assertTrue(BillPushAssistUtil.loadTargetDataObjects(failed, "quo_quote").isEmpty());

        // the entry count of the user's visible supplier row, else the first turn
        DynamicObject[] quotes = targets.toArray(new DynamicObject[0]);
        BillPushAssistUtil.processTurnsCountInfo("sou_inquiry", quotes, "INQ-1", Arrays.asList((Long) supplier.getPkValue()));
        assertEquals("2", quotes[0].getString("turnscount"));
        // Supplier id -1 matches no supplier row, so the value falls back to "1" instead of the
        // row's "2".
        BillPushAssistUtil.processTurnsCountInfo("sou_inquiry", quotes, "INQ-1", Arrays.asList(-1L));
        assertEquals("1", quotes[0].getString("turnscount"));

        // Loading with the getSelectFilds list must still return the material row's qty, here the
        // inquiry's 10.
        DynamicObject quote = BusinessDataServiceHelper.load("sou_quote", BillPushAssistUtil.getSelectFilds(), null)[0];
        assertAmount("10", quote.getDynamicObjectCollection("materialentry").get(0), "qty");
    }
}
