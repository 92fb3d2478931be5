/*
 * Two steps of batch checking. fillMatchRowData writes per-group quantity and tax amount totals
 * into a form entry's rows. writeBackSrcBill adds or subtracts checked quantities and amounts on
 * the source bills' material entry rows, then saves them. The two share no state, and only the
 * second loads and saves bills.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BatchCheckUtil {
	// 源单分录及回写的核对数量、核对金额
	private static final String SRC_ENTRY_KEY = "materialentry";
	private static final String CONFIRM_QTY = "confirmqty";
	private static final String CONFIRM_AMOUNT = "confirmamount";

	/**
	 * 把各分组的数量、金额合计写到汇总分录中分组号相同的行
	 */
	public static void fillMatchRowData(IDataModel model, Map<String, BigDecimal> qtyData,
			Map<String, BigDecimal> taxAmtData, String entryKey, String suffix, String qtyKey, String taxAmountKey,
			String checkStatus, boolean isPurApp) {
		DynamicObjectCollection rows = model.getEntryEntity(entryKey);
		// Rows are matched by their group key; a row whose key is missing from qtyData keeps its
		// values.
		for (int i = 0; i < rows.size(); i++) {
			String groupKey = rows.get(i).getString("groupkey" + suffix);
			if (qtyData.containsKey(groupKey)) {
				model.setValue(qtyKey + suffix, qtyData.get(groupKey), i);
				// The amount is read from taxAmtData under the same key, so a key missing there
				// sets the amount to null.
				model.setValue(taxAmountKey + suffix, taxAmtData.get(groupKey), i);
			}
		}
	}

	/**
	 * 核对确认的数量、金额回写到源单分录：负数行所在单据按负数回写，反向操作(删除、反审核)扣回
	 */
	public static void writeBackSrcBill(String srcBillType, List<Long> billIds, List<Long> entryIds,
			Map<Long, BigDecimal> qtyMap, Map<Long, BigDecimal> amtMap, String operate, List<Long> negativeBillIds) {
		// No bill ids means no load and no save.
		if (billIds.isEmpty()) {
			return;
		}
		boolean reverse = WriteBackUtil.isReverseOperate(operate);
		DynamicObject[] bills = BusinessDataServiceHelper.load(srcBillType,
				"id," + SRC_ENTRY_KEY + "." + CONFIRM_QTY + "," + SRC_ENTRY_KEY + "." + CONFIRM_AMOUNT,
				new QFilter[] { new QFilter("id", "in", billIds) });
		for (DynamicObject bill : bills) {
			BigDecimal sign = BigDecimal.ONE;
			// The sign flips when exactly one of "the bill is negative" and "the operation is
			// reverse" holds. For example, a normal bill under a reverse operation turns qty 5
			// into -5, while a negative bill under a reverse operation adds back +5.
			if (negativeBillIds.contains((Long) bill.getPkValue()) != reverse) {
				sign = sign.negate();
			}
			for (DynamicObject entry : bill.getDynamicObjectCollection(SRC_ENTRY_KEY)) {
				Long entryId = (Long) entry.getPkValue();
				// Rows not listed in entryIds, or with no quantity in qtyMap, keep their confirmed
				// totals.
				if (!entryIds.contains(entryId) || qtyMap.get(entryId) == null) {
					continue;
				}
				// Adds to the stored totals; amtMap is expected to hold an amount for every entry
				// id that has a quantity.
				entry.set(CONFIRM_QTY, entry.getBigDecimal(CONFIRM_QTY).add(qtyMap.get(entryId).multiply(sign)));
				entry.set(CONFIRM_AMOUNT, entry.getBigDecimal(CONFIRM_AMOUNT).add(amtMap.get(entryId).multiply(sign)));
			}
		}
		// All loaded bills are saved together, once every row has been updated.
		SaveServiceHelper.save(bills);
	}
}
