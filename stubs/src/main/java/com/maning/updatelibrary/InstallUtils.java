/*
 * Stand-in for com.maning.updatelibrary.InstallUtils, which no registry reached here serves: a small working replacement
 * with only the members this project calls. It downloads the URL to a file in the app's external cache folder with
 * progress, opens the package installer on that file, opens the browser on a URL, and tells whether the app may install
 * packages. Its callbacks run on the main thread.
 */
package com.maning.updatelibrary;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A caller builds it with with, setApkUrl and setCallBack before startDownload, which calls
 * onStart on the caller's thread, then reads the response on a new thread and posts progress,
 * completion, failure or cancellation to the main looper. The cancel flag is static:
 * cancleDownload stops whichever download is reading, and each startDownload clears it.
 * openInstallPermissionSetting rechecks the permission through checkInstallPermission once that
 * same activity resumes.
 */
public class InstallUtils {

    public interface DownloadCallBack {
        void onStart();

        void onComplete(String path);

        void onLoading(long total, long current);

        void onFail(Exception e);

        void cancle();
    }

    public interface InstallCallBack {
        void onSuccess();

        void onFail(Exception e);
    }

    public interface InstallPermissionCallBack {
        void onGranted();

        void onDenied();
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static volatile boolean cancelled;

    private final Context context;
    private String apkUrl;
    private DownloadCallBack callBack;

    private InstallUtils(Context context) {
        this.context = context;
    }

    public static InstallUtils with(Context context) {
        return new InstallUtils(context);
    }

    public InstallUtils setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
        return this;
    }

    public InstallUtils setCallBack(DownloadCallBack callBack) {
        this.callBack = callBack;
        return this;
    }

    public void startDownload() {
        cancelled = false;
        final DownloadCallBack cb = callBack;
        final String url = apkUrl;
        final File file = new File(context.getExternalCacheDir(), "update.apk");
        cb.onStart();
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                final long total = connection.getContentLengthLong();
                long current = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        if (cancelled) {
                            file.delete();
                            mainHandler.post(cb::cancle);
                            return;
                        }
                        out.write(buffer, 0, n);
                        final long done = current += n;
                        mainHandler.post(() -> cb.onLoading(total, done));
                    }
                }
                mainHandler.post(() -> cb.onComplete(file.getPath()));
            } catch (final Exception e) {
                mainHandler.post(() -> cb.onFail(e));
            }
        }).start();
    }

    public static void cancleDownload() {
        cancelled = true;
    }

    public static void installAPK(Activity activity, String path, InstallCallBack callBack) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            callBack.onSuccess();
        } catch (Exception e) {
            callBack.onFail(e);
        }
    }

    public static void installAPKWithBrower(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void checkInstallPermission(Activity activity, InstallPermissionCallBack callBack) {
        if (Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls()) {
            callBack.onGranted();
        } else {
            callBack.onDenied();
        }
    }

    /** Opens the "install unknown apps" setting; when the activity comes back, tells what the user chose. */
    public static void openInstallPermissionSetting(final Activity activity, final InstallPermissionCallBack callBack) {
        final Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity resumed) {
                if (resumed == activity) {
                    application.unregisterActivityLifecycleCallbacks(this);
                    checkInstallPermission(activity, callBack);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
            }
        });
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
    }
}
