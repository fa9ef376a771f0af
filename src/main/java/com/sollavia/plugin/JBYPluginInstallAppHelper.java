/*
 * Downloads an APK from a URL and hands it to the system installer through InstallUtils. The
 * singleton keeps the Activity given to DoInit, and every dialog, toast and InstallUtils call uses
 * it, so DoInit must run before downloadAndInstallApk. In the normal path, control goes from the
 * install-permission check to downloadApk, then to installApk once the download completes. If
 * installing fails, the same URL is opened in a browser instead. The browser path skips the
 * permission check and the download.
 */
package com.sollavia.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.maning.updatelibrary.InstallUtils;

public class JBYPluginInstallAppHelper {

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static JBYPluginInstallAppHelper instance;

    /**
     * Stays null until DoInit; the anonymous callbacks read it later, when they fire, so it must
     * still hold a usable Activity at that time.
     */
    private Activity activity;
    private JBYPluginInstallAppHelper() {

    }

    public static JBYPluginInstallAppHelper getInstance() {
        if (instance == null) {
            instance = new JBYPluginInstallAppHelper();
        }
        return instance;
    }

    public void DoInit(Activity mactivity){
        this.activity = mactivity;
    }

    //获取游戏activity
    private Activity getGameActivity() {
        return activity;
    }

    /**
     * When useBrower is true the URL is handed straight to a browser, with no permission check,
     * download or install callback.
     */
    public void downloadAndInstallApk(String url,boolean   useBrower){
        if(useBrower)
        {
            InstallUtils.installAPKWithBrower(getGameActivity(),url);
        }else{
            downloadAndInstallNormal(url);
        }

    }
    private void downloadAndInstallNormal(final  String url){

        // When permission is granted, the download starts at once. When it is denied, a dialog
        // offers to open the install-permission settings, and only that settings route can start
        // the download afterwards.
        InstallUtils.checkInstallPermission(getGameActivity(), new InstallUtils.InstallPermissionCallBack() {
            @Override
            public void onGranted() {
                //去下载更新
                downloadApk(url);
            }

            @Override
            public void onDenied() {
                //弹出弹框提醒用户
                AlertDialog alertDialog = new AlertDialog.Builder(getGameActivity())
                        .setTitle("温馨提示")
                        .setMessage("必须授权才能安装APK，请设置允许安装")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //打开设置页面
                                InstallUtils.openInstallPermissionSetting(getGameActivity(), new InstallUtils.InstallPermissionCallBack() {
                                    @Override
                                    public void onGranted() {
                                        //去下载更新
                                        downloadApk(url);
                                    }

                                    @Override
                                    public void onDenied() {
                                        Toast.makeText(getGameActivity(), "必须授权才能安装APK，请设置允许安装更新！", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        })
                        .create();
                alertDialog.show();
            }
        });
    }
    private void downloadApk(final  String url) {
        InstallUtils.with(getGameActivity())
                //下载地址
                .setApkUrl(url)
                //下载回调
                .setCallBack(new InstallUtils.DownloadCallBack() {



                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onComplete(String path) {
                        // The original URL travels along with the local path so installApk can
                        // fall back to the browser if the local install fails.
                        installApk(path,url);
                    }

                    @Override
                    public void onLoading(long total, long current) {
                    }

                    @Override
                    public void onFail(Exception e) {
                        // A download failure only shows a toast; there is no retry and no browser
                        // fallback on this path.
                        Toast.makeText(getGameActivity(), "下载出错，请检查网络重试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void cancle() {

                    }
                })
                //开始下载
                .startDownload();
    }

    private void installApk(String path,final String apkUrl) {
        InstallUtils.installAPK(getGameActivity(), path, new InstallUtils.InstallCallBack() {
            @Override
            public void onSuccess() {
              Toast.makeText(activity,"正在安装程序",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFail(Exception e) {
                // Install failure falls back to opening the download URL in a browser rather than
                // reporting the error.
                InstallUtils.installAPKWithBrower(activity,apkUrl);
            }
        });
    }
}
