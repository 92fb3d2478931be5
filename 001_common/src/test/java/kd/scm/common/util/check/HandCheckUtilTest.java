/*
 * Exercises HandCheckUtil, which turns purchase detail rows into the entry, cache and sum data of
 * the pur_ordercheck check form and writes confirmed amounts back to source bills. buildMatchData
 * and buildUnMatchData store rows in a PageCache grouped by a key built from GROUP_BY, and
 * fillMatchData totals cached rows into sum entry rows. buildVirtualData fills org and actual bill
 * number, writeBackSrcBill adds or takes off confirmed quantity and amount on audit and unaudit,
 * and getVerifyRowMessage checks whether selected lines may still go into a check bill. Most calls
 * pass a suffix, here 4, that ends each detail field key, such as qty4 and outqty4.
 */
package kd.scm.common.util.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.PageCache;
import kd.bos.orm.DataStore;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.common.util.CommonUtil;
import standin.fi.ap.CheckVerifyResultService;

public class HandCheckUtilTest {
	/**
	 * Details are grouped by material name; a group key is each value followed by -, e.g. 螺丝-.
	 */
	private static final String[] GROUP_BY = { "materialname" };
	/**
	 * The aliases give the util short field names such as qty and taxprice in each query row.
	 */
	private static final String DETAIL_SELECT = "billno,materialentry.id entryid,materialentry.srcentryid srcentryid,materialentry.materialname materialname,"
			+ "materialentry.materialnameold materialnameold,materialentry.qty qty,materialentry.taxprice taxprice,"
			+ "materialentry.taxamount taxamount,materialentry.dctrate dctrate,"
			+ "materialentry.amtprecision amtprecision,materialentry.priceprecision priceprecision";

	@Before
	public void setUp() {
		DataStore.reset();
	}

	private static DynamicObject newBill(String entity, String billNo) {
		DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
		bill.set("billno", billNo);
		return bill;
	}

	private static DynamicObject save(DynamicObject bill) {
		SaveServiceHelper.save(new DynamicObject[] { bill });
		return bill;
	}

	private static DynamicObject addRow(DynamicObject bill, String entry, Object... fieldValues) {
		DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
		for (int i = 0; i < fieldValues.length; i += 2) {
			row.set((String) fieldValues[i], fieldValues[i + 1]);
		}
		return row;
	}

	private static void addDetail(DynamicObject bill, String name, String qty, String taxPrice, String taxAmount) {
		// Each detail's srcentryid is S- plus its name, which shows up in the material group key,
		// and both amount and price precision are 2.
		addRow(bill, "materialentry", "srcentryid", "S-" + name, "materialname", name, "qty", new BigDecimal(qty), "taxprice",
				new BigDecimal(taxPrice), "taxamount", new BigDecimal(taxAmount), "amtprecision", 2, "priceprecision", 2);
	}

	private static List<DynamicObject> details(String billNo) {
		// Reads one bill's details as flat query rows, the form the build methods take.
		return new ArrayList<>(QueryServiceHelper.query("test_purdetail", DETAIL_SELECT,
				new QFilter[] { new QFilter("billno", "=", billNo) }));
	}

	/**
	 * Indexes cached rows by materialname4; a later row with the same name would replace an
	 * earlier one.
	 */
	private static Map<String, Map<String, Object>> byName(List<Map<String, Object>> rows) {
		Map<String, Map<String, Object>> result = new HashMap<>();
		for (Map<String, Object> row : rows) {
			result.put((String) row.get("materialname4"), row);
		}
		return result;
	}

	private static void assertNum(String expected, Object actual) {
		// compareTo ignores scale, so 10 equals 10.00, and getBigDecimalPro lets the check accept
		// a cached value of another type.
		assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo(CommonUtil.getBigDecimalPro(actual)));
	}

	private static AbstractFormDataModel checkModel() {
		// A fresh, empty check form model for each call.
		return new AbstractFormDataModel("pur_ordercheck");
	}

	@Test
	public void buildMatchDataCachesMatchedRowsByGroup() {
		DynamicObject bill = newBill("test_purdetail", "IN-1");
		addDetail(bill, "螺丝", "10", "2.5", "25");
		addDetail(bill, "螺母", "10", "2.5", "25");
		addDetail(bill, "垫片", "-3", "1", "-3");
		save(bill);
		DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
		// Each triple is the relation billno, the index of the detail row it points at, and its
		// quantity; the relation's srcentryid is that detail row's pk. 螺丝 gets 6 + 4, 螺母 4 of 10,
		// 垫片 3 against -3.
		for (Object[] rel : new Object[][] { { "R1", 0, "6" }, { "R2", 0, "4" }, { "R3", 1, "4" }, { "R4", 2, "3" } }) {
			DynamicObject relBill = newBill("test_relation", (String) rel[0]);
			addRow(relBill, "materialentry", "srcentryid", rows.get((Integer) rel[1]).getPkValue().toString(), "qty",
					new BigDecimal((String) rel[2]));
			save(relBill);
		}
		// qty is selected twice, the second time as salQty.
		DynamicObjectCollection relations = QueryServiceHelper.query("test_relation",
				"billno,materialentry.srcentryid srcentryid,materialentry.qty qty,materialentry.qty salQty", null);
		PageCache cache = new PageCache();

		// Suffix 4 ends each output key (outqty4, groupkey4), and entryentity4 names the target
		// entry.
		HandCheckUtil.buildMatchData(checkModel(), cache, details("IN-1"), relations, "entryentity4", GROUP_BY, "4");

		assertEquals(new HashSet<>(Arrays.asList("螺丝-", "螺母-", "垫片-")),
				new HashSet<>(HandCheckUtil.getGroupKeyCache(cache)));
		Map<String, Map<String, Object>> result = byName(HandCheckUtil.getAllDetailCache(cache));
		Map<String, Object> full = result.get("螺丝");
		// Fully matched: 6 + 4 = 10 of 10, so diffqty 0, out amount 10 x 2.5 = 25 and status 1;
		// matchdetail lists billno:qty per relation and outbillno the billnos.
		assertNum("10", full.get("outqty4"));
		assertNum("0", full.get("diffqty4"));
		assertNum("25", full.get("outtaxamount4"));
		assertEquals("1", full.get("checkstatus4"));
		assertEquals("R1:6,R2:4", full.get("matchdetail4"));
		assertEquals("R1,R2", full.get("outbillno4"));
		assertEquals("螺丝-", full.get("groupkey4"));
		// each row carries its own material dimension
		assertEquals("S-螺丝-", full.get("materialgroupkey4"));
		assertNum("2.5", full.get("taxprice4"));

		Map<String, Object> partial = result.get("螺母");
		// Partly matched: 4 of 10 gives diffqty 4 - 10 = -6, cfmamt 4 x 2.5 = 10, diffamt 10 - 25
		// = -15 and status 2.
		assertNum("4", partial.get("cfmqty4"));
		assertNum("-6", partial.get("diffqty4"));
		assertEquals("2", partial.get("checkstatus4"));
		assertNum("10", partial.get("cfmamt4"));
		assertNum("-15", partial.get("diffamt4"));
		assertEquals("S-螺母-", partial.get("materialgroupkey4"));

		Map<String, Object> ret = result.get("垫片");
		// The return row's out quantity takes the detail's negative sign, -3, and still counts as
		// fully matched.
		assertNum("-3", ret.get("outqty4"));
		assertEquals("1", ret.get("checkstatus4"));
		assertEquals(1, HandCheckUtil.getDetailCache(cache, "垫片-").size());
		// An unknown group gives an empty list.
		assertTrue(HandCheckUtil.getDetailCache(cache, "无此分组-").isEmpty());
	}

	@Test
	public void buildUnMatchDataKeepsQuantityAndAmount() {
		DynamicObject bill = newBill("test_purdetail", "IN-2");
		addDetail(bill, "螺丝", "8", "2.5", "20");
		save(bill);
		PageCache cache = new PageCache();

		// Without relations each detail confirms itself: cfmqty 8 and cfmamt 20 equal its own
		// quantity and amount, diffamt is 0, status is 1, and no out fields are written.
		HandCheckUtil.buildUnMatchData(checkModel(), cache, details("IN-2"), "entryentity4", GROUP_BY, "4");

		Map<String, Map<String, Object>> result = byName(HandCheckUtil.getAllDetailCache(cache));
		Map<String, Object> row = result.get("螺丝");
		assertNum("8", row.get("cfmqty4"));
		assertNum("20", row.get("cfmamt4"));
		assertNum("0", row.get("diffamt4"));
		assertEquals("1", row.get("checkstatus4"));
		assertFalse(row.containsKey("outqty4"));
	}

	@Test
	public void fillMatchDataTotalsPerGroup() {
		List<Map<String, Object>> cached = new ArrayList<>();
		// Cached rows: two for A- (qty 2 + 3, amounts 5 + 7.5, the 7.5 a Double), one for B-, and
		// one with no group key.
		for (Object[] values : new Object[][] { { "A-", "2", "5" }, { "A-", "3", 7.5 }, { "B-", "1", "1" },
				{ null, "9", "9" } }) {
			Map<String, Object> row = new HashMap<>();
			row.put("groupkey4", values[0]);
			row.put("inqty4", values[1]);
			row.put("intaxamount4", values[2]);
			row.put("outqty4", "1");
			row.put("outtaxamount4", "2");
			cached.add(row);
		}
		AbstractFormDataModel model = checkModel();
		// Sum rows A-, B- and C-; C- has no cached rows, and the null-key row has no sum row.
		for (String key : new String[] { "A-", "B-", "C-" }) {
			addRow(model.getDataEntity(), "sumentryentity", "groupkey", key);
		}

		// false fills the in totals: A- 5 and 12.5, B- 1, C- 0.
		HandCheckUtil.fillMatchData(model, cached, "4", false);
		DynamicObjectCollection sums = model.getEntryEntity("sumentryentity");
		assertNum("5", sums.get(0).get("inqty"));
		assertNum("12.5", sums.get(0).get("intaxamount"));
		assertNum("1", sums.get(1).get("inqty"));
		assertNum("0", sums.get(2).get("inqty"));

		// true fills the out totals from the same rows: A- 1 + 1 = 2 and 2 + 2 = 4.
		HandCheckUtil.fillMatchData(model, cached, "4", true);
		assertNum("2", sums.get(0).get("outqty"));
		assertNum("4", sums.get(0).get("outtaxamount"));
	}

	@Test
	public void buildVirtualDataFillsOrgAndActualBillNo() {
		DynamicObject org = save(newOrg("收货组织"));
		DynamicObject initial = newBill("pur_instock_initial", "INIT-1");
		// The linked initial row's srcinsentryid S2 equals the srcentryid of ACT-2's row, the only
		// value the two bills share; the other initial row has an empty srcinsentryid.
		DynamicObject linked = addRow(initial, "materialentry", "poentryid", "P1", "srcentryid", "S1",
				"srcinsentryid", "S2");
		addRow(initial, "materialentry", "poentryid", "P3", "srcentryid", "S3", "srcinsentryid", "");
		save(initial);
		DynamicObject actual = newBill("pur_instock_initial", "ACT-2");
		actual.set("org", org.getPkValue());
		addRow(actual, "materialentry", "poentryid", "P2", "srcentryid", "S2", "srcinsentryid", "");
		save(actual);
		String linkedId = linked.getPkValue().toString();

		List<Map<String, Object>> details = new ArrayList<>();
		// Three details: the linked initial row, an initial row with an unknown entry id, and a
		// receipt row that names the linked id but has another source type.
		for (String[] values : new String[][] { { "pur_instock_initial", "P1", linkedId },
				{ "pur_instock_initial", "P2", "x" }, { "pur_receipt", "P3", linkedId } }) {
			Map<String, Object> row = new HashMap<>();
			row.put("srcbilltype4", values[0]);
			row.put("poentryid4", values[1]);
			row.put("entryid4", values[2]);
			details.add(row);
		}
		// Only the first detail gets the actual bill's org and billno; the other two get no
		// actbillno4.
		HandCheckUtil.buildVirtualData(details, "pur_instock_initial", "4");
		assertEquals(org.getPkValue(), details.get(0).get("invorg4"));
		assertEquals("ACT-2", details.get(0).get("actbillno4"));
		assertNull(details.get(1).get("actbillno4"));
		assertNull(details.get(2).get("actbillno4"));

		AbstractFormDataModel model = checkModel();
		for (Map<String, Object> detail : details) {
			addRow(model.getDataEntity(), "entryentity4", "srcbilltype4", detail.get("srcbilltype4"), "poentryid4",
					detail.get("poentryid4"), "entryid4", detail.get("entryid4"));
		}
		// The model overload fills the same fields on entry rows, with the org as an object and an
		// empty string rather than null where nothing is found.
		HandCheckUtil.buildVirtualData(model, "pur_instock_initial", "entryentity4");
		DynamicObjectCollection rows = model.getEntryEntity("entryentity4");
		assertEquals("收货组织", rows.get(0).getDynamicObject("invorg4").getString("name"));
		assertEquals("ACT-2", rows.get(0).getString("actbillno4"));
		assertTrue(rows.get(2).getString("actbillno4").isEmpty());
	}

	private static DynamicObject newOrg(String name) {
		DynamicObject org = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_org"));
		org.set("name", name);
		return org;
	}

	@Test
	public void writeBackSrcBillAddsAndTakesOffConfirmedQuantities() {
		DynamicObject receipt = newBill("pur_receipt", "RC-1");
		DynamicObject entry = addRow(receipt, "materialentry", "qty", new BigDecimal("10"));
		save(receipt);
		DynamicObject returned = newBill("pur_receipt", "RC-2");
		DynamicObject returnEntry = addRow(returned, "materialentry", "qty", new BigDecimal("-2"));
		save(returned);

		DynamicObject check = checkModel().getDataEntity();
		// Two lines on the 10-unit receipt (6/15 and 4/10), one on the -2 return (-2/-5), and one
		// without source fields.
		for (Object[] line : new Object[][] { { receipt, entry, "6", "15" }, { receipt, entry, "4", "10" },
				{ returned, returnEntry, "-2", "-5" }, { null, null, "1", "1" } }) {
			DynamicObject row = addRow(check, "entryentity4", "qty4", new BigDecimal((String) line[2]), "taxamount4",
					new BigDecimal((String) line[3]));
			// The last line has no source and is skipped without error.
			if (line[0] != null) {
				row.set("srcbilltype4", "pur_receipt");
				row.set("srcbillid4", ((DynamicObject) line[0]).getPkValue().toString());
				row.set("srcentryid4", ((DynamicObject) line[1]).getPkValue().toString());
			}
		}

		HandCheckUtil.writeBackSrcBill(new DynamicObject[] { check }, "audit", "entryentity4", "4");
		// audit adds lines per source row: 6 + 4 = 10 and 15 + 10 = 25; the return keeps its
		// negative values.
		assertConfirmed(receipt, "10", "25");
		assertConfirmed(returned, "-2", "-5");

		HandCheckUtil.writeBackSrcBill(new DynamicObject[] { check }, "unaudit", "entryentity4", "4");
		// unaudit takes the same amounts off, back to 0.
		assertConfirmed(receipt, "0", "0");
		assertConfirmed(returned, "0", "0");
	}

	@Test
	public void writeBackSrcBillReachesInStockAndReturnBills() {
		DynamicObject check = checkModel().getDataEntity();
		List<DynamicObject> bills = new ArrayList<>();
		// One bill of each of the four source types, each with a 3-unit line worth 6.
		for (String type : new String[] { "pur_receipt", "pur_instock", "pur_return", "pur_receipt_return" }) {
			DynamicObject bill = newBill(type, type);
			DynamicObject entry = addRow(bill, "materialentry", "qty", new BigDecimal("3"));
			bills.add(save(bill));
			addRow(check, "entryentity4", "qty4", new BigDecimal("3"), "taxamount4", new BigDecimal("6"), "srcbilltype4", type,
					"srcbillid4", bill.getPkValue().toString(), "srcentryid4", entry.getPkValue().toString());
		}

		HandCheckUtil.writeBackSrcBill(new DynamicObject[] { check }, "audit", "entryentity4", "4");
		for (DynamicObject bill : bills) {
			assertConfirmed(bill, "3", "6");
		}
	}

	private static void assertConfirmed(DynamicObject bill, String qty, String amount) {
		// Reloads the bill so the stored values are checked, not the in-memory copy.
		DynamicObject row = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName())
				.getDynamicObjectCollection("materialentry").get(0);
		assertNum(qty, row.get("confirmqty"));
		assertNum(amount, row.get("confirmamount"));
	}

	private static List<DynamicObject> pushedCheckLines(DynamicObject receive) {
		PushArgs args = new PushArgs();
		args.setSourceEntityNumber("im_purreceivebill");
		args.setTargetEntityNumber("pur_ordercheck");
		args.setSelectedRows(Collections.singletonList(new ListSelectedRow(receive.getPkValue())));
		// Pushes the receive bill through conversion into a saved check bill and takes the first
		// target id; next() throws if no bill was made.
		Object checkId = ConvertServiceHelper.pushAndSave(args).getTargetBillIds().iterator().next();
		List<DynamicObject> lines = new ArrayList<>(
				BusinessDataServiceHelper.loadSingle(checkId, "pur_ordercheck").getDynamicObjectCollection("entryentity4"));
		for (DynamicObject line : lines) {
			// Set on the loaded copies only, giving each line the source type and entry id the
			// verification reads.
			line.set("srcbilltype4", "pur_receipt");
			line.set("entryid4", line.getPkValue().toString());
		}
		return lines;
	}

	@Test
	public void verifyRowMessageChecksLinksAndVerification() {
		DynamicObject receive = newBill("im_purreceivebill", "RB-1");
		addRow(receive, "billentry", "qty", BigDecimal.ONE);
		save(receive);
		List<DynamicObject> lines = pushedCheckLines(receive);
		DynamicObject unlinked = newBill("im_purreceivebill", "RB-2");
		addRow(unlinked, "billentry", "qty", BigDecimal.ONE);
		save(unlinked);
		// This line points at a receive bill that was never pushed, so no check bill links to it.
		DynamicObject orphan = addRow(checkModel().getDataEntity(), "entryentity4", "srcbilltype4", "pur_receipt",
				"srcbillid4", unlinked.getPkValue().toString(), "entryid4", "1", "srcentryid4",
				unlinked.getDynamicObjectCollection("billentry").get(0).getPkValue().toString());

		// without the in-platform integration nothing is checked
		assertEquals(Boolean.TRUE, HandCheckUtil.getVerifyRowMessage(Collections.singletonList(orphan), "4").get("succed"));

		// An enabled scm_apiconfig of type CQSCM turns the checks on.
		DynamicObject config = new DynamicObject(EntityMetadataCache.getDataEntityType("scm_apiconfig"));
		config.set("type", "CQSCM");
		config.set("enable", Boolean.TRUE);
		save(config);
		assertEquals(Boolean.TRUE, HandCheckUtil.getVerifyRowMessage(lines, "4").get("succed"));

		Map<String, Object> noLink = HandCheckUtil.getVerifyRowMessage(Collections.singletonList(orphan), "4");
		assertEquals(Boolean.FALSE, noLink.get("succed"));
		assertEquals("选择的数据已经失效，无法生成对账单，请刷新后再操作", noLink.get("message"));

		// A verify record marking the pushed receive bill as verifying makes its lines fail.
		DynamicObject verifying = new DynamicObject(EntityMetadataCache.getDataEntityType("ap_verifyrecord"));
		verifying.set("entitynumber", "im_purreceivebill");
		verifying.set("billid", receive.getPkValue());
		verifying.set("verifying", Boolean.TRUE);
		save(verifying);
		assertEquals(Boolean.FALSE, HandCheckUtil.getVerifyRowMessage(lines, "4").get("succed"));

		// With the fi/ap service unregistered the call fails inside and the method returns its
		// error message; finally registers it again for later tests.
		DispatchServiceHelper.unregister("fi", "ap", "CheckVerifyResultService");
		try {
			assertEquals("检查数据是否可以生成对账单发生异常，请稍后再试",
					HandCheckUtil.getVerifyRowMessage(lines, "4").get("message"));
		} finally {
			DispatchServiceHelper.register("fi", "ap", "CheckVerifyResultService", new CheckVerifyResultService());
		}
	}

	@Test
	public void maxCheckRowGroupKeyAndPut2Map() {
		// Unset gives the default 10000, an Integer 200 is used, the String "200" is not accepted
		// and falls back to 10000, and the parameter is cleared afterwards.
		assertEquals(Integer.valueOf(10000), HandCheckUtil.getMaxCheckRow("pur_ordercheck", "maxcheckrow"));
		SystemParamServiceHelper.setBillParameter("pur_ordercheck", "maxcheckrow", 200);
		assertEquals(Integer.valueOf(200), HandCheckUtil.getMaxCheckRow("pur_ordercheck", "maxcheckrow"));
		SystemParamServiceHelper.setBillParameter("pur_ordercheck", "maxcheckrow", "200");
		assertEquals(Integer.valueOf(10000), HandCheckUtil.getMaxCheckRow("pur_ordercheck", "maxcheckrow"));
		SystemParamServiceHelper.setBillParameter("pur_ordercheck", "maxcheckrow", null);

		DynamicObject org = save(newOrg("组织"));
		DynamicObject bill = newBill("pur_instock_initial", "B-1");
		bill.set("org", org);
		String[] groupBy = { "billno", "org" };
		// Each group field value is followed by -: the billno, then the org's pk for an object
		// field; a missing org prints null, and a null bill gives null.
		assertEquals("B-1-" + org.getPkValue() + "-", HandCheckUtil.getGroupKey(bill, groupBy));
		assertEquals("B-2-null-", HandCheckUtil.getGroupKey(newBill("pur_instock_initial", "B-2"), groupBy));
		assertNull(HandCheckUtil.getGroupKey(null, GROUP_BY));

		Map<String, List<Map<String, Object>>> groups = new HashMap<>();
		// put2Map appends to the list under the key and creates it on first use, so A- ends with
		// two rows; a null key is kept like any other.
		HandCheckUtil.put2Map("A-", groups, Collections.singletonMap("k", 1));
		HandCheckUtil.put2Map("A-", groups, Collections.singletonMap("k", 2));
		HandCheckUtil.put2Map(null, groups, Collections.singletonMap("k", 3));
		assertEquals(2, groups.get("A-").size());
		assertEquals(1, groups.get(null).size());
	}
}
