// Stand-in for the host platform: a company's accounting settings (e.g. "currency", "exratetable" ids), as the host's part sets them.
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BaseDataServiceHelper {

    private static final Map<Long, Map<String, Long>> ACCOUNTING_INFO = new ConcurrentHashMap<>();

    public static Map<String, Long> getBaseAccountingInfo(Long companyId) {
        return new HashMap<>(ACCOUNTING_INFO.getOrDefault(companyId, new HashMap<>()));
    }

    public static void setBaseAccountingInfo(long companyId, Map<String, Long> info) {
        if (info == null) {
            ACCOUNTING_INFO.remove(companyId);
        } else {
            ACCOUNTING_INFO.put(companyId, new HashMap<>(info));
        }
    }
}
