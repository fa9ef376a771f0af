/*
 * Tests login, share and platform calls end to end. Each test calls
 * JBYPluginSdkCallMethod.doSdkFunc as the engine would and takes what the app sends to WeChat's
 * app from the next started activity. It replays WeChat's answer through the SDK's message channel
 * into WXEntryActivity and reads what the engine receives with cppResult. WeChat counts as
 * installed only in tests that call installWeChat. weChatServer, run by AppTestBase behind the
 * app's https addresses, issues auth codes and answers the token calls.
 */
package com.baiyikeji.louxia.ppby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.baiyikeji.louxia.ppby.wxapi.WXEntryActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollavia.plugin.JBYPluginSdkCallMethod;
import com.sollavia.plugin.JBYPluginSdkConstants;
import com.sollavia.plugin.JBYPluginSdkPlatformInfo;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.cocos2dx.okhttp3.mockwebserver.MockResponse;
import org.cocos2dx.okhttp3.mockwebserver.MockWebServer;
import org.cocos2dx.okio.Buffer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class LoginShareTest extends AppTestBase {

    /**
     * Gson's getAsJsonObject throws if the text parses to anything but an object, so a malformed
     * answer fails the test here.
     */
    private static JsonObject json(String text) {
        return new JsonParser().parse(text).getAsJsonObject();
    }

    /** The device has WeChat, signed as WeChat's SDK checks it. */
    private void installWeChat() throws Exception {
        // The signature WeChat's SDK expects is read by reflection from WXApiImplComm, so the
        // installed package carries exactly what the SDK compares.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        shadowOf(activity.getPackageManager()).installPackage(weChat);
    }

    /** What the app sent to WeChat's app, if anything. */
    private Intent sentToWeChat() {
        // Idling first runs the work the app posted to the main looper, so any intent it starts
        // has already been recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A started intent must name a component in WeChat's package; when nothing was started,
        // null is accepted and returned.
        assertTrue(intent == null || "com.tencent.mm".equals(intent.getComponent().getPackageName()));
        return intent;
    }

    /** WeChat's app answers: its SDK sends the response to the app's wxapi.WXEntryActivity. */
    private void weChatAnswers(BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = activity.getPackageName();
        args.bundle = bundle;
        args.content = "weixin://sendresp";
        MMessageActV2.send(activity, args);
        // send starts an activity in this app; the test takes that intent and checks that it
        // points at WXEntryActivity.
        Intent toEntry = shadowOf(activity).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), toEntry.getComponent().getClassName());
        // Setting up the activity with that intent runs its onCreate, which hands the intent to
        // the SDK and so reaches onResp.
        Robolectric.buildActivity(WXEntryActivity.class, toEntry).setup();
    }

    /**
     * Starts a WeChat login and checks that the request asks for the snsapi_userinfo scope. It
     * then answers success with an auth code that weChatServer issued for a nickname, which
     * WXEntryActivity passes to getAccessToken.
     */
    private void signInThroughWeChat() {
        JBYPluginSdkCallMethod.doSdkFunc("login", "{\"tag\":\"wechat\"}");
        assertEquals("snsapi_userinfo", new SendAuth.Req(sentToWeChat().getExtras()).scope);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = weChatServer.authorize("Tester");
        weChatAnswers(resp);
    }

    /**
     * Only the config tag produces a result; another tag writes nothing to the notifyCppResult
     * log.
     */
    @Test
    public void platformWithAnotherTagSendsNothing() {
        JBYPluginSdkCallMethod.doSdkFunc("platform", "{\"tag\":\"other\"}");
        assertTrue(ShadowLog.getLogsForTag("notifyCppResult").isEmpty());
    }

    /**
     * The guest id survives destroying the activity, purging JBYPluginSdkPlatformInfo and starting
     * a new activity, so the second login returns the same value.
     */
    @Test
    public void guestLoginKeepsTheDeviceUuid() {
        JBYPluginSdkCallMethod.doSdkFunc("login", "{\"tag\":\"guest\"}");
        JsonObject first = json(cppResult(JBYPluginSdkConstants.LOGINSNS_GUEST));
        assertEquals(0, first.get("code").getAsInt());
        String uuid = first.get("userInfo").getAsString();
        // A standard UUID string is 36 characters, so the id holds more than a bare UUID.
        assertTrue(uuid.length() > 36);

        controller.pause().stop().destroy();
        JBYPluginSdkPlatformInfo.purge();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // Clearing the log keeps cppResult from returning at once with the first login's entry
        // before the second answer arrives.
        ShadowLog.clear();
        JBYPluginSdkCallMethod.doSdkFunc("login", "{\"tag\":\"guest\"}");
        assertEquals(uuid, json(cppResult(JBYPluginSdkConstants.LOGINSNS_GUEST)).get("userInfo").getAsString());
    }

    @Test
    public void weChatLoginSignsInThroughWeChatAndTheApi() throws Exception {
        installWeChat();
        signInThroughWeChat();

        JsonObject result = json(cppResult(JBYPluginSdkConstants.LOGINSNS_WX));
        assertEquals(0, result.get("code").getAsInt());
        // userInfo is itself a JSON string, parsed again to reach the nickname that weChatServer
        // was given in authorize.
        assertEquals("Tester", json(result.get("userInfo").getAsString()).get("nickname").getAsString());
    }

    /**
     * After one full sign-in, the next login answers code 0 without sending anything to WeChat, so
     * a stored token is reused. After logout, the login goes to WeChat's app again.
     */
    @Test
    public void storedTokenRefreshesAtOnceUntilLogout() throws Exception {
        installWeChat();
        signInThroughWeChat();
        // Waiting for the first answer before clearing the log stops it from being read as the
        // second login's answer.
        cppResult(JBYPluginSdkConstants.LOGINSNS_WX);
        ShadowLog.clear();

        JBYPluginSdkCallMethod.doSdkFunc("login", "{\"tag\":\"wechat\"}");
        assertEquals(0, json(cppResult(JBYPluginSdkConstants.LOGINSNS_WX)).get("code").getAsInt());
        assertNull(sentToWeChat());

        JBYPluginSdkCallMethod.doSdkFunc("logout", "{\"tag\":\"wechat\"}");
        JBYPluginSdkCallMethod.doSdkFunc("login", "{\"tag\":\"wechat\"}");
        assertNotNull(sentToWeChat());
    }

    /**
     * With a stored token but the servers shut down, a login answers code 1 and shows a toast
     * asking the user to check the network and log in again.
     */
    @Test
    public void weChatServerFailureAnswersCodeOne() throws Exception {
        installWeChat();
        signInThroughWeChat();
        cppResult(JBYPluginSdkConstants.LOGINSNS_WX);
        ShadowLog.clear();
        https.shutdown();

        JBYPluginSdkCallMethod.doSdkFunc("login", "{\"tag\":\"wechat\"}");
        assertEquals(1, json(cppResult(JBYPluginSdkConstants.LOGINSNS_WX)).get("code").getAsInt());
        assertEquals("请检查网络，重新登录", ShadowToast.getTextOfLatestToast());
    }

    /**
     * WeChat need not be installed, because the answer is replayed straight into WXEntryActivity.
     * An auth code the server never issued gives code 1, and so does the same code once the
     * servers are shut down.
     */
    @Test
    public void aRejectedCodeOrAnUnreachableServerAnswersCodeOne() throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "a code WeChat never gave";
        weChatAnswers(resp);
        assertEquals(1, json(cppResult(JBYPluginSdkConstants.LOGINSNS_WX)).get("code").getAsInt());

        ShadowLog.clear();
        https.shutdown();
        weChatAnswers(resp);
        assertEquals(1, json(cppResult(JBYPluginSdkConstants.LOGINSNS_WX)).get("code").getAsInt());
    }

    /**
     * With no WeChat package, the login only shows a toast asking the user to check that WeChat is
     * installed and its version; no intent and no engine result follow.
     */
    @Test
    public void weChatLoginWithoutWeChatOnlyToasts() {
        JBYPluginSdkCallMethod.doSdkFunc("login", "{\"tag\":\"wechat\"}");
        assertNull(sentToWeChat());
        assertEquals("请检查微信是否安装和微信版本", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("notifyCppResult").isEmpty());
    }

    /**
     * Sends share params as the engine would and returns the request decoded from the extras of
     * the intent sent to WeChat, or null when nothing was sent. The tests pass an empty,
     * local-path or http imageURL, an empty shareURL for no web page, and shareType "0" for the
     * session scene or "1" for the timeline.
     */
    private SendMessageToWX.Req share(String imageURL, String shareURL, String shareType) {
        JsonObject params = new JsonObject();
        params.addProperty("tag", "wechat");
        params.addProperty("title", "title");
        params.addProperty("description", "description");
        params.addProperty("shareURL", shareURL);
        params.addProperty("imageURL", imageURL);
        params.addProperty("shareType", shareType);
        JBYPluginSdkCallMethod.doSdkFunc("share", params.toString());
        Intent sent = sentToWeChat();
        return sent == null ? null : new SendMessageToWX.Req(sent.getExtras());
    }

    /**
     * Encodes a blank square ARGB bitmap, with the given side in pixels, as PNG bytes.
     */
    private static byte[] png(int size) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    /**
     * Writes the bytes to share.png in the app's files folder, replacing any earlier file, and
     * returns its path for use as imageURL.
     */
    private String localImage(byte[] data) throws Exception {
        File file = new File(activity.getFilesDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file.getPath();
    }

    /**
     * With empty image and share URLs, the description goes out as plain text, and shareType "0"
     * picks the session scene.
     */
    @Test
    public void sharesTextToTheSession() throws Exception {
        installWeChat();
        SendMessageToWX.Req req = share("", "", "0");
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("description", ((WXTextObject) req.message.mediaObject).text);
    }

    /**
     * A local image with shareType "1" goes to the timeline, carrying both the full image bytes
     * and a thumbnail.
     */
    @Test
    public void sharesALocalImageToTheTimeline() throws Exception {
        installWeChat();
        SendMessageToWX.Req req = share(localImage(png(200)), "", "1");
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(((WXImageObject) req.message.mediaObject).imageData.length > 0);
        assertTrue(req.message.thumbData.length > 0);
    }

    /**
     * One response is queued for each share that fetches the image: first as an image share, then
     * as the thumbnail of a web page share.
     */
    @Test
    public void sharesAnHttpImageAndAWebPageWithItsThumb() throws Exception {
        installWeChat();
        MockWebServer images = new MockWebServer();
        images.enqueue(new MockResponse().setBody(new Buffer().write(png(200))));
        images.enqueue(new MockResponse().setBody(new Buffer().write(png(200))));
        try {
            String url = images.url("/share.png").toString();
            assertTrue(share(url, "", "0").message.mediaObject instanceof WXImageObject);

            SendMessageToWX.Req page = share(url, "https://example.com/game", "0");
            assertEquals("https://example.com/game", ((WXWebpageObject) page.message.mediaObject).webpageUrl);
            assertTrue(page.message.thumbData.length > 0);
        } finally {
            images.shutdown();
        }
    }

    /**
     * A 150-pixel image still yields image bytes, and a page share still gets a thumbnail from it.
     */
    @Test
    public void aThumbSizedImageIsSharedAsItIs() throws Exception {
        installWeChat();
        String image = localImage(png(150));
        assertTrue(((WXImageObject) share(image, "", "0").message.mediaObject).imageData.length > 0);
        assertTrue(share(image, "https://example.com/game", "0").message.thumbData.length > 0);
    }

    /**
     * For bytes that are not an image, an image share sends nothing and reports ERR_COMM under the
     * share key. A page share still goes out, only without thumbData.
     */
    @Test
    public void anUndecodableImageIsNoShareOrAPageWithoutThumb() throws Exception {
        installWeChat();
        String notAnImage = localImage("not an image".getBytes("UTF-8"));
        assertNull(share(notAnImage, "", "0"));
        assertEquals(BaseResp.ErrCode.ERR_COMM, json(cppResult(JBYPluginSdkConstants.SHARESNS_WX)).get("code").getAsInt());
        SendMessageToWX.Req page = share(notAnImage, "https://example.com/game", "0");
        assertEquals("https://example.com/game", ((WXWebpageObject) page.message.mediaObject).webpageUrl);
        assertNull(page.message.thumbData);
    }

    /**
     * A path that does not exist sends nothing to WeChat and shows a toast naming the path.
     */
    @Test
    public void shareOfAMissingFileToastsAndSendsNothing() throws Exception {
        installWeChat();
        assertNull(share("/no/such/image.png", "", "0"));
        assertEquals("文件不存在 path = /no/such/image.png", ShadowToast.getTextOfLatestToast());
    }

    /**
     * With no share started, a replayed share answer still reaches the engine, and ERR_OK arrives
     * unchanged as code 0.
     */
    @Test
    public void weChatsShareAnswerReachesTheEngine() {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        weChatAnswers(resp);
        assertEquals(0, json(cppResult(JBYPluginSdkConstants.SHARESNS_WX)).get("code").getAsInt());
    }
}
