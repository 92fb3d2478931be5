package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectUtil {

	/**
	 * 分录行号按顺序重排为 1..n
	 */
	public static void setBillEntrySeq(DynamicObject bill, String entryKey) {
		DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).set("seq", i + 1);
		}
	}
}
