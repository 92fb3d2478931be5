package kd.scm.common.jd.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.scm.common.util.ApiUtil;

/**
 * Calls to the JD order API; its base address is the system property "scm.jd.url".
 */
public class JDAccessTokenUtil {

    public static String getAccessTokenByKD(String tenantId) {
        JSONObject body = new JSONObject();
        body.put("tenantId", tenantId);
        // The token call's result must be a JSON object, or this cast fails.
        return ((JSONObject)callJd("/oauth2/accessToken", body)).getString("access_token");
    }

    /**
     * Posts to the JD API and returns the "result" of a successful answer; a failed answer throws
     * with JD's message.
     */
    public static Object callJd(String path, JSONObject body) {
        String url = ApiUtil.getBaseUrl("scm.jd.url") + path;
        // The body is sent as JSON text and the answer is parsed as an object.
        JSONObject answer = JSON.parseObject(ApiUtil.postJson(url, body.toJSONString()));
        // A missing "success" reads as false, so an answer without it also throws.
        if (!answer.getBooleanValue("success")) {
            throw new KDBizException("京东接口调用失败：" + answer.getString("resultMessage"));
        }
        return answer.get("result");
    }
}
