package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectUtil {

	/**
	 * 主键在 ids 中的对象, 保持原顺序
	 */
	public static List<DynamicObject> getDataByIdList(List<DynamicObject> objs, List<Object> ids) {
		Set<String> idSet = new HashSet<>();
		for (Object id : ids) {
			idSet.add(String.valueOf(id));
		}
		List<DynamicObject> result = new ArrayList<>();
		for (DynamicObject obj : objs) {
			if (idSet.contains(String.valueOf(obj.getPkValue()))) {
				result.add(obj);
			}
		}
		return result;
	}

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
