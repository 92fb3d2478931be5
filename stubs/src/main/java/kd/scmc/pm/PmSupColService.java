// Stand-in for the host platform: the supply-chain service that sets the confirm and logistics statuses of purchase orders in the store.
package kd.scmc.pm;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PmSupColService {

    /** params: ids (List of order ids), cfmstatus, logstatus. */
    public void upOrderStatus(Map<String, Object> params) {
        List<?> ids = (List<?>) params.get("ids");
        DynamicObject[] orders = BusinessDataServiceHelper.load("pm_purorderbill", "id,confirmstatus,logisticsstatus",
                new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject order : orders) {
            order.set("confirmstatus", params.get("cfmstatus"));
            order.set("logisticsstatus", params.get("logstatus"));
        }
        SaveServiceHelper.save(orders);
    }
}
