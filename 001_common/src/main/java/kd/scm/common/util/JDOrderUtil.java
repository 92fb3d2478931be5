/*
 * Two calls to the JD order API, both made through JDAccessTokenUtil.callJd. One looks up the
 * states of a set of JD order numbers. The other confirms receipt, fetching its own token for the
 * current tenant and turning the answer into a message for the user. A failed call throws from
 * callJd, and a successful answer's result is cast to an array or an object.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.scm.common.ecapi.jd.entity.JdOrderInfo;
import kd.scm.common.jd.util.JDAccessTokenUtil;

public class JDOrderUtil {

    /**
     * The JD states of the given orders, keyed by JD order number; orders JD does not know are
     * left out.
     */
    public static Map<String, JdOrderInfo> getJdOrderState(String token, Set<String> jdOrderIds) {
        JSONObject body = new JSONObject();
        body.put("token", token);
        body.put("jdOrderIds", jdOrderIds);
        JSONArray result = (JSONArray)JDAccessTokenUtil.callJd("/order/state", body);
        Map<String, JdOrderInfo> states = new HashMap<>(result.size());
        for (int i = 0; i < result.size(); i++) {
            // Each array element is bound to JdOrderInfo; a later element with the same order
            // number replaces an earlier one.
            JdOrderInfo info = result.getObject(i, JdOrderInfo.class);
            states.put(info.getJdOrderId(), info);
        }
        return states;
    }

    /**
     * Confirms receipt of the given JD orders; returns which were confirmed and why others were
     * not.
     */
    public static String confirmRecieve(Set<String> jdOrderIds) {
        JSONObject body = new JSONObject();
        // Unlike getJdOrderState, this method fetches the token itself, which costs one extra API
        // call per confirmation.
        body.put("token", JDAccessTokenUtil.getAccessTokenByKD(RequestContext.get().getTenantId()));
        body.put("jdOrderIds", jdOrderIds);
        JSONObject result = (JSONObject)JDAccessTokenUtil.callJd("/order/confirmReceived", body);
        StringBuilder msg = new StringBuilder();
        // The result is read as a "confirmed" list of order numbers and a "failed" object that
        // maps each order number to its reason.
        List<String> confirmed = result.getJSONArray("confirmed").toJavaList(String.class);
        if (!confirmed.isEmpty()) {
            msg.append("京东订单确认收货成功：").append(String.join(",", confirmed));
        }
        for (Map.Entry<String, Object> failed : result.getJSONObject("failed").entrySet()) {
            // Each failure gets its own line. For example, confirmed ["1","2"] and failed
            // {"3":"x"} give a success line listing 1,2, then a failure line for order 3 with
            // reason x.
            msg.append(msg.length() > 0 ? "\n" : "").append("京东订单").append(failed.getKey()).append("确认收货失败：")
                    .append(failed.getValue());
        }
        return msg.toString();
    }
}
