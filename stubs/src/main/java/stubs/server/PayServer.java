/*
 * Stand-in for the payment server (billing is not rebuilt here). It answers the three requests BaseMgr sends, each
 * answer computed from the request: the token request, whose sign (MD5 of the sorted query of the order's fields, then
 * ":" and the app key) it checks with the app key it was given; the order request, which makes an order for a known
 * token with the link of the pay app for its payway (or an https page); and the order query. Every order stays unpaid
 * unless a test's own call marks it paid.
 */
package stubs.server;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class PayServer extends Dispatcher {

    public static final String HOST = "pay.example.com";
    private static final String[] SIGNED = {"app_id", "extra", "order_amount", "order_desc", "order_sn", "uid"};

    private final String appKey;
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> order_sn
    private final Map<String, String> orders = new ConcurrentHashMap<>(); // queryorder -> order_sn
    private final Map<String, Boolean> paid = new ConcurrentHashMap<>(); // order_sn -> paid

    public PayServer(String appKey) {
        this.appKey = appKey;
    }

    /** A test's own call: the order the game numbered orderSn has been paid. */
    public void markPaid(String orderSn) {
        paid.put(orderSn, true);
    }

    /** How many orders were made. */
    public int orderCount() {
        return orders.size();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        try {
            Map<String, String> form = StandInHttps.form(request);
            switch (request.getPath()) {
                case "/api/token":
                    return token(form);
                case "/api/order":
                    return order(form.get("token"), form.get("payway"));
                case "/api/queryorder":
                    return query(form.get("queryorder"));
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    private MockResponse token(Map<String, String> form) throws Exception {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> field : select(form).entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(field.getValue());
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest((query + ":" + appKey).getBytes("UTF-8"));
        if (!String.format("%032x", new BigInteger(1, digest)).equals(form.get("sign"))) {
            return answer(1001, "签名错误", null);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, form.get("order_sn"));
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        return answer(200, "成功", data);
    }

    private Map<String, String> select(Map<String, String> form) {
        Map<String, String> signed = new TreeMap<>();
        for (String name : SIGNED) {
            signed.put(name, form.get(name));
        }
        return signed;
    }

    private MockResponse order(String token, String payway) {
        String orderSn = token == null ? null : tokens.get(token);
        if (orderSn == null) {
            return answer(1002, "token无效", null);
        }
        String queryOrder = UUID.randomUUID().toString();
        orders.put(queryOrder, orderSn);
        String link;
        if ("1".equals(payway)) {
            link = "alipays://platformapi/startapp?queryorder=";
        } else if ("2".equals(payway)) {
            link = "weixin://wap/pay?queryorder=";
        } else if ("3".equals(payway)) {
            link = "upwrp://pay?queryorder=";
        } else {
            link = "https://" + HOST + "/h5/order?queryorder=";
        }
        JsonObject data = new JsonObject();
        data.addProperty("url", link + queryOrder);
        data.addProperty("queryorder", queryOrder);
        return answer(200, "成功", data);
    }

    private MockResponse query(String queryOrder) {
        String orderSn = queryOrder == null ? null : orders.get(queryOrder);
        if (orderSn == null) {
            return answer(1003, "订单不存在", null);
        }
        JsonObject data = new JsonObject();
        data.addProperty("status", paid.containsKey(orderSn) ? 1 : 0);
        return answer(200, "成功", data);
    }

    private static MockResponse answer(int respCode, String msg, JsonObject data) {
        JsonObject body = new JsonObject();
        body.addProperty("respCode", respCode);
        body.addProperty("msg", msg);
        if (data != null) {
            body.add("data", data);
        }
        return StandInHttps.json(body);
    }
}
