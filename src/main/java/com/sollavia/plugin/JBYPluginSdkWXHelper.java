/*
 * Wraps the WeChat Open SDK for a game: it registers the app, runs an OAuth login chain over
 * OkHttp, and shares text, images or web pages. DoInit must run first with the game Activity,
 * because SDK creation and every SharedPreferences access go through that Activity. Login starts
 * at wxCheckAndLogin, which either sends an SDK auth request through doWxLogin or calls
 * refreshAccessToken with the stored refresh token. refreshAccessToken stores the new tokens under
 * "storeToken" and then calls getWxUserInfo. All HTTP results arrive asynchronously on OkHttp
 * worker threads and leave this class only through wxLoginRes or wxShareRes.
 */
package com.sollavia.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.cocos2dx.okhttp3.Call;
import org.cocos2dx.okhttp3.Callback;
import org.cocos2dx.okhttp3.FormBody;
import org.cocos2dx.okhttp3.OkHttpClient;
import org.cocos2dx.okhttp3.Request;
import org.cocos2dx.okhttp3.Response;

public class JBYPluginSdkWXHelper {
    //游戏的 Activity
    static private Activity gameActivity = null;

    /**
     * Both credentials go into the form body of the code-exchange request; only APP_ID is sent in
     * the refresh request.
     */
    public static final String APP_ID = "YOUR_WX_APP_ID";     // 开放平台申请到的app id
    public static final String APP_SECRET = "YOUR_WX_APP_SECRET";   // 开放平台申请到的app secret

    /**
     * Side length in pixels of the square share thumbnail; every image is scaled to 150x150
     * whatever its aspect ratio.
     */
    private static final int THUMB_SIZE = 150;                 // 微信分享图片大小

    /**
     * Every token and user-info request below posts a form-encoded body to one of these four
     * endpoints.
     */
    public static final String WX_ACCESS_TOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token";                      // 用code换取access_token的接口地址
    public static final String WX_CHECK_ACCESS_TOKEN = "https://api.weixin.qq.com/sns/auth";                      // 检验access_token是否有效的接口地址
    public static final String WX_REFRESH_TOKEN = "https://api.weixin.qq.com/sns/oauth2/refresh_token";                      // 刷新access_token的接口地址
    public static final String WX_GET_UESRINFO = "https://api.weixin.qq.com/sns/userinfo";                      // 获取用户信息的接口地址




    //单例模式
    private IWXAPI api = null;
    /**
     * Lazily created singleton. purge only drops this reference, so the next getInstance builds a
     * helper whose api is null again, while the static gameActivity survives.
     */
    private static JBYPluginSdkWXHelper mInstance = null;

    public static JBYPluginSdkWXHelper getInstance() {
        if (mInstance == null) {
            mInstance = new JBYPluginSdkWXHelper();
        }
        return mInstance;
    }

    public static void purge() {
        mInstance = null;
    }

    //必须在 app 的 activity 中调用一次
    public void DoInit(Activity gameActivity) {
        // Assigns the static field, so the Activity is shared by every instance. It must be set
        // before initWxSdk, which passes it to createWXAPI.
        this.gameActivity = gameActivity;
        initWxSdk();
    }

    //获取游戏主界面
    public Activity getGameActivity() {
        // Returns null rather than throwing. wxCheckAndLogin, wxLogout and the token storage in
        // refreshAccessToken dereference the result right away, so DoInit is a precondition for
        // them.
        if (gameActivity == null) {
            Log.e("__", "____forget to call JBYPluginSdkWXHelper.DoInit(..) In onCreate function");
            return null;
        }
        return gameActivity;
    }

    private void initWxSdk() {
        api = WXAPIFactory.createWXAPI(gameActivity, this.APP_ID, true);
        // Registers APP_ID with the SDK before any request is sent through this api.
        api.registerApp(this.APP_ID);
    }

    public IWXAPI getWXApi() {
        // Builds the API on first use when DoInit has not done so, for example after purge has
        // replaced the instance.
        if (api == null) {
            initWxSdk();
        }
        return api;
    }

    public boolean isWXAppInstalled() {
        return getWXApi().isWXAppInstalled();
    }
    public boolean sendReq(BaseReq req) {
        return getWXApi().sendReq(req);
    }
    public boolean sendResp(BaseResp resp) {
        return getWXApi().sendResp(resp);
    }

    //wx登录回调
    public void wxLoginRes (int resultCode, String message) {
        // Within this file, resultCode is 0 only when user-info JSON arrives and 1 for every
        // failure; message is either an error text or the raw response body.
        JBYPluginSdkHelper.getInstance().wxLoginResult (resultCode, message);
    }

    //wx分享回调
    public void wxShareRes(int resultCode, String message) {
        // The only caller here passes BaseResp.ErrCode.ERR_COMM when the share image cannot be
        // downloaded or decoded.
        JBYPluginSdkHelper.getInstance().wxShareResult (resultCode, message);
    }

    /**
     * 有保存的refresh_token时刷新access_token并获取用户信息，
     * 否则发起微信授权登录
     */
    public void wxCheckAndLogin() {
        // refresh_token, access_token and openid are written here by refreshAccessToken. The ""
        // default means no token, as on first run or after wxLogout, and that leads to a full
        // authorization.
        SharedPreferences sp = getGameActivity().getSharedPreferences("storeToken", Context.MODE_PRIVATE);
        String refresh_token = sp.getString("refresh_token", "");
        if (refresh_token.isEmpty() == true) {
            doWxLogin();
        }
        else {
            refreshAccessToken(refresh_token);
        }
    }

    /**
     * 退出登录
     *
     */
    public void wxLogout () {
        //退出登录，删除相关keys
        SharedPreferences.Editor editor = getGameActivity().getSharedPreferences("storeToken",Context.MODE_PRIVATE).edit();
        // Clears by writing empty strings instead of removing keys; wxCheckAndLogin treats an
        // empty refresh_token exactly like a missing one. commit writes synchronously.
        editor.putString("refresh_token", "");
        editor.putString("access_token", "");
        editor.putString("openid", "");
        editor.commit();
    }

    /**
     * 发起微信授权登录请求
     */
    public void doWxLogin() {
        if (isWXAppInstalled()) {
            // send oauth request
            SendAuth.Req req = new SendAuth.Req();
            // The snsapi_userinfo scope is what lets the resulting access token be used against
            // the userinfo endpoint later in the chain.
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo";
            // The boolean from sendReq is ignored; nothing here waits for the user's answer.
            sendReq (req);
        } else {
            // WeChat client is not installed（刷新失败后可能在网络线程调用）
            JBYPluginSdkToastUtil.showToast("wx", "请检查微信是否安装和微信版本");
        }
    }

    /**
     * 使用auth_code换取Access_token --> httpClient
     */
    public void getAccessToken(String code) {
        // A new client is built per call, and enqueue returns at once, so this method finishes
        // before any callback runs on an OkHttp thread.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        FormBody.Builder params = new FormBody.Builder ();
        params.add("appid", APP_ID);
        params.add("secret", APP_SECRET);
        params.add("code", code);
        params.add("grant_type", "authorization_code");
        FormBody body = params.build();
        Request request = new Request.Builder()
                .url(WX_ACCESS_TOKEN)
                .post(body)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call arg0, IOException arg1) {
                // httpClient failed
                JBYPluginSdkToastUtil.showToast("wx", "请检查网络，重新登录");
                // A network failure shows a toast and reports code 1 to the game.
                wxLoginRes (1, "getAccessToken onFailure 请检查网络，重新登录");
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                JsonParser parser = new JsonParser();
                JsonObject root = (JsonObject) parser.parse(json);
                // A successful exchange carries openid. Any other body is passed on unchanged with
                // code 1.
                if (root.has("openid")) {
                    String openid = root.get("openid").getAsString();
                    String access_token = root.get("access_token").getAsString();
                    String refresh_token = root.get("refresh_token").getAsString();
                    // The fresh refresh_token goes straight through refreshAccessToken, which is
                    // where tokens get stored and the user-info request is made.
                    refreshAccessToken(refresh_token);
                }
                else {
                    wxLoginRes (1, json);
                }
            }
        });
    }

    /**
     * 获取微信用户信息 --> httpClient
     */
    public void getWxUserInfo(String openid, String access_token) {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        FormBody.Builder params = new FormBody.Builder ();
        params.add("access_token", access_token);
        params.add("openid", openid);
        FormBody body = params.build();
        Request request = new Request.Builder()
                .url(WX_GET_UESRINFO)
                .post(body)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call arg0, IOException arg1) {
                // httpClient failed；
                JBYPluginSdkToastUtil.showToast("wx", "请检查网络，重新登录");
                wxLoginRes (1, "getWxUserInfo onFailure 请检查网络，重新登录");
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                // Any HTTP response, whatever its content, is reported with code 0, and the body
                // reaches the game as raw JSON.
                wxLoginRes (0, json);
            }
        });
    }

    /**
     * 检验access_token是否失效
     */
    public void checkAccessToken(String openid, String access_token, String refresh_token) {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        FormBody.Builder params = new FormBody.Builder ();
        params.add("access_token", access_token);
        params.add("openid", openid);
        FormBody body = params.build();
        Request request = new Request.Builder()
                .url(WX_CHECK_ACCESS_TOKEN)
                .post(body)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call arg0, IOException arg1) {
                // httpClient failed
                JBYPluginSdkToastUtil.showToast("wx", "请检查网络，重新登录");
                wxLoginRes (1, "checkAccessToken onFailure 请检查网络，重新登录");
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // body().string() reads the whole response once; the parsed root drives the branch
                // below.
                String json = response.body().string();
                JsonParser parser = new JsonParser();
                JsonObject root = (JsonObject) parser.parse(json);
                try {
                    // errcode 0 means the access token is still valid, so user info is fetched
                    // directly, while any other code falls back to a refresh. A body without
                    // errcode triggers no callback at all.
                    if (root.has("errcode")) {
                        int errcode = root.get("errcode").getAsInt();
                        if (errcode == 0) {
                            getWxUserInfo(openid, access_token);
                        }
                        else {
                            refreshAccessToken (refresh_token);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reached when errcode is not an int; the raw body is reported with code 1.
                    wxLoginRes (1, json);
                }
            }
        });
    }

    /**
     * 刷新access_token --> httpClient
     */
    public void refreshAccessToken(String refresh_token) {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        FormBody.Builder params = new FormBody.Builder ();
        params.add("appid", APP_ID);
        params.add("refresh_token", refresh_token);
        // A refresh needs only appid, the refresh token and this grant type, with no secret.
        params.add("grant_type", "refresh_token");
        FormBody body = params.build();
        Request request = new Request.Builder()
                .url(WX_REFRESH_TOKEN)
                .post(body)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call arg0, IOException arg1) {
                // httpClient failed
                JBYPluginSdkToastUtil.showToast("wx", "请检查网络，重新登录");
                wxLoginRes (1, "refreshAccessToken onFailure 请检查网络，重新登录");
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                JsonParser parser = new JsonParser();
                JsonObject root = (JsonObject) parser.parse(json);
                try {
                    // openid is present only when the refresh worked. Otherwise the stored token
                    // is unusable, and doWxLogin starts a new authorization from this worker
                    // thread.
                    if (root.has("openid")) {
                        String openid = root.get("openid").getAsString();
                        String access_token = root.get("access_token").getAsString();
                        String new_refresh_token = root.get("refresh_token").getAsString();
                        /* 持久化refresh_token */
                        SharedPreferences.Editor storeToken = getGameActivity().getSharedPreferences("storeToken", Context.MODE_PRIVATE).edit();
                        storeToken.putString("refresh_token", new_refresh_token);
                        storeToken.putString("access_token", access_token);
                        storeToken.putString("openid", openid);
                        storeToken.commit();
                        /* 获取用户信息 */
                        getWxUserInfo (openid, access_token);
                    }
                    else {
                        doWxLogin();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Also catches a missing access_token or refresh_token field and a null
                    // Activity from getGameActivity; the raw body is reported with code 1.
                    wxLoginRes (1, json);
                }
            }

        });
    }

    //===================分享=========================
    public void shareGame2Wx (String jsonMsg) {
        // Expects title, description, shareURL, imageURL and shareType. A missing key makes Gson's
        // get return null, so getAsString throws before anything is shared.
        Log.d ("shareGame2Wx", jsonMsg);
        JsonParser parser = new JsonParser();
        JsonObject root = (JsonObject) parser.parse(jsonMsg);

        String title = root.get("title").getAsString();
        String description = root.get("description").getAsString();
        String shareURL = root.get("shareURL").getAsString();
        String imageURL = root.get("imageURL").getAsString();
        String shareType = root.get("shareType").getAsString();

        WXMediaMessage msg = new WXMediaMessage();
        if (title.isEmpty() != true)
            msg.title = title;
        if (description.isEmpty() != true)
            msg.description = description;

        // An empty shareURL means an image share when imageURL is set and a text share otherwise;
        // a non-empty shareURL shares a web page with an optional thumbnail.
        if (shareURL.isEmpty() == true) {
            //分享图片
            if (imageURL.isEmpty() != true) {
                Bitmap bmp;
                // The download runs synchronously on the calling thread via URL.openStream, and
                // the stream is closed by try-with-resources.
                if(imageURL.startsWith("http") || imageURL.startsWith("https")) {
                    //如果是 https 或者 http 的网络链接
                    bmp = null;
                    try {
                        URL url = new URL(imageURL);
                        try (InputStream in = url.openStream()) {
                            bmp = BitmapFactory.decodeStream(in);
                        }
                        // createScaledBitmap returns the source itself when it is already 150x150.
                        // In that case the thumbnail is not recycled, because bmp is still needed
                        // for the image object below.
                        if (bmp != null) {
                            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                            msg.thumbData = bmpToByteArray(thumbBmp, thumbBmp != bmp); //已是THUMB_SIZE时是同一个bitmap，还要分享
                        }
                    }
                    catch (IOException e) {
                        // An IOException leaves bmp null, which the check below reports as a share
                        // failure.
                        e.printStackTrace();
                    }
                }
                else {
                    //文件不存在提示
                    File file = new File(imageURL);
                    // A missing local file only shows a toast and returns; wxShareRes is not
                    // called on this path.
                    if (!file.exists()) {
                        Toast.makeText(getGameActivity(),"文件不存在 path = " + imageURL, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // decodeFile yields null for files it cannot decode, and the ERR_COMM branch
                    // below reports that.
                    bmp = BitmapFactory.decodeFile(imageURL);
                    if (bmp != null) {
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                        msg.thumbData = bmpToByteArray(thumbBmp, thumbBmp != bmp);
                    }
                }
                if (bmp != null) {
                    // bmp is recycled right after the image object is built from it, so it must
                    // not be touched after this point.
                    WXImageObject imgObj = new WXImageObject(bmp);
                    bmp.recycle();
                    msg.mediaObject = imgObj;
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("img");
                    req.message = msg;
                    // shareType "0" targets a chat session; any other value, including "", posts
                    // to the timeline.
                    req.scene = shareType.equals("0") ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
                    IWXAPI api = getWXApi();
                    api.sendReq(req);
                }
                else {
                    //图片下载失败或无法解码，不能分享
                    wxShareRes(BaseResp.ErrCode.ERR_COMM, "图片加载失败 path = " + imageURL);
                }
            }
            else {
                //纯文本分享
                WXTextObject textObj = new WXTextObject();
                // The text body reuses description, so an empty description produces an empty text
                // share.
                textObj.text = description;
                msg.mediaObject = textObj;

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("text");
                req.message = msg;
                req.scene = shareType.equals("0") ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
                IWXAPI api = getWXApi();
                api.sendReq(req);
            }
        }
        else {
            //分享链接
            WXWebpageObject webpage = new WXWebpageObject();
            // The web page object holds only the link; title and description were set on msg
            // above.
            webpage.webpageUrl = shareURL;
            msg.mediaObject = webpage;

            if (imageURL.isEmpty() != true) {
                Bitmap bmp;
                if(imageURL.startsWith("http") || imageURL.startsWith("https"))
                {
                    //如果是 https 或者 http 的网络链接
                    try {
                        URL url = new URL(imageURL);
                        try (InputStream in = url.openStream()) {
                            bmp = BitmapFactory.decodeStream(in);
                        }
                        if (bmp != null) {
                            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                            // Here the full-size bitmap serves only as the thumbnail source, so it
                            // is freed as soon as a separate thumbnail exists, and the thumbnail
                            // itself is always recycled after encoding.
                            if (thumbBmp != bmp) //已是THUMB_SIZE时是同一个bitmap
                                bmp.recycle();
                            msg.thumbData = bmpToByteArray(thumbBmp, true);
                        }
                    } catch (IOException e) {
                        // A failed download leaves thumbData unset, but the page is still shared
                        // without a thumbnail.
                        e.printStackTrace();
                    }
                }
                else {
                    //文件不存在提示
                    File file = new File(imageURL);
                    if (file.exists() == false) {
                        Toast.makeText(getGameActivity(),"文件不存在 path = " + imageURL, Toast.LENGTH_LONG).show();
                        // As in the image branch, a missing file ends the share with only a toast.
                        return;
                    }
                    //否则是本地图片
                    bmp = BitmapFactory.decodeFile(imageURL);
                    if (bmp != null) {
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                        if (thumbBmp != bmp)
                            bmp.recycle();
                        msg.thumbData = bmpToByteArray(thumbBmp, true);
                    }
                }
            }
            // Sent whether or not a thumbnail was attached.
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = shareType.equals("0") ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            IWXAPI api = getWXApi();
            api.sendReq(req);
        }
    }

    private String buildTransaction(final String type) {
        // Tags each request with its kind plus the current epoch milliseconds; for example type
        // "img" at 1234 ms gives "img1234", and a null type gives just "1234".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect and the byte size depends only
        // on the pixels.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycling is safe at this point because compress has already written all pixel data into
        // output.
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            // Closing a ByteArrayOutputStream has no effect, and the bytes were already copied by
            // toByteArray.
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
