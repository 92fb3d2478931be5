// Stand-in for the external ERP's receipt API: an HTTP server that creates receipts from the requests it takes and answers per-bill errors.
package standin.http;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

public class ErpReceiptServer {

    private final HttpServer server;
    private final List<JSONObject> receipts = new CopyOnWriteArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();

    /** Starts on the loopback address; port 0 takes a free port. */
    public ErpReceiptServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        JdOrderServer.serve(server, "/purSaloutToRec", requests, this::toReceive);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The receipts created so far: srcBillId, number, billstatus, usernumber and entries. */
    public List<JSONObject> getReceipts() {
        return receipts;
    }

    public void stop() {
        server.stop(0);
    }

    // Each array in "data" is the detail list of one source bill; a bill whose details lack the
    // purchase order ids or a positive quantity is refused with its own error.
    private synchronized JSONObject toReceive(JSONObject req) {
        JSONObject answer = new JSONObject(true);
        answer.put("code", "200");
        JSONObject error = new JSONObject(true);
        JSONObject created = new JSONObject(true);
        if (!"toReceive".equals(req.getString("action")) || !"receive".equals(req.getString("tobilltype"))) {
            error.put("error", "不支持的操作：" + req.getString("action"));
        } else if (isBlank(req.getString("usernumber"))) {
            error.put("error", "用户不能为空");
        } else {
            JSONObject data = req.getJSONObject("data");
            for (Map.Entry<String, Object> bill : data.entrySet()) {
                if (!(bill.getValue() instanceof JSONArray)) {
                    continue;
                }
                String refused = check((JSONArray)bill.getValue());
                if (refused != null) {
                    JSONObject billError = new JSONObject();
                    billError.put("error", refused);
                    error.put(bill.getKey(), billError);
                    continue;
                }
                JSONObject receipt = new JSONObject(true);
                receipt.put("number", String.format("REC-%04d", receipts.size() + 1));
                receipt.put("srcBillId", bill.getKey());
                receipt.put("billstatus", data.get("billstatus"));
                receipt.put("usernumber", req.getString("usernumber"));
                receipt.put("entries", bill.getValue());
                receipts.add(receipt);
                created.put(bill.getKey(), receipt.getString("number"));
            }
            if (!error.isEmpty()) {
                error.put("error", error.size() + "张单据生成收货单失败");
            }
        }
        answer.put("data", created);
        if (!error.isEmpty()) {
            answer.put("error", error);
        }
        return answer;
    }

    private static String check(JSONArray details) {
        for (int i = 0; i < details.size(); i++) {
            JSONObject detail = details.getJSONObject(i);
            if (isBlank(detail.getString("billid")) || isBlank(detail.getString("entryId"))) {
                return "采购订单不存在：" + detail.getString("srcEntryId");
            }
            BigDecimal qty = detail.getBigDecimal("qty");
            if (qty == null || qty.signum() <= 0) {
                return "数量必须大于0：" + detail.getString("srcEntryId");
            }
        }
        return null;
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
