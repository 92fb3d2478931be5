// Stand-in for the host platform: the orgs each user is permitted on, as the host's part sets them.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    private static final Map<Long, List<Long>> PERM_ORGS = new ConcurrentHashMap<>();

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
            String permItemId) {
        return new HasPermOrgResult(new ArrayList<>(PERM_ORGS.getOrDefault(userId, new ArrayList<>())));
    }

    public static void setPermOrgs(long userId, List<Long> orgIds) {
        PERM_ORGS.put(userId, new ArrayList<>(orgIds));
    }
}
