/*
 * Holds constants and shared static settings for the other helpers: channel-use codes, app and
 * WeChat credentials, WeChat OAuth endpoints, server addresses, account prefixes, and non-final
 * channel fields left unset here.
 */
package cn.zalleLia.classes;

public class JBYSdkContents {

    /**
     * Login is 0 and exit is 1, and USE_BY_PURCHASE below also has the value 1.
     */
    public final static int  USE_BY_LOGIN = 0;
    public final static int USE_BY_EXIT = 1;

    public final static int USE_BY_PURCHASE = 1;

    /**
     * 授权
     */
    public final static String A_appKey =  "YOUR_APP_KEY";
    public final static String A_appid = "YOUR_APP_ID";
    /**
     * 微信APPID,开放平台申请得到
     */
    public final static String wx_key = "YOUR_WX_APP_ID";
    /**
     * 微信secret
     */
    public final static String wx_sec = "YOUR_WX_APP_SECRET";

    /**
     * These are the WeChat OAuth endpoints for exchanging a code for an access token, refreshing
     * it, and fetching user info.
     */
    public final static String WX_ACCESS_TOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token";
    public final static String WX_REFRESH_TOKEN = "https://api.weixin.qq.com/sns/oauth2/refresh_token";
    public final static String WX_GET_UESRINFO = "https://api.weixin.qq.com/sns/userinfo";

    //服务器网址
    public final static String CHECK_TOKEN_URL = "";
    //获取支付成功后服务器的回调地址
    public final static String PAY_NOTIFI_URL = "";

    /**
     * These prefixes are not final, so other code can reassign them at runtime.
     */
    public static String NICK_FIX = "BY";
    public static String ACCOUNT_FIX = "BY";


    /**
     * 获取版本信息服务器
     */
    public static String byControlVersion;
    public static String byLogoType;//角标
    public static String byServerId;//服务器ID
    public static String byLoginType;//登陆渠道
    public static String bySpreadID;//推广渠道
    public static final String byLogoUrl = "";


    /**
     * bugly配置
     */
    public static String BUGLY_APPID = "YOUR_BUGLY_APP_ID";


    public static final String UMENG_MESSAGE_SECRET = null;
    public static final String UM_APPKEY = "YOUR_UMENG_APP_KEY";

}
