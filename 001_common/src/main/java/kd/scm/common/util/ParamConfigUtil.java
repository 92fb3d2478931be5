/*
 * Reads yes/no switches that are stored as records of pur_updateparamconfig.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ParamConfigUtil {

    /**
     * 读取缓存的布尔参数, 参数值"Y"为真, 未配置为假
     *
     * @param paramKey 参数标识
     */
    public static Boolean getCacheBooleanParamConfig(String paramKey) {
        DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("pur_updateparamconfig", "id,paramvalue,paramkey",
                new QFilter[]{new QFilter("paramkey", "=", paramKey)});
        // Only the exact text "Y" counts as true; "y", "N" or a missing record all give false, and
        // the result is never null despite the boxed type.
        return dyn != null && "Y".equals(dyn.getString("paramvalue"));
    }
}
