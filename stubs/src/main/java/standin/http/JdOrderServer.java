// Stand-in for the JD order API: an HTTP server that issues tokens, keeps orders with states, answers state queries and confirms receipt.
package standin.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class JdOrderServer {

    private final HttpServer server;
    private final Map<String, String> tenantByToken = new ConcurrentHashMap<>();
    private final Map<String, String> stateByOrder = new ConcurrentHashMap<>();
    private final Set<String> confirmed = ConcurrentHashMap.newKeySet();
    private final AtomicInteger requests = new AtomicInteger();

    /** Starts on the loopback address; port 0 takes a free port. */
    public JdOrderServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        handle("/oauth2/accessToken", this::token);
        handle("/order/state", this::state);
        handle("/order/confirmReceived", this::confirm);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void putOrder(String jdOrderId, String state) {
        stateByOrder.put(jdOrderId, state);
    }

    public Set<String> getConfirmed() {
        return confirmed;
    }

    public int getRequestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject token(JSONObject req) {
        String tenantId = req.getString("tenantId");
        if (tenantId == null || tenantId.isEmpty()) {
            return fail("租户不能为空");
        }
        String token = UUID.randomUUID().toString();
        tenantByToken.put(token, tenantId);
        JSONObject result = new JSONObject();
        result.put("access_token", token);
        return ok(result);
    }

    private JSONObject state(JSONObject req) {
        if (!tenantByToken.containsKey(String.valueOf(req.getString("token")))) {
            return fail("token无效");
        }
        JSONArray result = new JSONArray();
        for (String id : req.getJSONArray("jdOrderIds").toJavaList(String.class)) {
            if (stateByOrder.containsKey(id)) {
                JSONObject info = new JSONObject();
                info.put("jdOrderId", id);
                info.put("state", stateByOrder.get(id));
                result.add(info);
            }
        }
        return ok(result);
    }

    // Receipt can be confirmed only for a known order that JD has delivered (state 1).
    private JSONObject confirm(JSONObject req) {
        if (!tenantByToken.containsKey(String.valueOf(req.getString("token")))) {
            return fail("token无效");
        }
        JSONArray done = new JSONArray();
        JSONObject failed = new JSONObject(true);
        for (String id : req.getJSONArray("jdOrderIds").toJavaList(String.class)) {
            String state = stateByOrder.get(id);
            if (state == null) {
                failed.put(id, "订单不存在");
            } else if (!"1".equals(state)) {
                failed.put(id, "订单未妥投");
            } else {
                confirmed.add(id);
                done.add(id);
            }
        }
        JSONObject result = new JSONObject();
        result.put("confirmed", done);
        result.put("failed", failed);
        return ok(result);
    }

    private static JSONObject ok(Object result) {
        JSONObject answer = new JSONObject();
        answer.put("success", true);
        answer.put("result", result);
        return answer;
    }

    private static JSONObject fail(String message) {
        JSONObject answer = new JSONObject();
        answer.put("success", false);
        answer.put("resultMessage", message);
        return answer;
    }

    private void handle(String path, Function<JSONObject, JSONObject> action) {
        serve(server, path, requests, action);
    }

    static void serve(HttpServer server, String path, AtomicInteger requests, Function<JSONObject, JSONObject> action) {
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            JSONObject answer = action.apply(JSON.parseObject(read(exchange)));
            byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private static String read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                body.write(buf, 0, n);
            }
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }
}
