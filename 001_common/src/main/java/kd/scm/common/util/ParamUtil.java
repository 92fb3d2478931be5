package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Reads application and bill parameters through the host's parameter service.
 */
public class ParamUtil {

    /**
     * An application parameter as text, or null when it is unset.
     */
    public static String getSysCtrlParam(String appId, String key) {
        Object value = getParam(appId, key);
        // Non-text values become their text, e.g. Boolean true gives "true".
        return value == null ? null : String.valueOf(value);
    }

    /**
     * A base-data parameter as a map holding its "id", or null when it is unset.
     */
    public static Object getParamObj(String appId, String key) {
        Object value = getParam(appId, key);
        // Maps pass through as they are; a base-data object becomes {"id": pk}, and any other
        // value is taken as the id.
        if (value == null || value instanceof Map) {
            return value;
        }
        Map<String, Object> obj = new HashMap<>(1);
        obj.put("id", value instanceof DynamicObject ? ((DynamicObject)value).getPkValue() : value);
        return obj;
    }

    /**
     * An application parameter as set for all orgs.
     */
    public static Object getParam(String appId, String key) {
        AppParam appParam = new AppParam();
        appParam.setAppId(appId);
        // No org is set, so this reads the application-wide value.
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }

    /**
     * The parameter's value for each org, keyed by org id; null for an org where it is unset.
     */
    public static Map<String, String> getParam(String appId, String key, Set<String> orgIds) {
        Map<String, String> values = new HashMap<>(orgIds.size());
        for (String orgId : orgIds) {
            AppParam appParam = new AppParam();
            appParam.setAppId(appId);
            // Each org id must be numeric text, or Long.valueOf throws NumberFormatException.
            appParam.setOrgId(Long.valueOf(orgId));
            Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
            // Unset orgs stay as keys with null, so every org asked for is a key.
            values.put(orgId, value == null ? null : String.valueOf(value));
        }
        return values;
    }

    public static Object getBillParam(String formId, String key) {
        return SystemParamServiceHelper.loadBillParameterFromCache(formId, key);
    }
}
