package com.baiyikeji.louxia.ppby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import cn.by.bypaylib.view.BYContents;
import cn.by.bypaylib.view.ByPayView;

import com.sollavia.plugin.JBYPluginSdkCallMethod;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.okhttp3.mockwebserver.Dispatcher;
import org.junit.Test;

import stubs.server.PayServer;
import stubs.server.StandInHttps;
import stubs.server.WeChatApiServer;

public class PayTest extends AppTestBase {

    /** The engine's pay call; BtnClickUtils ignores a repeat within a second, so each test's first pay waits one out. */
    private void pay(String orderId, boolean repeat) throws InterruptedException {
        // lastClickTime is static and outlives each test, so the one-second wait also clears a pay
        // left by a previous test.
        if (!repeat) {
            Thread.sleep(1000);
        }
        JBYPluginSdkCallMethod.doSdkFunc("pay", "{\"userId\":\"u1\",\"price\":\"6\",\"goodName\":\"60 金币\","
                + "\"otherOrderParams\":\"\",\"orderId\":\"" + orderId + "\"}");
    }

    /** The pay page's link, as the page opens it in the dialog's WebView. */
    private static void pageOpens(String url) {
        // ByPayView.webView is static: it is set while the pay dialog is open and null once the
        // dialog closes, which is why tests poll it.
        WebView webView = ByPayView.webView;
        // Calling the client's shouldOverrideUrlLoading hands the link to the app's handler as if
        // the page had opened it.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private static String paymentCallback() {
        // Returns every logged script trimmed, so each test compares the whole log against one
        // expected call.
        await(() -> evalScripts().contains("PaymentCallback"));
        return evalScripts().trim();
    }

    /** Pays through the page with Alipay (1), the pay app opens; the game comes back to the front. */
    private void payInTheAppAndComeBack(String orderId) throws InterruptedException {
        pay(orderId, false);
        await(() -> ByPayView.webView != null);
        assertTrue(shadowOf(ByPayView.webView).getLastLoadedUrl().startsWith(BYContents.H5_PAY_URL));
        pageOpens(BYContents.BYSDK_PAY + "?payMethod=1");
        Intent[] payApp = new Intent[1];
        // Polled, because the pay app starts only after the app's threads have answered the page's
        // pay link.
        await(() -> (payApp[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertTrue(payApp[0].getDataString().startsWith("alipays://"));
        // Pausing and resuming is the return from the pay app; that resume is what leads to the
        // order query.
        controller.pause().resume();
    }

    /**
     * markPaid makes the order query find the order paid; on success the WebView also loads the
     * result page.
     */
    @Test
    public void paidOrderAnswersSuccess() throws Exception {
        payServer.markPaid("order-1");
        payInTheAppAndComeBack("order-1");
        assertEquals("PaymentCallback('{\"status\":1,\"msg\":\"支付成功\"}');", paymentCallback());
        assertTrue(shadowOf(ByPayView.webView).getLastLoadedUrl().startsWith(BYContents.PAY_RESULT_URL));
    }

    @Test
    public void unpaidOrderAnswersFailure() throws Exception {
        payInTheAppAndComeBack("order-2");
        assertEquals("PaymentCallback('{\"status\":0,\"msg\":\"交易失败\"}');", paymentCallback());
    }

    @Test
    public void aWrongSignGetsTheServersAnswer() throws Exception {
        // The hosts restart with a pay server built on another key, keeping weChatServer; the
        // server's 1001 status and message reach the engine unchanged.
        https.shutdown();
        Map<String, Dispatcher> hosts = new HashMap<>();
        hosts.put(PayServer.HOST, new PayServer("ANOTHER_APP_KEY"));
        hosts.put(WeChatApiServer.HOST, weChatServer);
        https = StandInHttps.start(hosts);
        pay("order-3", false);
        assertEquals("PaymentCallback('{\"status\":1001,\"msg\":\"签名错误\"}');", paymentCallback());
    }

    /**
     * With the servers down before paying, the token request fails and the engine gets status -1
     * with a network error.
     */
    @Test
    public void anUnreachableServerIsANetworkError() throws Exception {
        https.shutdown();
        pay("order-4", false);
        assertEquals("PaymentCallback('{\"status\":-1,\"msg\":\"网络错误\"}');", paymentCallback());
    }

    /**
     * Shutting the servers once the page is open makes the order request for payMethod 1 fail: the
     * engine gets status -1 with an order error, and the dialog closes.
     */
    @Test
    public void aFailedOrderRequestAnswersAndClosesThePage() throws Exception {
        pay("order-8", false);
        await(() -> ByPayView.webView != null);
        https.shutdown();
        pageOpens(BYContents.BYSDK_PAY + "?payMethod=1");
        assertEquals("PaymentCallback('{\"status\":-1,\"msg\":\"获取订单失败\"}');", paymentCallback());
        await(() -> ByPayView.webView == null);
    }

    @Test
    public void aPayAppThatIsNotInstalledLeavesThePageOpen() throws Exception {
        shadowOf(activity.getApplication()).checkActivities(true); // no app answers alipays:// links
        pay("order-9", false);
        await(() -> ByPayView.webView != null);
        pageOpens(BYContents.BYSDK_PAY + "?payMethod=1");
        await(() -> payServer.orderCount() == 1);
        // Waiting and idling lets late work run, so the non-null check does not pass merely by
        // running early.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ByPayView.webView);
        controller.pause().resume(); // nothing was paid in an app: no order query
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", evalScripts());
    }

    @Test
    public void aQuickRepeatIsIgnored() throws Exception {
        pay("order-5", false);
        pay("order-5", true);
        await(() -> ByPayView.webView != null);
        // The wait gives a second token request time to arrive had the repeat not been dropped.
        Thread.sleep(300);
        assertEquals(2, https.getRequestCount()); // one CONNECT and one token request
    }

    /**
     * paycancel loads the result page but keeps the dialog open, back closes it, and payMethod 2
     * closes it without creating an order.
     */
    @Test
    public void thePagesCancelBackAndWeChatLinks() throws Exception {
        pay("order-6", false);
        await(() -> ByPayView.webView != null);
        pageOpens(BYContents.BYSDK_PAYCANCEL);
        assertTrue(shadowOf(ByPayView.webView).getLastLoadedUrl().startsWith(BYContents.PAY_RESULT_URL));

        pageOpens(BYContents.BYSDK_BACK);
        assertNull(ByPayView.webView);

        pay("order-7", false);
        await(() -> ByPayView.webView != null);
        pageOpens(BYContents.BYSDK_PAY + "?payMethod=2"); // WeChat is not installed
        assertNull(ByPayView.webView);
        assertEquals(0, payServer.orderCount());
    }
}
