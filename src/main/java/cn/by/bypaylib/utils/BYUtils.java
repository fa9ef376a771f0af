/*
 * Static Android helpers for the pay flow: checking installed packages and network state, reading
 * query parameters, setting orientation from SdkImplBuilder._isLandscape, and opening payment
 * URLs. byOpenUrl loads http links into the pay WebView and hands any other scheme to the system.
 * In that second case it sets BaseMgr.ispayResult, so that ByPayView.onResume later queries the
 * order.
 */
package cn.by.bypaylib.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Toast;

import cn.by.bypaylib.bymgr.SdkImplBuilder;
import cn.by.bypaylib.view.BYContents;
import cn.by.bypaylib.view.BaseMgr;

import java.util.List;

public class BYUtils {
    public static boolean isSoftAvilible(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        // Compares each installed package's name for exact equality; a null list yields false.
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                String packName = packageInfos.get(i).packageName;
                if (packName.equals(packageName))
                    return true;
            }
        }
        return false;
    }

    public static String getValueByName(String url, String name) {
        String result = "";
        // With no '?', indexOf gives -1 and substring(0) keeps the whole string before splitting
        // on '&'. Example: "x?a=1&payMethod=2" with name "payMethod" gives "2". Only the first
        // matching pair is used, and a missing name returns "".
        int index = url.indexOf("?");
        String temp = url.substring(index + 1);
        String[] copy = temp.split("&");
        for (String str : copy) {
            // Matching on name plus "=" stops a name like "pay" from matching the pair
            // "payMethod=2".
            if (str.startsWith(name + "=")) {
                result = str.substring(name.length() + 1);
                break;
            }
        }
        return result;
    }

    /**
     * 是否有网
     */
    public static boolean isNetworkAvailable(Context context) {
        Context cxt = context.getApplicationContext();
        ConnectivityManager connectivity = (ConnectivityManager) cxt
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivity == null) {
            return false;
        }
        // No active network gives null and so false; an active network that reports itself
        // unavailable also gives false.
        NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
        return netInfo != null && netInfo.isAvailable();
    }

    public static boolean screenState(Activity act) {
        // Only landscape returns true; portrait and undefined orientations both return false.
        if (act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        } else {
            return false;
        }
    }


    public static void showToast(Activity _act, String _text) {
        // Toasts appear only when BYContents.isDebug is set, so messages such as the missing-app
        // notice are silent otherwise.
        if (BYContents.isDebug) {
            Toast.makeText(_act, _text, Toast.LENGTH_SHORT).show();
        }
    }


    public static void setScreenStatus(Activity act) {
        // Landscape uses the sensor variant, so either landscape direction is allowed; any
        // exception from setRequestedOrientation is swallowed and the orientation stays as it was.
        try {
            if (SdkImplBuilder._isLandscape) {
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception e) {

        }
    }

    public static void byOpenUrl(final Activity activity, final WebView webView, final String url) {
        // Runs on the UI thread because callers include OkHttp callback threads, such as
        // BaseMgr.requesOrder's response handler.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any URL starting with "http", https included, stays inside the WebView and
                // leaves ispayResult unchanged; with a null WebView the URL is dropped.
                if (url.startsWith("http")) {
                    try {
                        if (webView != null)
                            webView.loadUrl(url);
                    } catch (Exception e) {

                    }
                    return;
                }
                // Set before launching, so that when the user comes back from the external app,
                // ByPayView.onResume sees true and queries the order.
                BaseMgr.getInstance().ispayResult = true;
                Intent _url = new Intent();
                _url.setAction(Intent.ACTION_VIEW);
                _url.setData(Uri.parse(url));
                try {
                    activity.startActivity(_url);
                } catch (ActivityNotFoundException e) { //未安装能打开该链接的支付app，留在支付页面
                    // Cleared again so that onResume does not query an order when no external app
                    // was opened.
                    BaseMgr.getInstance().ispayResult = false;
                }
            }
        });
    }

    public static boolean OpenApp(Activity _act, String _url) {
        // Maps the URL scheme to the pay app's package constant; any other scheme leaves
        // packageName empty before the installed check.
        String packageName = "";
        if (_url.startsWith("weixin://wap/pay?")) {
            packageName = BYContents.WX_PACKAGE_NAME;
        } else if (_url.startsWith("alipays://")) {
            packageName = BYContents.AL_PACKAGE_NAME;
        } else if (_url.startsWith("upwrp://")) {
            packageName = BYContents.UNION_PACKAGE_NAME;
        }

        boolean isAvilible = isSoftAvilible(_act, packageName);
        if (isAvilible) {
            // The three known schemes do not start with "http", so byOpenUrl takes its intent
            // branch and sets ispayResult, even though the WebView is null.
            byOpenUrl(_act, null, _url);
            return true;
        }

        return false;
    }

}
