/*
 * Checks MalProdInfoChangeUtil against stored data. A saved product is edited on a fresh copy,
 * pushProdChgBill compares it with the stored product and saves a change bill, and the bill's rows
 * and header fields are read back. The tests cover one row per changed field or attribute,
 * refusals when nothing changed or an order locks a field, the org chosen for origin 2 under the
 * user's permitted orgs, the checks run on a finished bill, and writing a bill back through the
 * handlers of MalProdInfoChangeFactory. Every test shares the orgs, supplier, tax rates and
 * attributes saved once in scene.
 */
package kd.scm.malcore.util.prodinfochange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.malcore.util.prodinfochange.factory.MalProdInfoChangeFactory;

public class MalProdInfoChangeUtilTest {

    private static final String BILL = "pmm_prodchange";
    private static final String DOMAIN = "http://mall.test";
    /**
     * Saved once in scene and shared by every test; each test saves its own product.
     */
    private static DynamicObject org1, org2, org3, supplier, tax13, tax9, color, size, weight, red, blue, sizeL, kg;

    @BeforeClass
    public static void scene() {
        // Picture paths on bills and products are turned into URLs under this prefix, which
        // assertPictureUrl checks.
        System.setProperty("domain.contextUrl", DOMAIN);
        // User 7 becomes the bill's creator, and is also the user whose permitted orgs the origin
        // 2 tests set.
        RequestContext.get().setUserId(7L);
        org1 = save("bos_org", "name", "总部");
        org2 = save("bos_org", "name", "华东");
        org3 = save("bos_org", "name", "华南");
        // org2 is the current org; origin 2 falls back to it when the creating org org1 is not
        // permitted.
        RequestContext.get().setOrgId((Long) org2.getPkValue());
        supplier = save("bd_supplier", "name", "供应商甲");
        tax13 = save("bd_taxrate", "name", "13%");
        tax9 = save("bd_taxrate", "name", "9%");
        // Each attribute points to a saved attribute name with the same text.
        color = save("pmm_prodattribute", "name", "颜色", "prodattributename", save("pmm_attributename", "name", "颜色"));
        size = save("pmm_prodattribute", "name", "尺寸", "prodattributename", save("pmm_attributename", "name", "尺寸"));
        weight = save("pmm_prodattribute", "name", "重量", "prodattributename", save("pmm_attributename", "name", "重量"));
        red = save("pmm_prodattributevalue", "name", "红");
        blue = save("pmm_prodattributevalue", "name", "蓝");
        sizeL = save("pmm_prodattributevalue", "name", "L");
        kg = save("pmm_prodattributevalue", "name", "1kg");
    }

    /**
     * Takes field names and values in pairs, so an odd count runs past the array on its last name.
     * The saved object is returned as held, not reloaded.
     */
    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = ORMUtil.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static DynamicObject load(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /** A stored product: colour red (seq 1) and size L (seq 2). */
    private static DynamicObject product() {
        // Saved once first so that it has a key; the attribute rows are then added and the whole
        // product is saved again.
        DynamicObject prod = save("pmm_prodmanage", "number", "P-1", "name", "笔记本", "model", "X1", "spunumber", "SPU-1",
            "price", new BigDecimal("10.00"), "taxrateid", tax13, "taxrate", new BigDecimal("13"),
            "picture1", "img/p1.png", "createorg", org1, "supplier", supplier);
        DynamicObjectCollection rows = prod.getDynamicObjectCollection("prodattributeentry");
        addAttribute(rows, 1, color, red);
        addAttribute(rows, 2, size, sizeL);
        SaveServiceHelper.save(new DynamicObject[]{prod});
        // Reloaded so that callers get the stored state and not the object used for saving.
        return load(prod.getPkValue(), "pmm_prodmanage");
    }

    private static void addAttribute(DynamicObjectCollection rows, int seq, DynamicObject attribute, DynamicObject value) {
        DynamicObject row = rows.addNew();
        row.set("seq", seq);
        row.set("prodattribute", attribute);
        row.set("prodattributevalue", value);
    }

    /** The edited copy: text, decimal of another scale, base data, picture, an attribute value changed, one removed, one added. */
    private static DynamicObject edited(DynamicObject prod) {
        // A fresh load, so the stored product stays the baseline that pushProdChgBill compares
        // against.
        DynamicObject edit = load(prod.getPkValue(), "pmm_prodmanage");
        edit.set("name", "笔记本Pro");
        // 10 against the stored 10.00 is the same value at another scale, and the bill expects no
        // price row for it.
        edit.set("price", new BigDecimal("10"));
        // Set as a bare key instead of the object, yet the bill still shows the name 9%.
        edit.set("taxrateid", tax9.getPkValue());
        edit.set("taxrate", new BigDecimal("9.00"));
        edit.set("content_tag", "新介绍");
        edit.set("thumbnail", "img/t.png");
        DynamicObjectCollection rows = edit.getDynamicObjectCollection("prodattributeentry");
        rows.get(0).set("prodattributevalue", blue);
        // Removing index 1 deletes size L, while colour at index 0 was switched from red to blue
        // above.
        rows.remove(1);
        addAttribute(rows, 3, weight, kg);
        return edit;
    }

    private static DynamicObject push(DynamicObject edit, String origin) {
        Map<String, Object> result = MalProdInfoChangeUtil.pushProdChgBill(edit, BILL, origin);
        // The result key is spelled succed. A failure here stops the test before the bill is
        // loaded.
        assertEquals(Boolean.TRUE, result.get("succed"));
        return load(result.get("billid"), BILL);
    }

    private static List<String> rows(DynamicObject bill) {
        List<String> rows = new ArrayList<>();
        // Each row becomes "seq chgfield fieldname infotype old>new", so a null value prints as
        // null and an empty one prints as nothing.
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            rows.add(row.getInt("seq") + " " + row.getString("chgfield") + " " + row.getString("fieldname") + " "
                + row.getString("infotype") + " " + row.getString("oldvalue") + ">" + row.getString("newvalue"));
        }
        return rows;
    }

    @Test
    public void pushProdChgBillSavesOneRowPerChange() {
        DynamicObject prod = product();
        DynamicObject bill = push(edited(prod), "1");
        // Header fields come first, then attribute rows: a changed value under its row's seq 1, an
        // added one under seq 3, a removed one under seq 0. Types are S for text, Z for base data
        // and N for numbers, and 13 and 9.00 print without trailing zeros. Price is absent because
        // 10.00 equals 10, and the thumbnail gets header fields instead of a row.
        assertEquals(Arrays.asList(
            "0 商品名称 name S 笔记本>笔记本Pro",
            "10 税率 taxrateid Z 13%>9%",
            "10 税率(%) taxrate N 13>9",
            "11 商品介绍 content_tag S >新介绍",
            "1 属性值 prodattributevalue Z 红>蓝",
            "3 属性 prodattribute Z >重量",
            "3 属性值 prodattributevalue Z >1kg",
            "0 属性 prodattribute Z 尺寸>",
            "0 属性值 prodattributevalue Z L>"), rows(bill));
        // Row 1 is the tax rate row; for base data the new id is kept as text in srcdata.
        assertEquals(tax9.getPkValue().toString(), bill.getDynamicObjectCollection("entryentity").get(1).getString("srcdata"));
        assertPictureUrl(bill.getString("thumbnail"));
        // The stored product had no thumbnail and picture1 did not change, so both of these fields
        // stay empty.
        assertEquals("", bill.getString("oldthumbnail"));
        assertEquals("", bill.getString("picture1"));
        // Attribute changes are also summed up by kind in the form name【value】.
        assertEquals("颜色【蓝】", bill.getString("attributeupdate"));
        assertEquals("重量【1kg】", bill.getString("attributeadd"));
        assertEquals("尺寸【L】", bill.getString("attributedelete"));
        // With origin 1, the bill's org here is org1, which created the product.
        assertEquals(org1.getPkValue(), bill.get("org_id"));
        assertEquals(prod.getPkValue(), bill.get("prod_id"));
        assertEquals(supplier.getPkValue(), bill.get("supplier_id"));
        assertEquals(7L, bill.get("creator_id"));
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("1", bill.getString("origin"));
    }

    @Test
    public void originTwoTakesTheCurrentOrgWhenTheCreatingOrgIsNotPermitted() {
        // The user may use org3 and org2 but not org1, the org that created the product.
        PermissionServiceHelper.setPermOrgs(7L, Arrays.asList((Long) org3.getPkValue(), (Long) org2.getPkValue()));
        DynamicObject edit = load(product().getPkValue(), "pmm_prodmanage");
        // A single changed field is enough for a bill.
        edit.set("model", "X2");
        assertEquals(org2.getPkValue(), push(edit, "2").get("org_id"));
    }

    @Test
    public void refusedAndEmptyResults() {
        DynamicObject prod = product();
        // Bills are counted first so that the unknown-id case below can show that no bill was
        // added.
        int bills = QueryServiceHelper.query(BILL, "id", null).size();
        // An unchanged fresh load gives succed false and a message instead of a bill.
        Map<String, Object> result = MalProdInfoChangeUtil.pushProdChgBill(load(prod.getPkValue(), "pmm_prodmanage"), BILL, "1");
        assertEquals(false, result.get("succed"));
        assertEquals("商品未发生变更。", result.get("message"));

        DynamicObject order = ORMUtil.newDynamicObject("mal_order");
        // An order row that references the product makes the full edit from edited(prod) be
        // refused.
        order.getDynamicObjectCollection("entryentity").addNew().set("goods", prod);
        SaveServiceHelper.save(new DynamicObject[]{order});
        result = MalProdInfoChangeUtil.pushProdChgBill(edited(prod), BILL, "1");
        assertEquals(false, result.get("succed"));
        assertEquals("商品已关联订单，部分信息不能修改，请退出后重新发起。", result.get("message"));

        DynamicObject unsaved = ORMUtil.newDynamicObject("pmm_prodmanage");
        // An id with no stored product behind it: the call reports success with billid 0 and saves
        // nothing.
        unsaved.set("id", 424242L);
        result = MalProdInfoChangeUtil.pushProdChgBill(unsaved, BILL, "1");
        assertEquals(true, result.get("succed"));
        assertEquals(0, result.get("billid"));
        assertEquals(bills, QueryServiceHelper.query(BILL, "id", null).size());

        // a field that orders do not lock may still change, and a cleared text is recorded
        DynamicObject edit = load(prod.getPkValue(), "pmm_prodmanage");
        // Price and spunumber are not locked by the order above, so this push succeeds; the
        // spunumber row comes out before the price row.
        edit.set("price", new BigDecimal("12.5"));
        edit.set("spunumber", null);
        assertEquals(Arrays.asList("0 SPU编码 spunumber S SPU-1>null", "0 单价 price N 10>12.5"), rows(push(edit, "1")));
    }

    @Test
    public void checksOnTheChangeBill() {
        DynamicObject prod = product();
        DynamicObject bill = push(edited(prod), "1");
        // A new bill with no rows and no picture fields serves as the no-change case.
        DynamicObject empty = ORMUtil.newDynamicObject(BILL);
        assertTrue(MalProdInfoChangeUtil.hasChangeField(bill));
        assertFalse(MalProdInfoChangeUtil.hasChangeField(empty));
        assertTrue(MalProdInfoChangeUtil.checkChangeFieldInfluenceMalOrder(bill));
        assertFalse(MalProdInfoChangeUtil.checkChangeFieldInfluenceMalOrder(empty));
        // A single old picture field on its own counts as a change for hasChangeField.
        empty.set("oldpicture2", "img/x.png");
        assertTrue(MalProdInfoChangeUtil.hasChangeField(empty));

        // the SPU of the goods still uses the deleted size attribute
        DynamicObject spu = save("pmm_spu", "number", "SPU-1");
        spu.getDynamicObjectCollection("baseattributeentry").addNew().set("prodattribute", size);
        spu.getDynamicObjectCollection("spuskumapentry").addNew().set("goods", prod);
        SaveServiceHelper.save(new DynamicObject[]{spu});
        // The bill deleted size, which the SPU still lists as a base attribute.
        assertTrue(MalProdInfoChangeUtil.checkAttributeChangeInfluenceSPU(bill));
        // ... and no longer does
        spu.getDynamicObjectCollection("baseattributeentry").get(0).set("prodattribute", color);
        SaveServiceHelper.save(new DynamicObject[]{spu});
        assertFalse(MalProdInfoChangeUtil.checkAttributeChangeInfluenceSPU(bill));
        // the replaced value red is still a sale attribute value of a SKU
        spu.getDynamicObjectCollection("spuskumapentry").get(0).getDynamicObjectCollection("spuatrdetailentry").addNew()
            .set("saleprodattributevalueid", red.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{spu});
        assertTrue(MalProdInfoChangeUtil.checkAttributeChangeInfluenceSPU(bill));
        // ... also when only that value was changed in place
        DynamicObject edit = load(prod.getPkValue(), "pmm_prodmanage");
        edit.getDynamicObjectCollection("prodattributeentry").get(0).set("prodattributevalue", blue);
        // A bill holding only the red-to-blue row still counts as influencing the SPU.
        assertTrue(MalProdInfoChangeUtil.checkAttributeChangeInfluenceSPU(push(edit, "1")));
    }

    @Test
    public void emptyPictureAttributeValueAndPermittedOrgs() {
        // With no permitted org at all, origin 2 keeps the creating org org1, as asserted below.
        PermissionServiceHelper.setPermOrgs(7L, new ArrayList<>());
        DynamicObject edit = load(product().getPkValue(), "pmm_prodmanage");
        // Clearing picture1 leaves the bill's picture1 empty, and its oldpicture1 becomes the
        // resolved URL of the stored path.
        edit.set("picture1", null);
        // An added attribute with no value still yields a summary, with nothing between the
        // brackets.
        addAttribute(edit.getDynamicObjectCollection("prodattributeentry"), 3, weight, null);
        DynamicObject bill = push(edit, "2");
        assertEquals(org1.getPkValue(), bill.get("org_id"));
        assertEquals("", bill.getString("picture1"));
        assertTrue(bill.getString("oldpicture1").endsWith("/img/p1.png"));
        assertEquals("重量【】", bill.getString("attributeadd"));
    }

    @Test
    public void applyingTheChangeUpdatesTheProduct() {
        DynamicObject stored = product();
        DynamicObject bill = push(edited(stored), "1");
        DynamicObject prod = load(stored.getPkValue(), "pmm_prodmanage");
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            // Rows with an entryname belong to the attribute entry, which the entry handler below
            // applies from the whole bill. The remaining rows are applied one by one, each by the
            // handler for its infotype.
            if (row.getString("entryname") == null || row.getString("entryname").isEmpty()) {
                MalProdInfoChangeFactory.getFieldChangeHandleByInfoType(row.getString("infotype")).changeEffectUpdateProd(row, prod);
            }
        }
        // The picture handler reads the picture header fields from the whole bill, not from a
        // single row.
        MalProdInfoChangeFactory.getFieldChangeHandleByInfoType("P").changeEffectUpdateProd(bill, prod);
        // This handler is chosen by the entry property, and it applies the added, changed and
        // removed attribute rows.
        MalProdInfoChangeFactory.getFieldChangeHandleByProperty(prod.getDataEntityType().getProperty("prodattributeentry"))
            .changeEffectUpdateProd(bill, prod);

        assertEquals("笔记本Pro", prod.getString("name"));
        assertEquals(tax9.getPkValue(), prod.get("taxrateid_id"));
        // BigDecimal equals takes scale into account, so taxrate is written back as 9 with scale
        // 0, not as the 9.00 the edit set.
        assertEquals(new BigDecimal("9"), prod.getBigDecimal("taxrate"));
        assertEquals("新介绍", prod.getString("content_tag"));
        assertPictureUrl(prod.getString("thumbnail"));
        // picture1 did not change, so the product keeps its relative path, while thumbnail was
        // written as the resolved URL.
        assertEquals("img/p1.png", prod.getString("picture1"));
        List<String> attributes = new ArrayList<>();
        for (DynamicObject row : prod.getDynamicObjectCollection("prodattributeentry")) {
            attributes.add(row.getInt("seq") + " " + row.getString("prodattribute.name") + "=" + row.getString("prodattributevalue.name"));
        }
        // Size is gone, colour keeps seq 1 with the value blue, and weight comes in at seq 3.
        assertEquals(Arrays.asList("1 颜色=蓝", "3 重量=1kg"), attributes);
    }

    /** "img/..." pictures are resolved under the domain context's main page folder. */
    private static void assertPictureUrl(String url) {
        // The part between the domain and the folder is not fixed, so only the start and the end
        // of the URL are checked.
        assertTrue(url, url.startsWith(DOMAIN + "/") && url.endsWith("/scm/mainpagenew/img/t.png"));
    }
}
