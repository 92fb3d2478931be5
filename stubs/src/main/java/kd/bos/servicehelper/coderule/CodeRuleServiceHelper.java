// Stand-in for the host platform: bill numbers from a running number per entity ("<entity>-000001").
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> NUMBERS = new ConcurrentHashMap<>();

    public static String getNumber(String entityNumber, DynamicObject bill, String orgId) {
        // This ignores bill and orgId, which the platform's coding rules can use.
        long next = NUMBERS.computeIfAbsent(entityNumber, k -> new AtomicLong()).incrementAndGet();
        return entityNumber + "-" + String.format("%06d", next);
    }
}
