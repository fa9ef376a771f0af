/*
 * Shows the H5 pay page in a dialog-hosted WebView and turns the page's navigation into payment
 * actions. doInit sets orientation, builds the dialog, WebView and close label, then loads
 * BYContents.H5_PAY_URL with a sorted query of amount, name, user, app id, token and displayType.
 * loadingUrl intercepts page links: back links close everything, cancel shows the result page, pay
 * links start BaseMgr.purchase and app schemes open external apps. onResume queries the order
 * after an external app returns, and onDestroy tears down the WebView and dialog. The activity,
 * WebView and dialog are static, and each doInit replaces them.
 */
package cn.by.bypaylib.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.net.http.SslError;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.by.bypaylib.bymgr.BYPayInfo;
import cn.by.bypaylib.bymgr.SdkImplBuilder;
import cn.by.bypaylib.utils.BYUtils;
import cn.by.bypaylib.utils.SortMapUtils;

import com.example.bypaylib.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class ByPayView {
    protected static ByPayView instance;
    /**
     * Activity from the latest doInit; while it is null, onDestroy returns at once.
     */
    private static Activity h5Activty;
    /**
     * Public so that BaseMgr and BYUtils can load URLs into it; onDestroy nulls it, so a second
     * onDestroy finds it null and does nothing.
     */
    public static WebView webView;

    private static Dialog dialog;
    /**
     * byPayMap sets it to "1" for portrait; it is sent on both the pay page URL and the result
     * page URL.
     */
    public static String displayType = "0"; //横竖屏显示 1为竖屏 0为横屏
    private static View closeButton;

    private ByPayView() {
    }

    public static synchronized ByPayView getInstance() {
        if (instance == null) {
            instance = new ByPayView();
        }
        return instance;
    }

    public void doInit(Activity activity, BYPayInfo byPayInfo, String appid, String appkey) {
        h5Activty = activity;

        BYUtils.setScreenStatus(h5Activty);
        dialog = creatorDialog(h5Activty);

        // The map reads BaseMgr.mToken, so checkToken must have stored the token before this runs.
        HashMap _byPayHashMap = ByPayView.getInstance().byPayMap(byPayInfo.bygoodprices, byPayInfo.bygooddes,
                byPayInfo.byuserID, appid);
        //生成url
        String payUrl = BYContents.H5_PAY_URL + SortMapUtils.getQueryString(_byPayHashMap);

        // webviewInit configures the static webView that creatorDialog created, so creatorDialog
        // must run first.
        getInstance().webviewInit(activity, payUrl);

    }

    private Dialog creatorDialog(Activity _activity) {
        int w = 0;
        int h = 0;
        WindowManager wm = _activity.getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        w = dm.widthPixels;
        h = dm.heightPixels;

        int width = 0;
        int height = 0;
        // The dialog is a fraction of the screen. For example, a 2340×1080 landscape screen gives
        // 1848×993 (79% and 92%); portrait uses 92% of the width and 83% of the height.
        if (SdkImplBuilder._isLandscape) {
            width = (int) (w * 0.79);
            height = (int) (h * 0.92);
        } else {
            width = (int) (w * 0.92);
            height = (int) (h * 0.83);
        }

        Dialog dialog = null;
        ViewGroup webLayout;
        View mainView = _activity.getLayoutInflater().inflate(R.layout.by_bypay_h5view, null);

        CustomDialog customDialog = new CustomDialog(_activity, width, height, mainView, R.style.BYDialogTheme);
        webLayout = (ViewGroup) customDialog.findViewById(R.id.by_webview);
        dialog = customDialog;
        // The dialog is shown before the WebView and close label are added to its by_webview
        // layout; touches outside it do not dismiss it.
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        //创建WebView
        webView = creatorWebView(_activity);
        webLayout.addView(webView);

        //关闭按钮
        closeButton = creatorCloseBtn(_activity);

        // Added after the WebView, so the close label draws on top of it in the top-right corner.
        webLayout.addView(closeButton);

        return dialog;

    }

    private void webviewInit(Activity activity, String _url) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Page navigation goes through loadingUrl via MyWebViewClient; JavaScript stays on for the
        // H5 page.
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        // Without a network nothing loads, and the dialog stays empty until it is closed.
        if (BYUtils.isNetworkAvailable(activity)) {
            BYUtils.byOpenUrl(activity, webView, _url);
        }

    }

    private HashMap byPayMap(String byGoodPrices, String byGoodDes, String byUserID, String byAppID) {

        if (!SdkImplBuilder._isLandscape) {
            displayType = "1";
        }
        HashMap byPayHashMap = new HashMap();
        try {
            byPayHashMap.put("goodPay", byGoodPrices); //支付金额
            // Name and user id are URL-encoded here because getQueryString joins values raw;
            // amount, app id and token are not encoded. If encoding fails, the map keeps only the
            // entries put before that point.
            byPayHashMap.put("goodName", URLEncoder.encode(byGoodDes, "utf-8")); //商品名称
            byPayHashMap.put("userID", URLEncoder.encode(byUserID, "utf-8")); //用户id
            byPayHashMap.put("appID", byAppID); //APPid
            byPayHashMap.put("token", BaseMgr.mToken);
            byPayHashMap.put("displayType", displayType);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return byPayHashMap;
    }

    public void onResume() {
        // Acts only after an external app was launched. It starts the async query, whose result
        // goes to the listener, and in the same step loads the result page with the current query
        // key.
        if (BaseMgr.getInstance().ispayResult) {
            h5Activty.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BaseMgr.getInstance().queryOrder();
                    BYUtils.byOpenUrl(h5Activty, webView,
                            BYContents.PAY_RESULT_URL + "queryOrder=" + BaseMgr.getInstance().mQueryOrder + "&displayType=" + displayType);
                }
            });
        }
    }

    public void onDestroy() {
        if (h5Activty == null) return; //未支付过
        h5Activty.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first call destroys the WebView, dismisses the dialog and clears
                // ispayResult; the null check then makes later calls do nothing.
                if (webView != null) {
                    webView.stopLoading();
                    webView.removeAllViews();
                    webView.destroy();
                    webView = null;
                    dialog.dismiss();
                    BaseMgr.getInstance().ispayResult = false;
                }

            }
        });

    }

    /*************************** webview ********************************/

    private View creatorCloseBtn(Activity act) {
        WindowManager wm = act.getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int h = dm.heightPixels;
        // The text size is one forty-fifth of the screen height (2340 / 45 = 52), and setTextSize
        // reads it as sp.
        int textSize = h / 45 ;

        TextView textView = new TextView(act);
        textView.setText("关闭");
        textView.setTextSize(textSize);
        textView.setTextColor(Color.parseColor("#FF8C00"));
        textView.setGravity(Gravity.LEFT);

        RelativeLayout.LayoutParams layoutParams = new
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Margins are raw pixels: 5 on the top and 5 on the right.
        layoutParams.setMargins(0, 5, 5, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        textView.setLayoutParams(layoutParams);
        textView.setOnClickListener(mOnClickListener);
        return textView;
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Closing only tears down the view; the listener gets no result from this path.
            ByPayView.getInstance().onDestroy();
        }
    };

    private WebView creatorWebView(Activity _activity) {
        WebView webView;
        webView = new CusWebView(_activity);
        RelativeLayout.LayoutParams layoutParams = new
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        webView.setLayoutParams(layoutParams);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);


        return webView;
    }


    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL itself.
            return loadingUrl(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();// 证书错误时停止加载
        }

    }

    private boolean loadingUrl(WebView view, String url) {
        // Back and notify links close the pay view and clear ispayResult, so the next resume does
        // not query.
        if (url.startsWith(BYContents.BYSDK_BACK) | url.startsWith(BYContents.UNION_NATIFY_URL)) {
            view.stopLoading();
            BaseMgr.getInstance().ispayResult = false;
            getInstance().onDestroy();
            return true;
        }
        // Cancel loads the result page for the current key, sends no query and clears ispayResult.
        if (url.startsWith(BYContents.BYSDK_PAYCANCEL)) {
            BYUtils.byOpenUrl(h5Activty, webView,
                    BYContents.PAY_RESULT_URL + "queryOrder=" + BaseMgr.getInstance().mQueryOrder + "&displayType=" + displayType);
            BaseMgr.getInstance().ispayResult = false;
            return true;
        }
        if (url.startsWith(BYContents.BYSDK_PAY)) { //支付
            // Example: a link ending in "?payMethod=2" gives "2", which first requires the package
            // in BYContents.WX_PACKAGE_NAME to be installed; any other non-empty method goes
            // straight to BaseMgr.purchase. An empty method is consumed without a request.
            String _payMethod = BYUtils.getValueByName(url, "payMethod");
            if (_payMethod.length() > 0) {
                webView.stopLoading();
                if (_payMethod.equals("2")) {
                    if (!BYUtils.isSoftAvilible(h5Activty, BYContents.WX_PACKAGE_NAME)) {
                        BYUtils.showToast(h5Activty, "未安装微信");
                        getInstance().onDestroy();
                        return true;
                    }
                }
                BaseMgr.getInstance().purchase(_payMethod, h5Activty);
            }
            return true;
        } else {
            // Returns OpenApp's answer: true when it opened an installed pay app, otherwise false
            // so that the WebView loads the URL.
            return BYUtils.OpenApp(h5Activty, url);
        }
    }

    /**
     * Both overrides only defer to the default WebChromeClient behaviour.
     */
    class MyWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) { // js弹框

            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) { //进度显示
            super.onProgressChanged(view, newProgress);

        }
    }

}
