/*
 * Exercises SrmCommonUtil against records stored through the platform's save, load and query
 * helpers. Each test method covers one group of behaviour: audit-history rows written onto a
 * supplier template, system parameters, saves and audits, leader and duplicate checks, blacklists,
 * category scopes, evaluation-plan status, form helpers and entry-value import. Small helpers
 * create a typed object (newObj), fill and persist it from alternating field/value pairs (bill),
 * read its long key (id) and re-read its stored state (load). Most assertions therefore compare
 * fresh database state rather than the in-memory object. Tests that change the shared app
 * parameters reset them through setSrmParams(null, null).
 */
package kd.scm.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.form.control.Tab;
import kd.bos.list.BillList;
import kd.bos.list.ListView;
import kd.bos.list.TreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Records are never deleted here, so lookups by value use numbers or names that only one test
 * creates, such as "P-SAVE" or "CC-BAD".
 */
public class SrmCommonUtilTest {

    /**
     * fieldValues alternates a name, cast to String, with its value, so an odd count throws
     * ArrayIndexOutOfBoundsException when the last name is read. For example, bill("srm_supplier",
     * "name", "Reg Co") sets one field and saves. Saving before returning is what gives id() and
     * load() a key to work with.
     */
    private static DynamicObject bill(String entity, Object... fieldValues) {
        DynamicObject obj = newObj(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Builds an unsaved object typed from cached entity metadata; nothing is persisted until a
     * save helper is called.
     */
    private static DynamicObject newObj(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /**
     * Casts the primary key to Long and unboxes it, so an object without a key makes this throw
     * NullPointerException.
     */
    private static long id(DynamicObject obj) {
        return (Long) obj.getPkValue();
    }

    /**
     * Re-reads the record by key and entity name so assertions see what SrmCommonUtil persisted,
     * not the stale local copy.
     */
    private static DynamicObject load(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    /**
     * Each recordAuditInfo call is expected to append one exam row to the pbd_suppliertpl whose id
     * equals the supplier's id, with seq continuing from 1.
     */
    @Test
    public void recordAuditInfoAppendsNumberedExamRows() {
        // The current user is fixed so the test can check that examer_id records who performed the
        // audit.
        RequestContext.get().setUserId(4242L);
        DynamicObject supplier = bill("srm_supplier", "name", "Reg Co");
        DynamicObject reg = newObj("adm_supplierreg");
        // The registration bill shares the supplier's primary key and has no supplier field,
        // whereas the scene bill below reaches the supplier through its supplier field.
        reg.set("id", supplier.getPkValue());
        reg.set("number", "REG-1");
        reg.set("biztype", "1");
        reg.set("auditstatus", "A");
        // The opinion is set, but the assertions below expect an empty examnote for this bill,
        // together with status "E" for auditstatus "A".
        reg.set("auditopinion", "\"quoted\"");
        DynamicObject tpl = newObj("pbd_suppliertpl");
        tpl.set("id", supplier.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{reg, tpl});
        DynamicObject scene = bill("adm_scene", "billno", "SC-1", "biztype", "3", "auditstatus", "C",
                "auditopinion", "fine", "supplier", supplier.getPkValue());

        // The result map reports success under the key "succed".
        assertEquals(Boolean.TRUE, SrmCommonUtil.recordAuditInfo(reg).get("succed"));
        SrmCommonUtil.recordAuditInfo(scene);

        DynamicObjectCollection rows = load(tpl).getDynamicObjectCollection("entry_exam");
        assertEquals(2, rows.size());
        DynamicObject first = rows.get(0);
        // First row: examtype "1" comes from biztype, srcbillid is the supplier id because the
        // registration bill's id was set to it, srcbillno comes from number, and seq is 1.
        assertEquals(Arrays.asList("1", "E", "", "adm_supplierreg", id(supplier), "REG-1", 1),
                Arrays.asList(first.get("examtype"), first.get("examstatus"), first.get("examnote"),
                        first.get("srctype"), first.getLong("srcbillid"), first.get("srcbillno"), first.getInt("seq")));
        assertEquals(4242L, first.getLong("examer_id"));
        DynamicObject second = rows.get(1);
        // Second row copies the scene's status "C", note "fine", its own id and billno, and seq
        // continues to 2.
        assertEquals(Arrays.asList("3", "C", "fine", "adm_scene", id(scene), "SC-1", 2),
                Arrays.asList(second.get("examtype"), second.get("examstatus"), second.get("examnote"),
                        second.get("srctype"), second.getLong("srcbillid"), second.get("srcbillno"), second.getInt("seq")));

        // A supplier with no template still gives a successful result, and no template record is
        // created for it.
        DynamicObject other = bill("srm_supplier", "name", "No Template Co");
        DynamicObject otherScene = bill("adm_scene", "billno", "SC-2", "biztype", "3", "auditstatus", "C",
                "auditopinion", "", "supplier", other.getPkValue());
        assertEquals(Boolean.TRUE, SrmCommonUtil.recordAuditInfo(otherScene).get("succed"));
        assertFalse(QueryServiceHelper.exists("pbd_suppliertpl", new QFilter[]{new QFilter("id", "=", other.getPkValue())}));
    }

    /**
     * Runs all ten admission forms against one template and checks that each call adds exactly one
     * row mapped from that form's fields.
     */
    @Test
    public void recordAuditInfoTakesEachAdmissionBill() {
        String[] forms = {"adm_supplierreg", "adm_aptitude", "adm_scene", "adm_sample", "adm_material",
                "adm_approve", "srm_categorychg", "srm_supquit", "srm_blackenterprise", "srm_blackperson"};
        DynamicObject supplier = bill("srm_supplier", "name", "Admitted Co");
        DynamicObject tpl = newObj("pbd_suppliertpl");
        tpl.set("id", supplier.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{tpl});
        for (int i = 1; i <= forms.length; i++) {
            // The type is i in upper-case hex, so biztype runs "1" through "9" and then "A" for
            // the tenth form.
            String type = Integer.toHexString(i).toUpperCase();
            DynamicObject admission = newObj(forms[i - 1]);
            admission.set("biztype", type);
            admission.set("auditstatus", "C");
            admission.set("auditopinion", "ok");
            // The bill number goes into "number" for adm_supplierreg (i == 1) and for
            // srm_blackenterprise and srm_blackperson (i = 9 and 10). The other seven forms use
            // "billno".
            admission.set(i == 1 || i > 8 ? "number" : "billno", "NO-" + type);
            // Only the registration form is linked by sharing the supplier's key; every other form
            // points at the supplier through its supplier field.
            if (i == 1) {
                admission.set("id", supplier.getPkValue());
            } else {
                admission.set("supplier", supplier);
            }
            SaveServiceHelper.save(new DynamicObject[]{admission});
            SrmCommonUtil.recordAuditInfo(admission);
            // Reloaded after every call, the row count must equal i, and the newest row is at
            // index i - 1.
            DynamicObjectCollection rows = load(tpl).getDynamicObjectCollection("entry_exam");
            assertEquals(i, rows.size());
            DynamicObject row = rows.get(i - 1);
            // srcbillid is the admission's own id; for i == 1 that is also the supplier id.
            assertEquals(Arrays.asList(type, "C", forms[i - 1], id(admission), "NO-" + type), Arrays.asList(row.get("examtype"),
                    row.get("examstatus"), row.get("srctype"), row.getLong("srcbillid"), row.get("srcbillno")));
        }
    }

    @Test
    public void parametersAndNewAccessFlow() {
        // Wrapping the result in a TreeMap sorts the keys, so the expected string does not depend
        // on HashMap iteration order.
        Map<String, Boolean> defaults = SrmCommonUtil.getSrmParameter();
        assertEquals("{iscategory=true, iscategoryctl=false, ispurorg=true, isuseeas=true}",
                new java.util.TreeMap<>(defaults).toString());
        // Stores ispurorg=false and iscategoryctl=true, reads the result back, then resets before
        // asserting so a failing assertion cannot leave the stored values behind.
        setSrmParams(false, true);
        Map<String, Boolean> stored = SrmCommonUtil.getSrmParameter();
        setSrmParams(null, null);
        assertEquals("{iscategory=true, iscategoryctl=true, ispurorg=false, isuseeas=true}",
                new java.util.TreeMap<>(stored).toString());

        // With no config row the flag is off. The value "y" keeps it off, and only "Y" turns it
        // on, so the test expects a case-sensitive match.
        assertFalse(SrmCommonUtil.enableNewAccessFlow());
        DynamicObject config = bill("pur_updateparamconfig", "paramkey", "enableNewAccessFlow", "paramvalue", "y");
        assertFalse(SrmCommonUtil.enableNewAccessFlow());
        // The same config record is changed and saved again rather than a second row being added.
        config.set("paramvalue", "Y");
        SaveServiceHelper.save(new DynamicObject[]{config});
        assertTrue(SrmCommonUtil.enableNewAccessFlow());
    }

    @Test
    public void saveAuditAndPkValue() {
        DynamicObject person = newObj("srm_blackperson");
        person.set("number", "P-SAVE");
        // The single-object overload reports success, after which the object's key reads as
        // positive, while getPkValue(null) gives 0.
        assertEquals(Boolean.TRUE, SrmCommonUtil.saveDynamicObject("srm_blackperson", person).get("succed"));
        assertTrue(SrmCommonUtil.getPkValue(person) > 0);
        assertEquals(0, SrmCommonUtil.getPkValue(null));
        assertTrue(SrmCommonUtil.isBlackPerson("P-SAVE"));
        assertFalse(SrmCommonUtil.isBlackPerson("P-NONE"));

        // A blacklist person with no required fields makes the single-object overload throw
        // KDBizException, with a message starting with the save-failure prefix.
        try {
            SrmCommonUtil.saveDynamicObject("srm_blackperson", newObj("srm_blackperson"));
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("保存失败："));
        }
        DynamicObject good = newObj("srm_blackperson");
        good.set("number", "P-BATCH");
        // The array overload does not throw when one object is invalid. It returns succed FALSE,
        // and its message names the missing required field and ends with a prompt to check
        // required fields.
        Map<String, Object> batch = SrmCommonUtil.saveDynamicObject("srm_blackperson",
                new DynamicObject[]{good, newObj("srm_blackperson")});
        assertEquals(Boolean.FALSE, batch.get("succed"));
        String message = batch.get("message").toString();
        assertTrue(message, message.contains("请填写“证件号码”") && message.endsWith("请检查必录项是否都已经录入。"));

        // A plan in billstatus "B" is audited to "C". Auditing the same plan again returns succed
        // FALSE.
        DynamicObject evaplan = bill("srm_evaplan", "billstatus", "B");
        Map<String, Object> audited = SrmCommonUtil.autoAuditOp("srm_evaplan", id(evaplan));
        assertEquals(Boolean.TRUE, audited.get("succed"));
        assertEquals("C", load(evaplan).getString("billstatus"));
        assertEquals(Boolean.FALSE, SrmCommonUtil.autoAuditOp("srm_evaplan", id(evaplan)).get("succed"));
    }

    @Test
    public void leaderAndRepeatChecks() {
        DynamicObject scene = newObj("adm_scene");
        DynamicObjectCollection members = scene.getDynamicObjectCollection("entryentity");
        ExtendedDataEntity row = new ExtendedDataEntity(scene);
        // With no member rows, haveLeader fails.
        assertEquals(Boolean.FALSE, SrmCommonUtil.haveLeader(row, "isleader", "entryentity").get("succed"));
        members.addNew().set("isleader", true);
        members.addNew().set("isleader", false);
        // Exactly one row flagged isleader passes.
        assertEquals(Boolean.TRUE, SrmCommonUtil.haveLeader(row, "isleader", "entryentity").get("succed"));
        members.addNew().set("isleader", true);
        // A second leader makes it fail again, with the message that the group needs one leader,
        // so both zero and more than one are rejected.
        assertEquals("考察小组需要一位负责人。", SrmCommonUtil.haveLeader(row, "isleader", "entryentity").get("message"));

        DynamicObject g1 = bill("bd_materialgroup", "name", "g1", "enable", "1");
        DynamicObject g2 = bill("bd_materialgroup", "name", "g2", "enable", "1");
        DynamicObject supplier = newObj("srm_supplier");
        DynamicObjectCollection scope = supplier.getDynamicObjectCollection("scopeentity");
        // Five scope rows hold g1, g2, g1, g2 and an empty category. Only the later copies, rows 3
        // and 4 by 1-based position, are reported, and the empty row is not treated as a
        // duplicate.
        for (DynamicObject g : new DynamicObject[]{g1, g2, g1, g2, null}) {
            scope.addNew().set("category", g);
        }
        Map<String, Object> repeat = SrmCommonUtil.isRepeatForEntry(scope, "category", null, null);
        assertEquals(Boolean.FALSE, repeat.get("succed"));
        assertEquals("分录中这些行重复了，请检查：\n第3行，第4行", repeat.get("message"));

        supplier.set("name", "Unique Co");
        supplier.set("societycreditcode", "CC-SUP");
        SaveServiceHelper.save(new DynamicObject[]{supplier});
        // The test expects true when the id passed is the saved record's own id, and false when 0
        // is passed.
        assertTrue(SrmCommonUtil.isRepeatField("srm_supplier", "name", "Unique Co", id(supplier)));
        assertFalse(SrmCommonUtil.isRepeatField("srm_supplier", "name", "Unique Co", 0));
        // isSupplier matches a supplier by the given field and value.
        assertTrue(SrmCommonUtil.isSupplier("societycreditcode", "CC-SUP", "srm_supplier"));
        assertFalse(SrmCommonUtil.isSupplier("societycreditcode", "CC-NONE", "srm_supplier"));
    }

    @Test
    public void blacklistedEnterprises() {
        // Only the first entry is audited ("C"); the second stays at "A".
        bill("srm_blackenterprise", "number", "CC-BAD", "name", "Bad Co", "auditstatus", "C");
        bill("srm_blackenterprise", "number", "CC-NEW", "name", "Pending Co", "auditstatus", "A");
        // Either a matching credit code or a matching name is enough to flag an audited entry,
        // even when the other argument differs or is null.
        assertTrue(SrmCommonUtil.isBlackEnterpirse(0, "CC-BAD", null));
        assertTrue(SrmCommonUtil.isBlackEnterpirse(0, null, "Bad Co"));
        assertTrue(SrmCommonUtil.isBlackEnterpirse(0, "CC-OTHER", "Bad Co"));
        // The unaudited entry never matches, and empty strings match nothing.
        assertFalse(SrmCommonUtil.isBlackEnterpirse(0, "CC-NEW", null));
        assertFalse(SrmCommonUtil.isBlackEnterpirse(0, "CC-NEW", "Other Co"));
        assertFalse(SrmCommonUtil.isBlackEnterpirse(0, "", ""));
        DynamicObject supplier = bill("srm_supplier", "name", "Some Co", "societycreditcode", "CC-BAD");
        // Given only a supplier id, the check uses that supplier's societycreditcode, here
        // "CC-BAD".
        assertTrue(SrmCommonUtil.isBlackEnterpirse(id(supplier), null, null));
    }

    @Test
    public void categoryScopes() {
        DynamicObject org1 = bill("bos_org", "name", "org1", "enable", "1");
        DynamicObject org2 = bill("bos_org", "name", "org2", "enable", "1");
        DynamicObject g1 = bill("bd_materialgroup", "name", "g1", "enable", "1");
        DynamicObject g2 = bill("bd_materialgroup", "name", "g2", "enable", "1", "parent", g1);
        DynamicObject g3 = bill("bd_materialgroup", "name", "g3", "enable", "1", "parent", g2);
        bill("bd_materialgroup", "name", "g4", "enable", "0", "parent", g1);
        DynamicObject g5 = bill("bd_materialgroup", "name", "g5", "enable", "1");
        DynamicObject g6 = bill("bd_materialgroup", "name", "g6", "enable", "1");
        // getAllNodes returns the start ids plus their descendants that pass the filter. From g1
        // that is g1, g2 and g3; g4 is a child but disabled, and g5 and g6 are unrelated.
        assertEquals(ids(g1, g2, g3), SrmCommonUtil.getAllNodes("bd_materialgroup",
                new QFilter("enable", "=", "1"), ids(g1)));

        DynamicObject supplier = bill("srm_supplier", "name", "Scope Co");
        // Two audited scopes (org1/g1 and org2/g5) and one unaudited scope (org1/g6).
        bill("srm_supcategory", "supplier", supplier, "auditstatus", "C", "org", org1, "category", g1);
        bill("srm_supcategory", "supplier", supplier, "auditstatus", "C", "org", org2, "category", g5);
        bill("srm_supcategory", "supplier", supplier, "auditstatus", "A", "org", org1, "category", g6);
        // For org1 only the audited g1 is used, expanded to its subtree; g6 is left out because
        // its scope is not audited.
        assertEquals(ids(g1, g2, g3), SrmCommonUtil.getCategoryBySupplier_Org(id(supplier), id(org1)));
        // Under default parameters, a zero org or a zero supplier gives null rather than an empty
        // set.
        assertNull(SrmCommonUtil.getCategoryBySupplier_Org(id(supplier), 0L));
        assertNull(SrmCommonUtil.getCategoryBySupplier_Org(0L, id(org1)));

        DynamicObject c1 = bill("pbd_goodsclass", "name", "c1", "enable", "1");
        DynamicObject c2 = bill("pbd_goodsclass", "name", "c2", "enable", "1", "parent", c1);
        DynamicObject c9 = bill("pbd_goodsclass", "name", "c9", "enable", "1");
        // Maps g2 to goods class c1 and g5 to c9.
        bill("pmm_catmapping", "materialgroup", g2, "category", c1);
        bill("pmm_catmapping", "materialgroup", g5, "category", c9);
        // The org1 categories g1, g2 and g3 reach c1 through g2, and c1 brings its child c2. c9 is
        // excluded because g5 is only in org2's scope.
        assertEquals(ids(c1, c2), SrmCommonUtil.getGoodsCategoryBySupplier_Org(id(supplier), id(org1)));

        // With ispurorg and iscategoryctl both false, org 0 no longer gives null. Audited
        // categories from every org are returned with their subtrees, while the unaudited g6 is
        // still left out. The finally block restores the parameters even if the assertion fails.
        setSrmParams(false, false);
        try {
            assertEquals(ids(g1, g2, g3, g5), SrmCommonUtil.getCategoryBySupplier_Org(id(supplier), 0L));
        } finally {
            setSrmParams(null, null);
        }
    }

    /**
     * Writes both settings at the root org under the app key used by these tests; tests pass null
     * to undo their changes.
     */
    private static void setSrmParams(Boolean ispurorg, Boolean iscategoryctl) {
        long root = OrgUnitServiceHelper.getRootOrgId();
        SystemParamServiceHelper.setAppParameter("XV1IC150UR4", root, "ispurorg", ispurorg);
        SystemParamServiceHelper.setAppParameter("XV1IC150UR4", root, "iscategoryctl", iscategoryctl);
    }

    /**
     * A set ignores order and duplicates, matching the sets returned by the utilities under test.
     */
    private static Set<Long> ids(DynamicObject... objs) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject obj : objs) {
            ids.add(id(obj));
        }
        return ids;
    }

    @Test
    public void evaPlanStatusFollowsScores() {
        DynamicObject done = bill("srm_evaplan", "bizstatus", "A");
        DynamicObject open = bill("srm_evaplan", "bizstatus", "A");
        DynamicObject empty = bill("srm_evaplan", "bizstatus", "A");
        bill("srm_score", "taskbillid", id(done), "bizstatus", "B");
        bill("srm_score", "taskbillid", id(done), "bizstatus", "C");
        bill("srm_score", "taskbillid", id(open), "bizstatus", "B");
        bill("srm_score", "taskbillid", id(open), "bizstatus", "A");
        // Only the plan whose scores are B and C moves to "B". The plan that still has an "A"
        // score and the plan with no scores both keep "A".
        SrmCommonUtil.setEvaPlanStatus(ids(done, open, empty), "B", "B", "D");
        assertEquals(Arrays.asList("B", "A", "A"), Arrays.asList(load(done).getString("bizstatus"),
                load(open).getString("bizstatus"), load(empty).getString("bizstatus")));
    }

    @Test
    public void baseNameAndImportData() {
        DynamicObject supplier = bill("srm_supplier", "name", "Named Co");
        // An existing record gives its name, while an unknown id (-1) gives a fixed placeholder
        // text.
        assertEquals("Named Co", SrmCommonUtil.getBaseName(id(supplier), "srm_supplier"));
        assertEquals("未填写", SrmCommonUtil.getBaseName(-1L, "srm_supplier"));

        JSONObject supplierData = new JSONObject();
        supplierData.put("number", "S-01");
        Map<String, Object> data = new HashMap<>();
        data.put("supplier", supplierData);
        data.put("name", "plain");
        // The value is read from the JSON object stored under the outer key. A missing inner key
        // gives null, and so does an outer value that is a plain string rather than a JSON object.
        assertEquals("S-01", SrmCommonUtil.getImportDataValue(data, "supplier", "number"));
        assertNull(SrmCommonUtil.getImportDataValue(data, "supplier", "name"));
        assertNull(SrmCommonUtil.getImportDataValue(data, "name", "number"));
    }

    @Test
    public void formHelpers() {
        FormView view = new FormView();
        BillList list = new BillList("billlistap");
        // An id comes back only when exactly one row is selected. With no rows or with two rows
        // the result is 0, and a tip is shown on the view.
        assertEquals(0, SrmCommonUtil.getBillSelectedId(view, list));
        list.getSelectedRows().add(new ListSelectedRow(7L));
        assertEquals(7L, SrmCommonUtil.getBillSelectedId(view, list));
        list.getSelectedRows().add(new ListSelectedRow(8L));
        assertEquals(0, SrmCommonUtil.getBillSelectedId(view, list));
        // The two tips are recorded in order: no selection first, then more than one selected.
        assertEquals(Arrays.asList("请选择一条需要处理的记录。", "一次只能选择一条记录。"), view.getTips());

        TreeListView tree = new TreeListView("root");
        ListView listView = new ListView(tree);
        // No current node and the root node both fail, and only a non-root node passes. The two
        // failures leave two tips on the list view.
        assertFalse(SrmCommonUtil.verifycurrentNode(listView));
        tree.setCurrentNodeId("root");
        assertFalse(SrmCommonUtil.verifycurrentNode(listView));
        tree.setCurrentNodeId("n1");
        assertTrue(SrmCommonUtil.verifycurrentNode(listView));
        assertEquals(2, listView.getTips().size());

        // The tab must be registered on the view under "status_tabap" for setScoreRptTabStatus to
        // find it.
        Tab tab = new Tab("status_tabap");
        view.addControl(tab);
        IDataModel score = new AbstractFormDataModel("srm_score");
        score.setValue("bizstatus", "D");
        SrmCommonUtil.setScoreRptTabStatus(view, score);
        // bizstatus "D" selects "dtab". bizstatus "B" selects "ccfmtab" when cfmstatus is "C", and
        // "btab" when cfmstatus is "A".
        assertEquals("dtab", tab.getCurrentTab());
        score.setValue("bizstatus", "B");
        score.setValue("cfmstatus", "C");
        SrmCommonUtil.setScoreRptTabStatus(view, score);
        assertEquals("ccfmtab", tab.getCurrentTab());
        score.setValue("cfmstatus", "A");
        SrmCommonUtil.setScoreRptTabStatus(view, score);
        assertEquals("btab", tab.getCurrentTab());

        DynamicObject org = bill("bos_org", "name", "current", "enable", "1");
        RequestContext.get().setOrgId(id(org));
        IDataModel supplier = new AbstractFormDataModel("srm_supplier");
        // The org from the request context fills org, createorg and useorg alike.
        SrmCommonUtil.setOrgDefaultValue(supplier);
        DynamicObject data = supplier.getDataEntity();
        assertEquals(Arrays.asList(id(org), id(org), id(org)),
                Arrays.asList(data.getLong("org_id"), data.getLong("createorg_id"), data.getLong("useorg_id")));

        // With no srm_audit_org records, the result fails with a message that no admission
        // approval unit is set.
        Map<String, Object> none = SrmCommonUtil.getAuditOrgFilter(supplier);
        assertEquals(Boolean.FALSE, none.get("succed"));
        assertTrue(none.get("message").toString().startsWith("未设置供应商的准入审批单位"));
        DynamicObject disabled = bill("bos_org", "name", "disabled", "enable", "0");
        bill("srm_audit_org", "org", org);
        bill("srm_audit_org", "org", disabled);
        // On success the "message" slot holds a QFilter; querying bos_org with it returns only the
        // enabled org, so the disabled one is filtered out.
        Map<String, Object> some = SrmCommonUtil.getAuditOrgFilter(supplier);
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id",
                new QFilter[]{(QFilter) some.get("message")});
        assertEquals(1, orgs.size());
        assertEquals(id(org), orgs.get(0).getLong("id"));
    }

    @Test
    public void mulBasedataAndEntryValues() {
        DynamicObject d1 = bill("bd_admindivision", "name", "A", "longnumber", "CN.A");
        DynamicObject d2 = bill("bd_admindivision", "name", "B", "longnumber", "CN.B");
        DynamicObject group = bill("bd_materialgroup", "name", "g", "enable", "1");
        DynamicObject supplier = newObj("srm_supplier");
        DynamicObjectCollection rows = supplier.getDynamicObjectCollection("scopeentity");
        rows.addNew().set("seq", 1);
        rows.addNew().set("seq", 2);
        DynamicObject change = newObj("adm_supchange")
                .getDynamicObjectCollection("entryentity").addNew();
        // srcbillid holds comma-separated division ids with a trailing space. The test expects
        // both ids to be resolved, so the space must be tolerated.
        change.set("srcbillid", d1.getPkValue() + "," + d2.getPkValue() + " ");
        DynamicObjectCollection provinces = (DynamicObjectCollection) SrmCommonUtil.getMulBasedataValue(
                supplier, change, "scopeentity", "provinces");
        Set<String> longNumbers = new HashSet<>();
        for (DynamicObject province : provinces) {
            longNumbers.add(((DynamicObject) province.get("fbasedataid")).getString("longnumber"));
        }
        assertEquals(new HashSet<>(Arrays.asList("CN.A", "CN.B")), longNumbers);

        EntryType type = (EntryType) ((EntryProp) supplier.getDataEntityType().getProperties().get("scopeentity")).getItemType();
        // The row is chosen by its seq value; "1" targets the first row.
        SrmCommonUtil.processEntry("srm_supplier", rows, "1", type, "longnumber", "01.02");
        // For a basedata field, an id string is resolved into the loaded record, so its name
        // becomes readable.
        SrmCommonUtil.processEntry("srm_supplier", rows, "2", type, "category", String.valueOf(id(group)));
        assertEquals("g", rows.get(1).getDynamicObject("category").getString("name"));
        // A blank value clears the basedata field.
        SrmCommonUtil.processEntry("srm_supplier", rows, "2", type, "category", " ");
        assertNull(rows.get(1).getDynamicObject("category"));
        SrmCommonUtil.processEntry("srm_supplier", rows, "2", type, "seq", "");
        // The attachment collection is built on a row of a separate supplier and given two items
        // before being applied to row 1.
        DynamicObjectCollection files = newObj("srm_supplier")
                .getDynamicObjectCollection("scopeentity").addNew().getDynamicObjectCollection("attachmentfield");
        files.addNew();
        files.addNew();
        SrmCommonUtil.processEntry("srm_supplier", rows, "1", type, "attachmentfield", files);
        // No row has seq "5", yet the row count stays 2. The assertions below expect the second
        // row to end with seq 5 and longnumber "09".
        SrmCommonUtil.processEntry("srm_supplier", rows, "5", type, "longnumber", "09");
        assertEquals(2, rows.size());
        assertEquals("01.02", rows.get(0).getString("longnumber"));
        assertEquals(2, rows.get(0).getDynamicObjectCollection("attachmentfield").size());
        assertEquals(Arrays.asList(5, "09"), Arrays.asList(rows.get(1).getInt("seq"), rows.get(1).getString("longnumber")));
    }
}
