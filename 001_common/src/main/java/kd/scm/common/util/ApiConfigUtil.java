package kd.scm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Which ERP integration is configured: an enabled record of scm_apiconfig of that type.
 */
public class ApiConfigUtil {

    public static boolean hasEASConfig() {
        return hasConfig("EAS");
    }

    public static boolean hasCQScmConfig() {
        return hasConfig("CQSCM");
    }

    private static boolean hasConfig(String type) {
        // Both type and enable must match; a disabled record of the type counts as no config.
        QFilter filter = new QFilter("type", "=", type).and(new QFilter("enable", "=", Boolean.TRUE));
        return QueryServiceHelper.exists("scm_apiconfig", new QFilter[] { filter });
    }
}
