// Stand-in for the host platform: the root org and the company each org belongs to, as the host's part sets them.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OrgUnitServiceHelper {

    private static volatile long rootOrgId = 100000L;
    private static final Map<Long, Long> COMPANY_OF_ORG = new ConcurrentHashMap<>();

    public static long getRootOrgId() {
        return rootOrgId;
    }

    /** The company (legal entity) of an org as a map with "id", or null when the org has none. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean includeSelf, boolean checkPermission) {
        // This ignores both flags. In the platform, includeSelf can return the org itself.
        Long companyId = COMPANY_OF_ORG.get(orgId);
        if (companyId == null) {
            return null;
        }
        Map<String, Object> company = new HashMap<>();
        company.put("id", companyId);
        return company;
    }

    public static void setRootOrgId(long orgId) {
        rootOrgId = orgId;
    }

    public static void setCompany(long orgId, Long companyId) {
        if (companyId == null) {
            COMPANY_OF_ORG.remove(orgId);
        } else {
            COMPANY_OF_ORG.put(orgId, companyId);
        }
    }
}
