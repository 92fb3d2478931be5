package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORMUtil {

    /**
     * 按条件加载单据
     *
     * @param entityKey    单据标识
     * @param selectFields 加载字段
     * @param filterMap    {字段:{比较符:值}}
     * @return 单据数组
     */
    public static DynamicObject[] load(String entityKey, String selectFields, Map<String, Map<String, Object>> filterMap) {
        List<QFilter> filters = new ArrayList<>(filterMap.size());
        for (Map.Entry<String, Map<String, Object>> field : filterMap.entrySet()) {
            for (Map.Entry<String, Object> cp : field.getValue().entrySet()) {
                filters.add(new QFilter(field.getKey(), cp.getKey(), cp.getValue()));
            }
        }
        return BusinessDataServiceHelper.load(entityKey, selectFields, filters.toArray(new QFilter[0]));
    }
}
