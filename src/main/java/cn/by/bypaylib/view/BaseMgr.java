/*
 * Singleton that runs the three network steps of a payment with OkHttp and reports to the caller's
 * BYPayListener. checkToken signs the order and posts it to get a token, then opens the pay page
 * through ByPayView. The page's pay link calls purchase: requesOrder posts the token and pay
 * method, stores the query key and opens the returned URL. queryOrder later posts that key to get
 * the final status. All three requests use enqueue, so their callbacks run off the UI thread.
 */
package cn.by.bypaylib.view;

import android.app.Activity;

import cn.by.bypaylib.bymgr.BYPayInfo;
import cn.by.bypaylib.listener.BYPayListener;
import cn.by.bypaylib.utils.BYUtils;
import cn.by.bypaylib.utils.MD5Utils;
import cn.by.bypaylib.utils.SortMapUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.okhttp3.Call;
import org.cocos2dx.okhttp3.Callback;
import org.cocos2dx.okhttp3.FormBody;
import org.cocos2dx.okhttp3.OkHttpClient;
import org.cocos2dx.okhttp3.Request;
import org.cocos2dx.okhttp3.RequestBody;
import org.cocos2dx.okhttp3.Response;

public class BaseMgr {
    private static BaseMgr instance;
    /**
     * Static and replaced by each checkToken call; every later callback of that payment,
     * queryOrder's included, reports to it.
     */
    private static BYPayListener mBypayListener;
    /**
     * Set only by purchase, so getOrderFailed and byOpenUrl depend on purchase having run.
     */
    private Activity activity;
    /**
     * True after an external pay app was launched; ByPayView.onResume queries only while it is
     * set, and onDestroy and the back and cancel links clear it.
     */
    public static boolean ispayResult;
    /**
     * Token from checkToken, read when the order is requested and when the pay page URL is built.
     */
    public static String mToken;
    /**
     * Query key from requesOrder; queryOrder sends nothing while it is null, and it is cleared on
     * a query failure or when status is 1.
     */
    protected String mQueryOrder;

    private BaseMgr() {
    }

    public static synchronized BaseMgr getInstance() {
        if (instance == null)
            instance = new BaseMgr();
        return instance;
    }

    public void purchase(final String payMethod, final Activity _activity) {
        activity = _activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requesOrder(payMethod, mToken);
            }
        });
    }

    private void getOrderFailed(final Activity activity) {
        // Closes the pay dialog on the UI thread, because callers are OkHttp callback threads.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ByPayView.getInstance().onDestroy();
            }
        });
    }

    private void byOpenUrl(String _url) {
        // Uses ByPayView's static WebView, so http URLs load inside the pay dialog.
        BYUtils.byOpenUrl(activity, ByPayView.webView, _url);
    }

    public void queryOrder() {
        try {
            // Nothing is sent without a query key, for example before any order was requested or
            // after a successful query.
            if (mQueryOrder != null) {
                OkHttpClient client = new OkHttpClient();
                FormBody.Builder formBodyBuilder = new FormBody.Builder();
                formBodyBuilder.add("queryorder", mQueryOrder);
                RequestBody formBody = formBodyBuilder.build();
                Request request = new Request.Builder()
                        .url(BYContents.QUERY_ORDER_URL)
                        .post(formBody).build();
                client.newCall(request).enqueue(new Callback() {

                    @Override //获取订单失败
                    public void onFailure(Call call, IOException e) {
                        // Reports -1, clears the key so later resumes do not query again, and
                        // closes the dialog.
                        mBypayListener.onPayResult(-1, "获取订单失败");
                        mQueryOrder = null;
                        getOrderFailed(activity);
                    }

                    @Override //获取订单成功
                    public void onResponse(Call call, Response response) throws IOException {

                        // The try above only covers building and enqueueing the request. A parse
                        // error or a missing field here throws inside this callback, and the
                        // listener is not called.
                        String str = response.body().string();

                        JsonParser parser = new JsonParser();
                        JsonObject jsonObject = (JsonObject) parser.parse(str);
                        int respCode = jsonObject.get("respCode").getAsInt();
                        // Starts as the server code, so a non-200 reply reports that code together
                        // with the server's msg.
                        int status = respCode;
                        String msg = null;
                        if (respCode == 200) {
                            if (jsonObject.toString() != "" || jsonObject != null) {
                                JsonObject obj = jsonObject.get("data").getAsJsonObject();
                                msg = obj.toString();
                                // On 200 the reported code becomes data.status. Status 0 reports
                                // "交易失败"; status 1 reports "支付成功" and clears the key; any other
                                // status reports the data object as JSON text.
                                status = obj.get("status").getAsInt();
                                switch (status) {

                                    case 0: //0 未支付
                                        msg = "交易失败";
                                        break;
                                    case 1: //1 支付成功

                                        msg = "支付成功";

                                        mQueryOrder = null;
                                        break;
                                }
                            }
                        } else {
                            msg = jsonObject.get("msg").getAsString();
                        }

                        mBypayListener.onPayResult(status, msg);
                    }
                });
            }
        } catch (Exception e) {
            return;
        }
    }

    //获取订单
    private void requesOrder(String payMethod, String token) {
        // Posts the token and payway. On 200 it stores data.queryorder and opens data.url through
        // BYUtils. A successful order is not reported here; the result comes from queryOrder after
        // the user returns.
        OkHttpClient client = new OkHttpClient();
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        formBodyBuilder.add("token", token).add("payway", payMethod);
        RequestBody formBody = formBodyBuilder.build();
        Request request = new Request.Builder()
                .url(BYContents.REQUES_ORDER_URL)
                .post(formBody).build();
        client.newCall(request).enqueue(new Callback() {

            @Override //获取订单失败
            public void onFailure(Call call, IOException e) {
                // A network failure reports -1 and closes the dialog; mQueryOrder keeps whatever
                // value it had.
                mBypayListener.onPayResult(-1, "获取订单失败");
                getOrderFailed(activity);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str = response.body().string();
                JsonParser parser = new JsonParser();
                JsonObject jsonObject = (JsonObject) parser.parse(str);
                int respCode = jsonObject.get("respCode").getAsInt();
                final String msg = jsonObject.get("msg").getAsString();


                if (respCode == 200) {
                    JsonObject obj = jsonObject.get("data").getAsJsonObject();
                    String url = obj.get("url").getAsString();
                    final String queryOrder = obj.get("queryorder").getAsString();
                    // Stored before the URL is opened, so the onResume that follows the external
                    // app already has the key.
                    mQueryOrder = queryOrder;
                    byOpenUrl(url);

                } else {
                    // On any non-200 code the dialog is closed and the listener gets the server's
                    // code and msg.
                    ByPayView.getInstance().onDestroy();
                }
                if (respCode != 200) {
                    mBypayListener.onPayResult(respCode, msg);
                }
            }
        });
    }

    /***
     * 打开支付页面
     *
     * @param activity   Activity
     * @param byPayInfo  订单信息
     * @param appid      APPid
     * @param appkey     appkey
     */
    public void byStartActivity(final Activity activity, final BYPayInfo byPayInfo, final String appid, final String appkey) {
        // ByPayView builds the dialog and WebView, so this has to run on the UI thread; checkToken
        // calls it from an OkHttp thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ByPayView.getInstance().doInit(activity, byPayInfo, appid, appkey);
            }
        });
    }


    //获取token
    public void checkToken(final Activity _act, final String appid, final String appkey, final BYPayInfo byPayInfo, final BYPayListener bypayListener) {
        // Stored before the request, so every callback of this payment reports to this listener.
        mBypayListener = bypayListener;
        // The signature covers the same six fields posted below, sorted by key, with ":" and the
        // app key appended; the app key itself is never posted.
        String sign = byGetPayInfoSign(appid, appkey, byPayInfo);
        OkHttpClient client = new OkHttpClient();
        FormBody.Builder formBodyBuilder = new FormBody.Builder();

        formBodyBuilder.add("app_id", appid);
        formBodyBuilder.add("extra", byPayInfo.byextra);
        formBodyBuilder.add("order_amount", byPayInfo.bygoodprices);
        formBodyBuilder.add("order_desc", byPayInfo.bygooddes);
        formBodyBuilder.add("order_sn", byPayInfo.bygoodcpOrder);
        formBodyBuilder.add("sign", sign);
        formBodyBuilder.add("uid", byPayInfo.byuserID);

        RequestBody formBody = formBodyBuilder.build();
        Request request = new Request.Builder()
                .url(BYContents.REQUES_TOKEN_URL)
                .post(formBody).build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure reports -1; no dialog exists yet, because byStartActivity
                // has not run.
                mBypayListener.onPayResult(-1, "网络错误");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String str = response.body().string();
                JsonParser parser = new JsonParser();
                JsonObject jsonObject = (JsonObject) parser.parse(str);
                String msg = jsonObject.get("msg").getAsString();
                int respCode = jsonObject.get("respCode").getAsInt();
                // Only a 200 reply stores the token and opens the pay page; any other code goes to
                // the listener with the server's msg.
                if (respCode == 200) {

                    JsonObject obj = jsonObject.get("data").getAsJsonObject();
                    mToken = obj.get("token").getAsString();
                    byStartActivity(_act, byPayInfo, appid, appkey);
                }
                if (respCode != 200) {
                    mBypayListener.onPayResult(respCode, msg);
                }

            }
        });
    }


    /**
     * Example: app_id=a, uid=u, order_sn=s, order_amount=1, extra=e, order_desc=d and key k hash
     * the string "app_id=a&extra=e&order_amount=1&order_desc=d&order_sn=s&uid=u:k".
     */
    private String byGetPayInfoSign(String appid, String appkey, BYPayInfo byPayInfo) {
        //生成Map
        Map<String, String> byPayInfoMap = new HashMap<>();

        byPayInfoMap.put("app_id", appid);
        byPayInfoMap.put("uid", byPayInfo.byuserID); //用户id
        byPayInfoMap.put("order_sn", byPayInfo.bygoodcpOrder); //商户订单号
        byPayInfoMap.put("order_amount", byPayInfo.bygoodprices); //支付金额
        byPayInfoMap.put("extra", byPayInfo.byextra); //自定义扩传字段
        byPayInfoMap.put("order_desc", byPayInfo.bygooddes); //商品名

        //获取参数拼接后的MD5 SING
        String byPayInfoSign = MD5Utils.getPwd(SortMapUtils.getQueryString(byPayInfoMap) + ":" + appkey);
        return byPayInfoSign;
    }
}
