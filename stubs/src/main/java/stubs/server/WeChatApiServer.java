/*
 * Stand-in for WeChat's API server (sign-in is not rebuilt here). It answers the four calls JBYPluginSdkWXHelper makes,
 * each answer computed from the request: a code that the WeChat app handed out (authorize) becomes an openid with
 * access and refresh tokens; a refresh token gets a new access token; an access token is checked; and the user info is
 * returned for a matching openid and access token. Unknown codes and tokens get an errcode answer.
 */
package stubs.server;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class WeChatApiServer extends Dispatcher {

    public static final String HOST = "api.weixin.qq.com";

    private final String appId;
    private final String secret;
    private final Map<String, String> codes = new ConcurrentHashMap<>(); // code -> openid
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>(); // access token -> openid
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>(); // refresh token -> openid
    private final Map<String, String> nicknames = new ConcurrentHashMap<>(); // openid -> nickname

    public WeChatApiServer(String appId, String secret) {
        this.appId = appId;
        this.secret = secret;
    }

    /** What the WeChat app does when its user agrees to sign in: a one-time code for that user. */
    public String authorize(String nickname) {
        String openid = "o" + UUID.randomUUID().toString().replace("-", "");
        String code = UUID.randomUUID().toString();
        nicknames.put(openid, nickname);
        codes.put(code, openid);
        return code;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        try {
            Map<String, String> form = StandInHttps.form(request);
            String path = request.getPath();
            if (path.equals("/sns/oauth2/access_token") && appId.equals(form.get("appid"))
                    && secret.equals(form.get("secret"))) {
                return tokens(codes.remove(String.valueOf(form.get("code"))), UUID.randomUUID().toString(), 40029);
            }
            if (path.equals("/sns/oauth2/refresh_token") && appId.equals(form.get("appid"))) {
                String refreshToken = String.valueOf(form.get("refresh_token"));
                return tokens(refreshTokens.get(refreshToken), refreshToken, 40030);
            }
            String openid = form.get("openid");
            boolean valid = openid != null && openid.equals(accessTokens.get(String.valueOf(form.get("access_token"))));
            if (path.equals("/sns/auth")) {
                return valid ? error(0, "ok") : error(40001, "invalid credential");
            }
            if (path.equals("/sns/userinfo") && valid) {
                JsonObject user = new JsonObject();
                user.addProperty("openid", openid);
                user.addProperty("nickname", nicknames.get(openid));
                user.addProperty("sex", 0);
                user.addProperty("headimgurl", "");
                return StandInHttps.json(user);
            }
            return error(40001, "invalid credential");
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    private MockResponse tokens(String openid, String refreshToken, int errcode) {
        if (openid == null) {
            return error(errcode, "invalid code or refresh_token");
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, openid);
        refreshTokens.put(refreshToken, openid);
        JsonObject body = new JsonObject();
        body.addProperty("access_token", accessToken);
        body.addProperty("expires_in", 7200);
        body.addProperty("refresh_token", refreshToken);
        body.addProperty("openid", openid);
        body.addProperty("scope", "snsapi_userinfo");
        return StandInHttps.json(body);
    }

    private static MockResponse error(int errcode, String errmsg) {
        JsonObject body = new JsonObject();
        body.addProperty("errcode", errcode);
        body.addProperty("errmsg", errmsg);
        return StandInHttps.json(body);
    }
}
