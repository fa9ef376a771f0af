package com.baiyikeji.louxia.ppby;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import cn.zalleLia.classes.JBYSplashHelper;

import com.sollavia.plugin.JBYPluginSdkWXHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.cocos2dx.okhttp3.mockwebserver.Dispatcher;
import org.cocos2dx.okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.server.PayServer;
import stubs.server.StandInHttps;
import stubs.server.WeChatApiServer;

/** Starts AppActivity as the game does, with the stand-in servers behind the code's https addresses. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected PayServer payServer;
    protected WeChatApiServer weChatServer;
    protected MockWebServer https;
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void startApp() throws Exception {
        new File("/data/data/com.baiyikeji.louxia.ppby").mkdirs(); // the app's folder, as the device has it
        // the shared storage stays one folder for the whole run, as it does for the app's process (which keeps
        // JBYPhotoHelper and FileProvider's paths): FileProvider starts again on it
        File sdcard = new File("target/sdcard").getAbsoluteFile();
        sdcard.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        Field pathStrategies = FileProvider.class.getDeclaredField("sCache");
        pathStrategies.setAccessible(true);
        ((Map<?, ?>) pathStrategies.get(null)).clear();
        ProviderInfo fileProvider = new ProviderInfo();
        fileProvider.authority = "com.baiyikeji.louxia.ppby.fileprovider";
        fileProvider.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(fileProvider);
        payServer = new PayServer("YOUR_APP_KEY");
        weChatServer = new WeChatApiServer(JBYPluginSdkWXHelper.APP_ID, JBYPluginSdkWXHelper.APP_SECRET);
        Map<String, Dispatcher> hosts = new HashMap<>();
        hosts.put(PayServer.HOST, payServer);
        hosts.put(WeChatApiServer.HOST, weChatServer);
        https = StandInHttps.start(hosts);
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        shadowOf(activity).getNextStartedActivity(); // the permission request of the start
    }

    @After
    public void stopApp() throws Exception {
        if (activity != null && !activity.isDestroyed()) {
            JBYSplashHelper.getInstance().hideLauncher(activity); // as the game does once it has loaded
            controller.pause().stop().destroy();
        }
        if (https != null) {
            https.shutdown();
        }
    }

    /** The device has an app (gallery, browser, …) that answers the intent. */
    protected void installAppFor(Intent intent, String packageName) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = packageName + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    /** Runs the main looper until the condition holds, as the app's threads answer. */
    protected static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** What the engine got from notifyCppResult under the key, once it comes. */
    protected static String cppResult(String key) {
        String[] value = new String[1];
        await(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("notifyCppResult")) {
                if (item.msg.startsWith(key + " ")) {
                    value[0] = item.msg.substring(key.length() + 1);
                }
            }
            return value[0] != null;
        });
        return value[0];
    }

    /** The scripts the engine was given through Cocos2dxJavascriptJavaBridge.evalString. */
    protected static String evalScripts() {
        StringBuilder scripts = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("evalString")) {
            scripts.append(item.msg).append('\n');
        }
        return scripts.toString();
    }
}
