package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryRecordUtil {

    /**
     * Finds the first record (by orderBy) where keyField = keyValue, every further pair whose field
     * is not null matches, and extFilter holds. Mode "loadBill" returns the whole stored bill, any
     * other mode a plain row of selectFields; null when nothing matches.
     */
    public static DynamicObject queryRecordSet(String entityName, String selectFields, String keyField, Object keyValue,
        String keyField2, Object keyValue2, String keyField3, Object keyValue3, String keyField4, Object keyValue4,
        QFilter extFilter, String mode, String orderBy) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(keyField, "=", keyValue));
        // Only a non-null field name adds its filter; its value is matched as given, even when
        // null.
        if (keyField2 != null) {
            filters.add(new QFilter(keyField2, "=", keyValue2));
        }
        if (keyField3 != null) {
            filters.add(new QFilter(keyField3, "=", keyValue3));
        }
        if (keyField4 != null) {
            filters.add(new QFilter(keyField4, "=", keyValue4));
        }
        if (extFilter != null) {
            filters.add(extFilter);
        }
        // All matches are loaded and the first by orderBy is taken.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, null, filters.toArray(new QFilter[0]), orderBy);
        if (bills.length == 0) {
            return null;
        }
        if ("loadBill".equals(mode)) {
            return bills[0];
        }
        // Other modes query again by the first bill's id to return only selectFields.
        return QueryServiceHelper.queryOne(entityName, selectFields, new QFilter("id", "=", bills[0].getPkValue()).toArray());
    }
}
