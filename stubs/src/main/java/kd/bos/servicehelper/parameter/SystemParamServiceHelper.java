// Stand-in for the host platform: application, bill and public parameters, kept in plain maps that the host's part fills.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    private static final Long ALL_ORGS = 0L;
    private static final Map<String, Map<Long, Map<String, Object>>> APP_PARAMS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object>> BILL_PARAMS = new ConcurrentHashMap<>();
    private static final Map<String, Object> PUBLIC_PARAMS = new ConcurrentHashMap<>();

    /** The application's parameters for the org of appParam; values set for every org come first. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        Map<Long, Map<String, Object>> byOrg = APP_PARAMS.getOrDefault(appParam.getAppId(), new HashMap<>());
        Map<String, Object> params = new HashMap<>(byOrg.getOrDefault(ALL_ORGS, new HashMap<>()));
        if (appParam.getOrgId() != null) {
            params.putAll(byOrg.getOrDefault(appParam.getOrgId(), new HashMap<>()));
        }
        return params;
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        return loadAppParameterFromCache(appParam).get(key);
    }

    public static Object loadBillParameterFromCache(String formId, String key) {
        return BILL_PARAMS.getOrDefault(formId, new HashMap<>()).get(key);
    }

    public static Object loadPublicParameterFromCache(String key) {
        return PUBLIC_PARAMS.get(key);
    }

    /** Sets (or with a null value removes) an application parameter; a null orgId means every org. */
    public static void setAppParameter(String appId, Long orgId, String key, Object value) {
        Map<String, Object> params = APP_PARAMS.computeIfAbsent(appId, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(orgId == null ? ALL_ORGS : orgId, k -> new ConcurrentHashMap<>());
        put(params, key, value);
    }

    public static void setBillParameter(String formId, String key, Object value) {
        put(BILL_PARAMS.computeIfAbsent(formId, k -> new ConcurrentHashMap<>()), key, value);
    }

    public static void setPublicParameter(String key, Object value) {
        put(PUBLIC_PARAMS, key, value);
    }

    private static void put(Map<String, Object> params, String key, Object value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }
}
