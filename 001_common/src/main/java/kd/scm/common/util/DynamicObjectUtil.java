/*
 * Helpers over DynamicObject data: filtering a list by primary key, listing the property names of
 * an object or entry type, and renumbering an entry's seq field. None of them touches storage;
 * setBillEntrySeq changes the bill in memory only.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectUtil {

	/**
	 * 主键在 ids 中的对象, 保持原顺序
	 */
	public static List<DynamicObject> getDataByIdList(List<DynamicObject> objs, List<Object> ids) {
		// Ids are compared as text, so Long 100 and String "100" match the same object; duplicate
		// ids collapse into one in the set.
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
	 * 对象的属性名(键与值都是属性名)
	 */
	public static Map<String, String> getDynamicObjectKeyMap(DynamicObject obj) {
		// LinkedHashMap keeps the properties in the order the type lists them.
		Map<String, String> keyMap = new LinkedHashMap<>();
		for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
			keyMap.put(property.getName(), property.getName());
		}
		return keyMap;
	}

	/**
	 * 分录类型的属性名
	 */
	public static List<String> getEntryentityProperties(DynamicObjectType entryType) {
		List<String> names = new ArrayList<>();
		for (IDataEntityProperty property : entryType.getProperties()) {
			names.add(property.getName());
		}
		return names;
	}

	/**
	 * 分录行号按顺序重排为 1..n
	 */
	public static void setBillEntrySeq(DynamicObject bill, String entryKey) {
		DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
		for (int i = 0; i < rows.size(); i++) {
			// Numbering starts at 1, e.g. three rows get seq 1, 2 and 3 whatever their earlier
			// values were.
			rows.get(i).set("seq", i + 1);
		}
	}
}
