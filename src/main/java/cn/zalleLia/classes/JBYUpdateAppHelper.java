/*
 * Checks a server for a newer app version, downloads the APK with InstallUtils while showing
 * progress, and installs it. checkUpdate posts the form asynchronously and passes UpdateCallBack
 * the raw body, or an empty string on failure. showNoticeDialog offers a download button and
 * cannot be dismissed. The shared act field must be set by one of those two before downloadApk,
 * because the callbacks, dialogs and installer all use it. A background thread copies the
 * percentage written by the download callback into the dialog every two seconds.
 */
package cn.zalleLia.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import cn.zalleLia.classes.callBack.UpdateCallBack;

import com.maning.updatelibrary.InstallUtils;

import java.io.IOException;

import org.cocos2dx.okhttp3.Call;
import org.cocos2dx.okhttp3.Callback;
import org.cocos2dx.okhttp3.FormBody;
import org.cocos2dx.okhttp3.OkHttpClient;
import org.cocos2dx.okhttp3.Request;
import org.cocos2dx.okhttp3.Response;

public class JBYUpdateAppHelper {

    private static JBYUpdateAppHelper instance;
    private ProgressDialog progressDialog;
    private Activity act;
    /**
     * volatile makes each write visible to the polling thread without locking.
     */
    private volatile int percentage; //下载线程写，进度线程读


    private JBYUpdateAppHelper() {
    }

    public static JBYUpdateAppHelper getInstance() {
        if (instance == null) {
            instance = new JBYUpdateAppHelper();
        }
        return instance;
    }

    /**
     * 检测更新版本返回数据
     */
    public void checkUpdate(String url, FormBody.Builder formBody, Activity act, final UpdateCallBack callBack) {
        // Stored for the later download and install steps.
        this.act = act;
        OkHttpClient okHttpClient = new OkHttpClient();
        //构建FormBody，传入要提交的参数
        FormBody requestBody = formBody.build();
        Request request = new Request.Builder().url(url).post(requestBody).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.checkResult(""); //请求失败：没有返回数据
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // The body is read in full on OkHttp's background thread, so checkResult is also
                // called off the UI thread.
                String result = response.body().string();

                if (result != null) {//表示起码是成功返回
                    callBack.checkResult(result);
                }
            }
        });
    }


    private InstallUtils.DownloadCallBack downloadCallBack = new InstallUtils.DownloadCallBack() {
        @Override
        public void onStart() {
            showDownloadDialog();
        }


        @Override
        public void onComplete(String path) {
            progressDialog.dismiss();
            Toast.makeText(act, "下载完成", Toast.LENGTH_LONG).show();
            // From Android O, the user must allow this app to install unknown apps. If that is not
            // yet allowed, the settings screen opens with request code 1000 and no install starts
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean installAllowed = act.getPackageManager().canRequestPackageInstalls();
                if (!installAllowed) {
                    Uri packageUri = Uri.parse("package:" + act.getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                    act.startActivityForResult(intent, 1000);
                } else {
                    intallApk(path);
                }
            } else {
                intallApk(path);
            }
        }

        @Override
        public void onLoading(long total, long current) {
            // Gives a whole percent; for example, 3500000 of 10000000 bytes gives 35. The product
            // is taken in long arithmetic before dividing, which keeps the precision.
            percentage = (int) (current * 100 / total);
        }

        @Override
        public void onFail(Exception e) {
            progressDialog.dismiss();
            Toast.makeText(act, "下载失败", Toast.LENGTH_LONG).show();
            // Failure and cancel both close the dialog and finish the Activity.
            act.finish();
        }

        @Override
        public void cancle() {
            progressDialog.dismiss();
            act.finish();
        }
    };


    /**
     * 下载
     *
     * @param url
     */
    public void downloadApk(String url) {
        InstallUtils.with(act)
                .setApkUrl(url)
                .setCallBack(downloadCallBack)
                .startDownload();
    }


    /**
     * 安装
     *
     * @param path
     */
    public void intallApk(String path) {
        InstallUtils.installAPK(act, path, new InstallUtils.InstallCallBack() {
            @Override
            public void onSuccess() {
                Toast.makeText(act, "正在安装程序", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFail(Exception e) {
                Toast.makeText(act, "安装失败:" + e.toString(), Toast.LENGTH_SHORT).show();
                act.finish();
            }
        });
    }


    /**
     * 获取程序版本号
     *
     * @param context
     * @return
     */
    public static String getAppVersionCode(Context context) {
        // Returns the numeric versionCode as a decimal string, or an empty string if the package
        // lookup throws.
        String versionCode = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = String.valueOf(pi.versionCode);
            if (versionCode == null || versionCode.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            System.out.print(e);
        }
        return versionCode;
    }

    public String getSplitVersion(String version) {
        // Removes the dots, so 1.2.10 becomes 1210.
        String[] split = version.split("\\.");
        StringBuffer sb = new StringBuffer();
        for (String str : split) {
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * 升级APP
     */
    public void showNoticeDialog(Activity activity, final String url) {
        act = activity;
        // Not cancelable, so back and outside taps don't close it; the one button starts the
        // download.
        new AlertDialog.Builder(activity).setTitle("检测到新版本！").setCancelable(false)
                .setMessage("")
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadApk(url);
                    }
                }).show();
    }


    /**
     * 下载对话框
     */
    public void showDownloadDialog() {
        // Reset so that a 100 left from an earlier download doesn't stop the new poller at once.
        percentage = 0;
        progressDialog = new ProgressDialog(act);
        progressDialog.setTitle("正在下载...");
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        // This overrides the earlier true, so outside taps don't close the dialog, while back
        // still does because cancelable is true.
        progressDialog.setCanceledOnTouchOutside(false);

        // Dismisses the dialog and cancels the download in InstallUtils, and the poller then sees
        // the dialog hidden and stops.
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 点击取消按钮,取消对话框显示
                progressDialog.dismiss();
                // 取消下载
                InstallUtils.cancleDownload();
            }

        });
        progressDialog.show();

        // Polls every two seconds and exits once progress reaches 100 or the dialog is no longer
        // showing. Any exception, including an interrupt, is swallowed and the loop continues.
        new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(2000);
                        progressDialog.setProgress(percentage);
                        if (percentage == 100 || !progressDialog.isShowing()) { //下载完成，或失败、取消、返回键关闭了对话框
                            break;
                        }
                    } catch (Exception e) {
                    }
                }
            }

        }).start();
    }
}
