package kd.scm.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Calls to the external ERP's API; its base address is the system property "scm.erp.url".
 */
public class ApiUtil {

    /**
     * Puts the entity and the number of the bill creator into the request, or the current user's
     * number when the bill has no creator.
     */
    public static void putUserNUmberData(Map<String, Object> param, String entityKey, DynamicObject[] bills) {
        // Only the first bill's creator is used; with no bills or no creator, the current user's
        // number is sent instead.
        DynamicObject creator = bills.length > 0 ? bills[0].getDynamicObject("creator") : null;
        if (creator == null) {
            putUserNUmberData(param, entityKey);
            return;
        }
        param.put("entity", entityKey);
        param.put("usernumber", creator.getString("number"));
    }

    public static void putUserNUmberData(Map<String, Object> param, String entityKey) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "number",
                new QFilter[] { new QFilter("id", "=", RequestContext.get().getCurrUserId()) });
        param.put("entity", entityKey);
        // A user id with no bos_user row sends an empty number, not null.
        param.put("usernumber", user == null ? "" : user.getString("number"));
    }

    /**
     * Asks the ERP to create receipts from a purchase sale-out; returns the ERP's JSON answer.
     */
    public static String purSaloutToRec(Map<String, Object> param) {
        // Circular-reference detection is off, so repeated objects are written in full rather than
        // as fastjson "$ref" paths.
        return postJson(getBaseUrl("scm.erp.url") + "/purSaloutToRec",
                JSON.toJSONString(param, SerializerFeature.DisableCircularReferenceDetect));
    }

    /**
     * The base address held by a system property; unset throws.
     */
    public static String getBaseUrl(String property) {
        String url = System.getProperty(property);
        // A blank value counts as unset; spaces around the address are trimmed.
        if (url == null || url.trim().isEmpty()) {
            throw new KDBizException("未配置接口地址：" + property);
        }
        return url.trim();
    }

    /**
     * Posts a JSON body and returns the answer's body; an HTTP error status throws.
     */
    public static String postJson(String url, String json) {
        try {
            HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
            conn.setRequestMethod("POST");
            // 10 s to connect and 30 s to read; a slower answer fails as an IOException, caught
            // below.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // Status 400 and above answers on the error stream, which may be null; the body is
            // still read so the message can quote it.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buf = new byte[4096];
                    // Reads until end of stream; 4096 bytes is only the chunk size.
                    for (int n; (n = stream.read(buf)) > 0;) {
                        body.write(buf, 0, n);
                    }
                }
            }
            String answer = new String(body.toByteArray(), StandardCharsets.UTF_8);
            // Throw only after reading the body, so the error text carries the answer.
            if (status >= 400) {
                throw new KDBizException("接口调用失败（" + status + "）：" + url + " " + answer);
            }
            return answer;
        } catch (IOException e) {
            throw new KDBizException("接口调用失败：" + url + " " + e.getMessage());
        }
    }
}
