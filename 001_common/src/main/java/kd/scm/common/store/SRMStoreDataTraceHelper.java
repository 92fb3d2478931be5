/*
 * Saves a batch of bills in one call, then logs the entity name and the count.
 */
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SRMStoreDataTraceHelper {

    private static Log log = LogFactory.getLog(SRMStoreDataTraceHelper.class);

    /**
     * 保存单据并记录
     *
     * @param data 单据
     */
    public static void saveStoreData(DynamicObject[] data) {
        // An empty array returns at once; this also keeps data[0] in the log line from failing.
        if (data.length == 0) {
            return;
        }
        SaveServiceHelper.save(data);
        log.info("###saveStoreData:" + data[0].getDataEntityType().getName() + " " + data.length);
    }
}
