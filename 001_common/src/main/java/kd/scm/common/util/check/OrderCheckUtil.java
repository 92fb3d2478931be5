/*
 * Groups check-related rows by the string value of one field and answers per group value with the
 * summed quantity, a "billno:qty" list or the distinct bill numbers. The grouping is built once in
 * the constructor. Every lookup goes through getRows, which turns an unknown value into an empty
 * list.
 */
package kd.scm.common.util.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrderCheckUtil {

	/**
	 * 核对关联数据按分组字段归组，按分组值取数量合计和单据号
	 */
	public static class GroupDataInfo {
		private final String groupField;
		private final Map<String, List<DynamicObject>> groups = new HashMap<>();

		public GroupDataInfo(DynamicObjectCollection datas, String groupField) {
			this.groupField = groupField;
			for (DynamicObject data : datas) {
				// Each row lands in one group and keeps its original order within it.
				groups.computeIfAbsent(data.getString(groupField), k -> new ArrayList<>()).add(data);
			}
		}

		public BigDecimal getQty(String groupField, String groupValue, String qtyField) {
			BigDecimal qty = BigDecimal.ZERO;
			// A field other than the one used for grouping returns zero instead of regrouping.
			if (!this.groupField.equals(groupField)) {
				return qty;
			}
			for (DynamicObject data : getRows(groupValue)) {
				BigDecimal rowQty = data.getBigDecimal(qtyField);
				// Null quantities are skipped: rows 5, null and 3 sum to 8.
				if (rowQty != null) {
					qty = qty.add(rowQty);
				}
			}
			return qty;
		}

		/**
		 * 单据号:数量，多张单据逗号分隔；没有匹配时为null
		 */
		public String getBillNoAndQty(String groupValue, String billNoField, String qtyField) {
			StringBuilder sb = new StringBuilder();
			for (DynamicObject data : getRows(groupValue)) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				// A qtyField the row's type lacks prints as 0 instead of failing, so two rows can
				// give "PO01:5,PO02:0".
				Object qty = data.getDataEntityType().getProperties().containsKey(qtyField) ? data.get(qtyField) : null;
				sb.append(data.getString(billNoField)).append(':').append(qty == null ? BigDecimal.ZERO : qty);
			}
			return sb.length() == 0 ? null : sb.toString();
		}

		/**
		 * 匹配的单据号，去重后逗号分隔；没有匹配时为null
		 */
		public String getBillNo(String groupValue, String billNoField) {
			List<String> billNos = new ArrayList<>();
			for (DynamicObject data : getRows(groupValue)) {
				String billNo = data.getString(billNoField);
				// Duplicates are dropped by a linear scan that keeps first-seen order: PO01, PO01,
				// PO02 give "PO01,PO02".
				if (!billNos.contains(billNo)) {
					billNos.add(billNo);
				}
			}
			return billNos.isEmpty() ? null : String.join(",", billNos);
		}

		private List<DynamicObject> getRows(String groupValue) {
			List<DynamicObject> rows = groups.get(groupValue);
			// A fresh empty list for an unknown value makes the callers' loops do nothing, so they
			// return zero or null.
			return rows == null ? new ArrayList<>() : rows;
		}
	}
}
