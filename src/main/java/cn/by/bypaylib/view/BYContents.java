package cn.by.bypaylib.view;

public class BYContents {
    /**
     * Public and not final, so any code can switch it while the app runs.
     */
    public static boolean isDebug = false;

    //支付app包名
    public static final String WX_PACKAGE_NAME = "com.tencent.mm";
    public static final String AL_PACKAGE_NAME = "com.eg.android.AlipayGphone";
    public static final String UNION_PACKAGE_NAME = "com.unionpay";

    //支付页面的链接
    public static final String BYSDK_PAY = "bysdk://pay"; //?payMethod=N
    public static final String BYSDK_PAYCANCEL = "bysdk://paycancel";
    public static final String BYSDK_BACK = "bysdk://back";
    public static final String UNION_NATIFY_URL = "https://pay.example.com/union/notify";

    //支付服务器
    public static final String REQUES_TOKEN_URL = "https://pay.example.com/api/token";
    public static final String REQUES_ORDER_URL = "https://pay.example.com/api/order";
    public static final String QUERY_ORDER_URL = "https://pay.example.com/api/queryorder";
    /**
     * Ends with '?', so a query string can follow it directly; PAY_RESULT_URL is built the same
     * way.
     */
    public static final String H5_PAY_URL = "https://pay.example.com/h5/pay?";
    public static final String PAY_RESULT_URL = "https://pay.example.com/h5/result?";
}
