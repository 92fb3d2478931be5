/*
 * Exercises SrmCommonValidator's checks on supplier registrations and sample bills, and uses the
 * save and addRow helpers of SrmSupChgUtilTest. Each registration test starts from
 * cleanRegistration, an unsaved registration that passes every check, then changes fields, rows or
 * stored records to cause one fault at a time. The validators answer with a map whose succed flag
 * gives the verdict and whose message collects one text per fault, so the tests assert on
 * substrings or on the exact text. Stored data the validators query is saved inside each test
 * before the call: suppliers, blacklist entries, users, parameters and change bills.
 */
package kd.scm.common.util;

import static kd.scm.common.util.SrmSupChgUtilTest.addRow;
import static kd.scm.common.util.SrmSupChgUtilTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SrmCommonValidatorTest {

    /**
     * Milliseconds in one day (86,400,000), used to shift dates by whole days from now: the
     * registration date nine days back, sample dates one to six days away.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private DynamicObject org;
    private DynamicObject cny;

    @Before
    public void setUp() {
        DataStore.reset();
        // The stored org and currency are what cleanRegistration puts in its org and curr fields,
        // so they must exist before any registration is built.
        org = save("bos_org", "name", "华南采购");
        cny = save("bd_currency", "name", "人民币");
    }

    private static DynamicObject newBill(String entity) {
        // Builds an unsaved object of the entity's type; nothing reaches the store unless a test
        // saves it.
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** A registration that passes every check. */
    private DynamicObject cleanRegistration() {
        DynamicObject reg = newBill("adm_supplierreg");
        reg.set("name", "丙公司");
        reg.set("societycreditcode", "91440300OK");
        reg.set("org", org);
        reg.set("curr", cny);
        reg.set("phone", "13800000001");
        reg.set("linkman", "张三");
        reg.set("regdate", new Date(System.currentTimeMillis() - 9 * DAY));
        // Exactly one default bank row; a second default row added later is what triggers the
        // single-default-bank fault.
        addRow(reg, "entry_bank", "account", "6222", "isdefault", true);
        // One contact row; clearing entry_link later gives the empty-contacts fault, and its
        // mobile equals the phone so validateLinkUserInfo can find a user holding that number.
        addRow(reg, "entry_link", "name1", "张三", "mobile1", "13800000001", "isdefault_link", true);
        // Ratios 60 and 40 total exactly 100, the highest total validateStockratio still accepts.
        addRow(reg, "regstockentry", "stockratio", new BigDecimal("60"));
        addRow(reg, "regstockentry", "stockratio", new BigDecimal("40"));
        return reg;
    }

    @Test
    public void supRegValidatorPassesACleanRegistrationAndListsEveryFault() {
        // A stored supplier already owns credit code 91440300DUP, and an audited blacklist entry
        // (auditstatus C) has a different number but the name the faulty registration reuses.
        save("srm_supplier", "name", "旧公司", "societycreditcode", "91440300DUP");
        save("srm_blackenterprise", "number", "91440300BAD", "name", "黑名单公司", "auditstatus", "C");
        // Neither stored record clashes with the clean values, so the result is success with an
        // empty message.
        Map<String, Object> clean = SrmCommonValidator.supRegValidator(new ExtendedDataEntity(cleanRegistration()));
        assertEquals(Boolean.TRUE, clean.get("succed"));
        assertEquals("", clean.get("message").toString());

        DynamicObject reg = cleanRegistration();
        // Each change below aims at one expected message: missing org, reused credit code,
        // blacklisted name, phone "abc", a second default bank row, no contacts, 35 provinces in
        // one scope row, and stock ratios totalling 60 + 40 + 0.1 = 100.1.
        reg.set("org", null);
        reg.set("societycreditcode", "91440300DUP");
        reg.set("name", "黑名单公司");
        reg.set("phone", "abc");
        addRow(reg, "entry_bank", "account", "6223", "isdefault", true);
        reg.getDynamicObjectCollection("entry_link").clear();
        DynamicObjectCollection provinces = addRow(reg, "scopeentity", "seq", 1).getDynamicObjectCollection("province");
        for (int i = 0; i < 35; i++) {
            provinces.addNew().set("fbasedataid_id", 1L + i);
        }
        addRow(reg, "regstockentry", "stockratio", new BigDecimal("0.1"));
        Map<String, Object> result = SrmCommonValidator.supRegValidator(new ExtendedDataEntity(reg));
        assertEquals(Boolean.FALSE, result.get("succed"));
        String message = result.get("message").toString();
        // All faults appear in the one message, so the validator keeps checking after the first
        // failure.
        for (String expected : new String[]{"注册审批单位 不能为空", "信用代码：91440300DUP已被注册", "企业 ：91440300DUP黑名单公司已被纳入黑名单",
            "账号(手机/邮箱) 无效", "只能设置一个默认银行", "联系人信息 不能为空", "供货范围第1行省级地区数量不应超过34个",
            "持股比列大于100%"}) {
            assertTrue(expected + " in " + message, message.contains(expected));
        }
        // The blacklist entry is matched by name; its number differs, so the message must not say
        // the credit code itself is blacklisted.
        assertFalse(message.contains("信用代码：91440300DUP已被纳入黑名单"));

        // no account, contact rows present: reported, not a crash
        DynamicObject noAccount = cleanRegistration();
        // A null phone while contact rows exist is reported as an invalid account instead of
        // throwing.
        noAccount.set("phone", null);
        assertTrue(SrmCommonValidator.supRegValidator(new ExtendedDataEntity(noAccount)).get("message").toString()
                .contains("账号(手机/邮箱) 无效"));
        // a pending change bill with the same name is reported, whatever other pending rows say
        DynamicObject change = newBill("adm_supchange");
        // Billstatus C with cfmstatus A is the pending state tested here; one of the two name rows
        // equals the clean registration's name, which is enough for the pending-change message.
        change.set("billstatus", "C");
        change.set("cfmstatus", "A");
        addRow(change, "entryentity", "fieldname", "name", "newvalue", "丙公司");
        addRow(change, "entryentity", "fieldname", "name", "newvalue", "丁公司");
        SaveServiceHelper.save(new DynamicObject[]{change});
        assertTrue(SrmCommonValidator.supRegValidator(new ExtendedDataEntity(cleanRegistration())).get("message").toString()
                .contains("存在待处理状态下相同名称的注册资料变更单"));
    }

    @Test
    public void aptitudeMustInputValidateFollowsTheSwitchAndReportsMissingTypes() {
        DynamicObject reg = cleanRegistration();
        Map<String, Object> off = SrmCommonValidator.aptitudeMustInputValidate(new ExtendedDataEntity(reg));
        // With no enableNewQualification parameter stored the check is skipped, and the map holds
        // only succed=true.
        assertEquals("{succed=true}", off.toString());

        save("pur_updateparamconfig", "paramkey", "enableNewQualification", "paramvalue", "Y");
        DynamicObject maker = save("bos_assistantdata_detail", "name", "生产商");
        DynamicObject licence = save("bos_assistantdata_detail", "name", "营业执照");
        DynamicObject iso = save("bos_assistantdata_detail", "name", "ISO9001");
        DynamicObject other = save("bos_assistantdata_detail", "name", "其他");
        // Three enabled configs for the maker group, two of them required; the required config for
        // "other" is disabled (enable 0), so only the licence and ISO9001 count as required.
        save("bd_qualification_config", "group", maker, "qfttype", licence, "required", true, "enable", "1");
        save("bd_qualification_config", "group", maker, "qfttype", iso, "required", true, "enable", "1");
        save("bd_qualification_config", "group", maker, "qfttype", other, "required", false, "enable", "1");
        save("bd_qualification_config", "group", maker, "qfttype", other, "required", true, "enable", "0");
        // The registration supplies only the licence for the maker group.
        addRow(reg, "entry_aptitude", "companytype", maker, "aptitudetype1", licence);
        Map<String, Object> on = SrmCommonValidator.aptitudeMustInputValidate(new ExtendedDataEntity(reg));
        assertEquals(Boolean.FALSE, on.get("succed"));
        // quatypeMap holds the two required types; omissionMap holds the one missing type, keyed
        // by the ISO9001 record's pk and mapped to the group that needs it.
        assertEquals(2, ((Map<?, ?>) on.get("quatypeMap")).size());
        Map<?, ?> omission = (Map<?, ?>) on.get("omissionMap");
        assertEquals(1, omission.size());
        assertEquals("生产商", ((DynamicObject) omission.get(iso.getPkValue())).getString("name"));
    }

    @Test
    public void validateStockratioAllowsUpToHundredPercent() {
        DynamicObject reg = cleanRegistration();
        DynamicObjectCollection stock = reg.getDynamicObjectCollection("regstockentry");
        // Null rows pass, the clean rows total 100 and pass, and one more 0.01 makes 100.01 and
        // fails, so the limit is inclusive.
        assertTrue(SrmCommonValidator.validateStockratio(null));
        assertTrue(SrmCommonValidator.validateStockratio(stock));
        addRow(reg, "regstockentry", "stockratio", new BigDecimal("0.01"));
        assertFalse(SrmCommonValidator.validateStockratio(stock));
    }

    @Test
    public void validateLinkUserInfoReportsNoContactsAndAccountsOfEnabledUsers() {
        DynamicObject reg = cleanRegistration();
        Map<String, Object> result = new HashMap<>();
        result.put("succed", true);
        // The map is seeded with earlier text to show that faults are appended after it, not
        // written over it.
        result.put("message", "前文;");
        SrmCommonValidator.validateLinkUserInfo(new ExtendedDataEntity(reg), result);
        // TreeMap orders the keys so toString is stable; no user has the contact's mobile yet, so
        // the map is unchanged.
        assertEquals("{message=前文;, succed=true}", new java.util.TreeMap<>(result).toString());

        // A disabled user (enable 0) with the same phone is ignored; only the enabled one saved
        // next makes the check fail.
        save("bos_user", "name", "停用", "phone", "13800000001", "enable", "0");
        SrmCommonValidator.validateLinkUserInfo(new ExtendedDataEntity(reg), result);
        assertEquals(Boolean.TRUE, result.get("succed"));
        save("bos_user", "name", "李四", "phone", "13800000001", "enable", "1");
        SrmCommonValidator.validateLinkUserInfo(new ExtendedDataEntity(reg), result);
        assertEquals(Boolean.FALSE, result.get("succed"));
        // The fault text follows the seeded prefix and ends with a newline.
        assertEquals("前文;联系人信息页签-->联系人信息注册账号邮箱或手机号已在系统存在对应人员信息\n", result.get("message").toString());

        reg.getDynamicObjectCollection("entry_link").clear();
        Map<String, Object> empty = new HashMap<>();
        // An empty map works too: with no contact rows the method puts both succed=false and the
        // message into it.
        SrmCommonValidator.validateLinkUserInfo(new ExtendedDataEntity(reg), empty);
        assertEquals(Boolean.FALSE, empty.get("succed"));
        assertEquals("联系人信息页签-->联系人信息 不能为空。\n", empty.get("message").toString());
    }

    @Test
    public void sampleDateValidatorChecksTheChosenDateAndEmptyRowsAreRemoved() {
        DynamicObject sample = newBill("srm_sample");
        long now = System.currentTimeMillis();
        // Row 1 has only an arrival date; row 2 breaks every rule (send today, arrival a day after
        // send, test a day before today); row 3 is valid (send +5 days, arrival +4, test +6).
        addRow(sample, "entryentity", "arrivaldate", new Date(now));
        addRow(sample, "entryentity", "senddate", new Date(now), "arrivaldate", new Date(now + DAY),
                "testdate", new Date(now - DAY));
        addRow(sample, "entryentity", "senddate", new Date(now + 5 * DAY), "arrivaldate", new Date(now + 4 * DAY),
                "testdate", new Date(now + 6 * DAY));
        DynamicObjectCollection rows = sample.getDynamicObjectCollection("entryentity");
        // Only row 2 is reported for senddate, because today is not after today; row 1 has no send
        // date and is not reported. Row numbers in messages are 1-based positions.
        assertEquals("第2行要求送样时间必须大于今天。\n", SrmCommonValidator.sampleDateValidator(rows, "senddate").get("message").toString());
        // Row 2 arrives one day after its send date and fails; row 3 arrives a day before its send
        // date and passes.
        assertEquals("第2行确认到货时间必须小于或等于要求送样时间。\n",
                SrmCommonValidator.sampleDateValidator(rows, "arrivaldate").get("message").toString());
        Map<String, Object> test = SrmCommonValidator.sampleDateValidator(rows, "testdate");
        assertEquals(Boolean.FALSE, test.get("succed"));
        // Row 2's test date lies before both its arrival and send dates; the arrival check is
        // reported first.
        assertEquals("第2行样品测试时间必须大于或等于确认到货时间。\n第2行样品测试时间必须大于或等于样品送样时间。\n", test.get("message").toString());
        // Removing index 1, the second row, leaves only rows that pass; an empty collection also
        // yields just succed=true.
        rows.remove(1);
        assertEquals(Boolean.TRUE, SrmCommonValidator.sampleDateValidator(rows, "testdate").get("succed"));
        assertEquals("{succed=true}", SrmCommonValidator.sampleDateValidator(new DynamicObjectCollection(), "senddate").toString());

        DynamicObject reg = cleanRegistration();
        addRow(reg, "entry_bank", "account", " ");
        addRow(reg, "entry_bank", "account", "6223");
        // The whitespace-only account counts as empty and its row is removed; rows 6222 and 6223
        // stay in their order.
        SrmCommonValidator.emptyEntryRowByKeyFild(new AbstractFormDataModel(reg), "entry_bank", "account");
        DynamicObjectCollection bank = reg.getDynamicObjectCollection("entry_bank");
        assertEquals(2, bank.size());
        assertEquals("6223", bank.get(1).getString("account"));
    }
}
