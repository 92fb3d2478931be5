/*
 * Exercises SrmSupChgUtil.pushSupChgBill, which compares an edited supplier with its stored copy
 * and saves an adm_supchange bill holding one row per changed field or entry field. storedSupplier
 * saves and reloads a supplier so each test edits the loaded copy; pushAndLoadRows pushes it,
 * checks the bill header and returns the change rows; rows renders them as sorted text so
 * comparisons ignore row order. The tests cover header, entry, attachment and base-data changes,
 * kept entry rows matched by id, an info-type extension registered through PluginProxy, and a
 * supplier that was never stored. The save and addRow helpers here are also imported by
 * SrmCommonValidatorTest.
 */
package kd.scm.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.task.SrmSupChgInfoTypeDefService;

public class SrmSupChgUtilTest {

    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject gd;

    /** Saves a new object of the entity with the given field values. */
    static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        // fieldValues alternates field name and value; an odd count throws
        // ArrayIndexOutOfBoundsException on the missing value, and a name that is not a String
        // throws ClassCastException.
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        // Saved at once so later queries and loads in the tests can find it.
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Appends a row to the named entry using the same name/value pairs as save, without saving;
     * returning the row lets callers reach nested collections such as a scope row's provinces.
     */
    static DynamicObject addRow(DynamicObject obj, String entry, Object... fieldValues) {
        DynamicObject row = obj.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return row;
    }

    @Before
    public void setUp() {
        DataStore.reset();
        RequestContext context = new RequestContext();
        // User 7 becomes the current user, and pushAndLoadRows expects it as the change bill's
        // creator.
        context.setUserId(7L);
        RequestContext.set(context);
        org = save("bos_org", "name", "华南采购");
        cny = save("bd_currency", "name", "人民币");
        // The fullname, not the name, is what the location change row shows.
        gd = save("bd_admindivision", "name", "广东", "fullname", "中国广东省");
    }

    /**
     * Saves a supplier with two bank rows, only the first default, and one supply-scope row
     * holding the 广东 division plus an optional attachment. It then reloads it, so the test edits a
     * copy whose rows carry stored ids while the stored copy stays the baseline for the diff.
     */
    private DynamicObject storedSupplier(String name, DynamicObject attachment) {
        DynamicObject supplier = new DynamicObject(EntityMetadataCache.getDataEntityType("srm_supplier"));
        supplier.set("name", name);
        supplier.set("org", org);
        supplier.set("bizpartner", save("bd_bizpartner", "name", name));
        supplier.set("curr", cny);
        supplier.set("suppliertype", "1");
        // Cooperation is a comma-wrapped list of codes; ",A," is shown as 采购, in the change rows.
        supplier.set("cooperation", ",A,");
        // location stores the division's pk, not the object.
        supplier.set("location", gd.getPkValue());
        addRow(supplier, "entry_bank", "seq", 1, "account", "111", "isdefault", true);
        addRow(supplier, "entry_bank", "seq", 2, "account", "222", "isdefault", false);
        DynamicObject scope = addRow(supplier, "scopeentity", "seq", 1);
        scope.getDynamicObjectCollection("provinces").addNew().set("fbasedataid", gd);
        if (attachment != null) {
            scope.getDynamicObjectCollection("attachmentfield").addNew().set("fbasedataid", attachment);
        }
        SaveServiceHelper.save(new DynamicObject[]{supplier});
        return BusinessDataServiceHelper.loadSingle(supplier.getPkValue(), "srm_supplier");
    }

    private DynamicObjectCollection pushAndLoadRows(DynamicObject edited) {
        // Pushes with origin B and checks the header: supplier, org, business partner, creator 7,
        // billstatus A and origin B.
        Map<String, Object> result = SrmSupChgUtil.pushSupChgBill(edited, "adm_supchange", "B");
        assertEquals(Boolean.TRUE, result.get("succed"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(result.get("billid"), "adm_supchange");
        assertEquals(Arrays.asList(edited.getPkValue(), org.getPkValue(), edited.get("bizpartner_id"), 7L, "A", "B"),
                Arrays.asList(bill.get("supplier_id"), bill.get("org_id"), bill.get("bizpartner_id"), bill.get("creator_id"),
                        bill.get("billstatus"), bill.get("origin")));
        return bill.getDynamicObjectCollection("entryentity");
    }

    /** "label:old>new:infotype" per change row, sorted. */
    private static String rows(DynamicObjectCollection rows) {
        // A sorted set makes the comparison independent of row order; rows with identical text
        // would collapse into one, and a null value prints as "null".
        TreeSet<String> texts = new TreeSet<>();
        for (DynamicObject row : rows) {
            texts.add(row.getString("chgfield") + ":" + row.getString("oldvalue") + ">" + row.getString("newvalue") + ":"
                    + row.getString("infotype"));
        }
        return String.join("\n", texts);
    }

    private static DynamicObject row(DynamicObjectCollection rows, String label, String oldValue) {
        // String.valueOf lets a null old value match "null"; get() throws NoSuchElementException
        // when no row fits.
        return rows.stream().filter(r -> r.getString("chgfield").equals(label)
                && String.valueOf(r.getString("oldvalue")).equals(oldValue)).findFirst().get();
    }

    @Test
    public void pushSupChgBillListsEachDifferenceAndMovesTheNewAttachment() throws Exception {
        DynamicObject usd = save("bd_currency", "name", "美元");
        DynamicObject gx = save("bd_admindivision", "name", "广西", "fullname", "中国广西");
        DynamicObject oldFile = save("bd_attachment", "name", "a.pdf", "url", "/attachment/a.pdf", "status", "B",
                "tempfile", "1");
        String tempUrl = "/temp?configKey=b";
        // Content stored under the temporary url, which the background move has to find.
        AttachmentFieldServiceHelper.putTempFile(tempUrl, new byte[]{1});
        // The new attachment starts with tempfile 0 and a pageid, the old one with tempfile 1.
        DynamicObject newFile = save("bd_attachment", "name", "b.pdf", "url", tempUrl, "status", "B",
                "tempfile", "0", "pageid", "page1");
        DynamicObject edited = storedSupplier("甲公司", oldFile);
        DynamicObjectCollection bank = edited.getDynamicObjectCollection("entry_bank");
        Object removedRowId = bank.get(1).getPkValue();
        edited.set("name", "乙公司");
        edited.set("curr", usd);
        edited.set("suppliertype", "2");
        edited.set("cooperation", ",A,C,");
        edited.set("location", gx.getPkValue());
        // The stored supplier has no regdate; the change row keeps only the day, 2020-05-01, and
        // drops 23:30.
        edited.set("regdate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2020-05-01 23:30"));
        // Bank edits: row 1 loses its default flag, row 2 (account 222) is deleted, and a new
        // default row 333 is added, which then sits at position 2.
        bank.get(0).set("isdefault", false);
        bank.remove(1);
        addRow(edited, "entry_bank", "seq", 3, "account", "333", "isdefault", true);
        DynamicObject scope = edited.getDynamicObjectCollection("scopeentity").get(0);
        scope.getDynamicObjectCollection("provinces").addNew().set("fbasedataid", gx);
        scope.getDynamicObjectCollection("attachmentfield").addNew().set("fbasedataid", newFile);

        DynamicObjectCollection rows = pushAndLoadRows(edited);

        // Bank row 2 appears twice: once for the deleted 222 row with null new values, once for
        // the added 333 row with null old values; a false flag and a missing one both print 非默认.
        // The trailing letters are the info types SrmSupChgUtil assigns.
        assertEquals(String.join("\n", Arrays.asList(
                "供应商类型:生产商>贸易商:Z",
                "供货范围-第1行-供货区域:广东>广东,广西:M",
                "供货范围-第1行-附件:a.pdf>a.pdf;b.pdf:A",
                "合作方式:采购,>采购,外协,:Z",
                "名称:甲公司>乙公司:S",
                "成立日期:null>2020-05-01:D",
                "所在地区:中国广东省>中国广西:Z",
                "结算币别:人民币>美元:Z",
                "银行信息-第1行-默认:默认>非默认:B",
                "银行信息-第2行-银行账号:222>null:S",
                "银行信息-第2行-银行账号:null>333:S",
                "银行信息-第2行-默认:null>默认:B",
                "银行信息-第2行-默认:非默认>非默认:B")), rows(rows));
        // srcbillid holds the new currency's pk as a string.
        assertEquals(String.valueOf(usd.getPkValue()), row(rows, "结算币别", "人民币").getString("srcbillid"));
        // The deleted row keeps its entry name, its seq 2 as srcentryid, its old row id, and an
        // entryfieldname of the form entry.field.seq<seq>.entryId<id>.
        DynamicObject removed = row(rows, "银行信息-第2行-银行账号", "222");
        assertEquals("entry_bank", removed.getString("entryname"));
        assertEquals("2", removed.getString("srcentryid"));
        assertEquals(removedRowId, removed.get("srcbillentryid"));
        assertEquals("entry_bank.account.seq2.entryId" + removedRowId, removed.getString("entryfieldname"));
        DynamicObject files = row(rows, "供货范围-第1行-附件", "a.pdf");
        // changeattachment lists both files after the change; attachment holds the old one.
        assertEquals(2, files.getDynamicObjectCollection("changeattachment").size());
        assertEquals(oldFile.getPkValue(), files.getDynamicObjectCollection("attachment").get(0).get("fbasedataid_id"));

        // the new temporary attachment is moved to the file service on a background thread
        DynamicObject moved = null;
        // Polls up to 100 times with 50 ms pauses, about five seconds, until the move flips
        // tempfile to 1.
        for (int i = 0; i < 100; i++) {
            moved = BusinessDataServiceHelper.loadSingle(newFile.getPkValue(), "bd_attachment");
            if ("1".equals(moved.getString("tempfile"))) {
                break;
            }
            Thread.sleep(50);
        }
        assertEquals("1", moved.getString("tempfile"));
        // After the move the pageid is cleared, the new url resolves to a stored file, and the old
        // attachment's url is left as it was.
        assertEquals("", moved.getString("pageid"));
        assertNotNull(AttachmentFieldServiceHelper.getFile(moved.getString("url")));
        assertEquals("/attachment/a.pdf", BusinessDataServiceHelper.loadSingle(oldFile.getPkValue(), "bd_attachment")
                .getString("url"));
    }

    @Test
    public void pushSupChgBillMatchesKeptRowsByIdAfterARowIsDeleted() {
        DynamicObject edited = storedSupplier("甲公司", null);
        // Deleting row 1 moves 222 to position 1; it is matched to its old row by id, so it gives
        // no change rows, and only the deleted 111 row is reported, under row 1.
        edited.getDynamicObjectCollection("entry_bank").remove(0);
        assertEquals("银行信息-第1行-银行账号:111>null:S\n银行信息-第1行-默认:默认>非默认:B", rows(pushAndLoadRows(edited)));
    }

    /** Types the supplier name as "T" with its upper-case text and marks every change row. */
    static class UpperNamePlugin extends SrmSupChgInfoTypeDefService {
        /**
         * Every row passed to handleDataByInfoType, so the test can count them.
         */
        final List<DynamicObject> handled = new ArrayList<>();

        @Override
        public String getInfoType(DynamicObject dataEntity, IDataEntityProperty property) {
            // Only the supplier name gets type T; null leaves other fields with their usual type,
            // so suppliertype keeps Z.
            return "name".equals(property.getName()) && "srm_supplier".equals(dataEntity.getDataEntityType().getName())
                    ? "T" : null;
        }

        @Override
        public Object getPropValueByDataEntity(DynamicObject dataEntity, IDataEntityProperty property) {
            // Used as the compared value for the typed field, which is why the name row shows
            // ACME>BETA.
            return dataEntity.getString("name").toUpperCase();
        }

        @Override
        public void handleDataByInfoType(DynamicObject tempRow) {
            tempRow.set("chgfield", "*" + tempRow.getString("chgfield"));
            handled.add(tempRow);
        }
    }

    @Test
    public void pluginTypesFieldsAndTouchesRowsAndUnknownSupplierGivesDefault() {
        UpperNamePlugin plugin = new UpperNamePlugin();
        // Registered under the extension key and unregistered in finally, so later tests run
        // without it.
        PluginProxy.register("SCM_SRM_SUPCHGINFOTYPE_EXT", plugin);
        try {
            DynamicObject edited = storedSupplier("acme", null);
            edited.set("name", "beta");
            edited.set("suppliertype", "2");
            DynamicObjectCollection rows = pushAndLoadRows(edited);
            assertEquals("*供应商类型:生产商>贸易商:Z\n*名称:ACME>BETA:T", rows(rows));
            // Both change rows, typed or not, went through handleDataByInfoType.
            assertEquals(2, plugin.handled.size());
        } finally {
            PluginProxy.unregister("SCM_SRM_SUPCHGINFOTYPE_EXT", plugin);
        }

        DynamicObject unknown = new DynamicObject(EntityMetadataCache.getDataEntityType("srm_supplier"));
        // Supplier 999 was never saved.
        unknown.set("id", 999L);
        Map<String, Object> result = SrmSupChgUtil.pushSupChgBill(unknown, "adm_supchange", "B");
        // With no stored supplier the push reports success with billid 0 and an empty message and
        // saves nothing; the only adm_supchange stored is the one from the plugin run.
        assertEquals("{billid=0, message=, succed=true}", new java.util.TreeMap<>(result).toString());
        assertEquals(1, DataStore.storedAll("adm_supchange").size());
    }
}
