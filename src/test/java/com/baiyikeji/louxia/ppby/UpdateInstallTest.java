/*
 * Robolectric tests for the update check, the update download and the APK install helpers, run
 * against a MockWebServer that each test starts and stops. serveApk queues a 64 KiB body as the
 * APK. The package manager refuses package installs unless a test allows them. click checks the
 * latest dialog's title, presses a button and idles the main looper so the work the click posted
 * runs. awaitStarted and awaitToast poll, because downloads and their results arrive after the
 * call that started them returns.
 */
package com.baiyikeji.louxia.ppby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import cn.zalleLia.classes.JBYUpdateAppHelper;

import com.sollavia.plugin.JBYPluginInstallAppHelper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.okhttp3.FormBody;
import org.cocos2dx.okhttp3.mockwebserver.MockResponse;
import org.cocos2dx.okhttp3.mockwebserver.MockWebServer;
import org.cocos2dx.okio.Buffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateInstallTest extends AppTestBase {
    private MockWebServer apks;
    private String apkUrl;

    @Before
    public void startApkServer() throws Exception {
        apks = new MockWebServer();
        apks.start();
        apkUrl = apks.url("/game.apk").toString();
        // Install permission starts out refused, so tests that expect the installer to open allow
        // it first.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    @After
    public void stopApkServer() throws Exception {
        apks.shutdown();
    }

    private void serveApk() {
        // 64 KiB of zero bytes, which assertInstallerOpened checks against the downloaded file's
        // length.
        apks.enqueue(new MockResponse().setBody(new Buffer().write(new byte[64 * 1024])));
    }

    private Intent awaitStarted(String action) {
        // A one-element array lets the lambda hand the intent out. Each poll drains every started
        // activity and keeps the last one with the wanted action, so intents with other actions
        // are dropped.
        Intent[] started = new Intent[1];
        await(() -> {
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (action.equals(next.getAction())) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        });
        return started[0];
    }

    private static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void click(String dialogTitle, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(dialogTitle, shadowOf(dialog).getTitle());
        dialog.getButton(button).performClick();
        // Idling runs what the click posted to the main looper, such as showing the next dialog,
        // before the test looks again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertInstallerOpened() {
        Intent installer = awaitStarted(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer intent points at the downloaded file, so its length must equal the served
        // body's.
        assertEquals(64 * 1024, new File(installer.getData().getPath()).length());
    }

    @Test
    public void checkUpdatePostsTheFormAndHandsOnTheAnswer() throws Exception {
        // The helper passes the response body on unchanged, and the request is later checked for
        // the posted form.
        apks.enqueue(new MockResponse().setBody("{\"version\":\"1.2.3\"}"));
        String[] answer = new String[1];
        JBYUpdateAppHelper.getInstance().checkUpdate(apks.url("/version").toString(),
                new FormBody.Builder().add("version", JBYUpdateAppHelper.getAppVersionCode(activity)), activity,
                result -> answer[0] = result);
        await(() -> answer[0] != null);
        assertEquals("{\"version\":\"1.2.3\"}", answer[0]);
        // The body is the form as built, so getAppVersionCode must have given "1" here.
        assertEquals("version=1", apks.takeRequest().getBody().readUtf8());
        // getSplitVersion drops the dots, so "1.2.3" becomes "123".
        assertEquals("123", JBYUpdateAppHelper.getInstance().getSplitVersion("1.2.3"));

        String unreachable = apks.url("/version").toString();
        // After shutdown the same URL refuses connections, and the callback must still be called,
        // with an empty string rather than null.
        apks.shutdown();
        answer[0] = null;
        JBYUpdateAppHelper.getInstance().checkUpdate(unreachable, new FormBody.Builder(), activity, result -> answer[0] = result);
        await(() -> answer[0] != null);
        assertEquals("", answer[0]);
    }

    @Test
    public void updateDownloadsWithProgressThenInstalls() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        serveApk();
        JBYUpdateAppHelper.getInstance().showNoticeDialog(activity, apkUrl);
        click("检测到新版本！", DialogInterface.BUTTON_POSITIVE);
        // The positive button starts the download and shows a progress dialog with its own title.
        assertEquals("正在下载...", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertInstallerOpened();
        assertEquals("正在安装程序", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateWithoutInstallPermissionOpensUnknownSources() {
        serveApk();
        JBYUpdateAppHelper.getInstance().showNoticeDialog(activity, apkUrl);
        click("检测到新版本！", DialogInterface.BUTTON_POSITIVE);
        // With install permission still refused, a finished download leads to the unknown-sources
        // setting instead of the installer.
        awaitStarted(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedUpdateDownloadToastsAndFinishes() {
        // A 404 makes the download fail, which must toast and finish the activity.
        apks.enqueue(new MockResponse().setResponseCode(404));
        JBYUpdateAppHelper.getInstance().showNoticeDialog(activity, apkUrl);
        click("检测到新版本！", DialogInterface.BUTTON_POSITIVE);
        awaitToast("下载失败");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledUpdateStopsTheDownloadAndFinishes() {
        // Throttling to 8 KiB per second makes the 64 KiB body take about eight seconds, so the
        // cancel click lands mid-download.
        apks.enqueue(new MockResponse().setBody(new Buffer().write(new byte[64 * 1024])).throttleBody(8 * 1024, 1, TimeUnit.SECONDS));
        JBYUpdateAppHelper.getInstance().showNoticeDialog(activity, apkUrl);
        click("检测到新版本！", DialogInterface.BUTTON_POSITIVE);
        Dialog progress = ShadowDialog.getLatestDialog();
        click("正在下载...", DialogInterface.BUTTON_NEGATIVE);
        // Cancelling closes the dialog at once, but the activity finishes only later, after the
        // download has stopped.
        assertTrue(!progress.isShowing());
        assertTrue(!activity.isFinishing());
        await(activity::isFinishing);
    }

    @Test
    public void installHelperWithBrowserOpensTheUrl() {
        // true asks for the browser, so the URL itself is opened and nothing is downloaded.
        JBYPluginInstallAppHelper.getInstance().downloadAndInstallApk(apkUrl, true);
        assertEquals(Uri.parse(apkUrl), awaitStarted(Intent.ACTION_VIEW).getData());
    }

    @Test
    public void installHelperDownloadsAndInstallsWhenAllowed() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        serveApk();
        JBYPluginInstallAppHelper.getInstance().downloadAndInstallApk(apkUrl, false);
        assertInstallerOpened();
        awaitToast("正在安装程序");
    }

    @Test
    public void installHelperFallsBackToTheBrowserWhenInstallFails() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // With activity checks on, starting an intent that no installed app resolves throws. Only
        // the browser is registered for the URL, so the installer intent fails and the helper
        // falls back to it.
        shadowOf(activity.getApplication()).checkActivities(true); // only a browser answers
        installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)), "browser");
        serveApk();
        JBYPluginInstallAppHelper.getInstance().downloadAndInstallApk(apkUrl, false);
        assertEquals(Uri.parse(apkUrl), awaitStarted(Intent.ACTION_VIEW).getData());
    }

    @Test
    public void installHelperAsksForThePermissionThenDownloads() {
        serveApk();
        JBYPluginInstallAppHelper.getInstance().downloadAndInstallApk(apkUrl, false);
        // The positive button of the prompt dialog opens the install-unknown-apps setting.
        click("温馨提示", DialogInterface.BUTTON_POSITIVE);
        awaitStarted(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true); // the user allows it
        // Pausing and resuming acts as the return from settings, which makes the helper check the
        // permission again and then download.
        controller.pause().resume();
        assertInstallerOpened();
    }

    @Test
    public void installHelperStillDeniedOrFailingToasts() {
        JBYPluginInstallAppHelper.getInstance().downloadAndInstallApk(apkUrl, false);
        click("温馨提示", DialogInterface.BUTTON_POSITIVE);
        // Nothing changed in settings, so after the resume the helper must toast that permission
        // is required.
        controller.pause().resume();
        assertEquals("必须授权才能安装APK，请设置允许安装更新！", ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // A 500 response makes the download itself fail, which must give the network-error toast.
        apks.enqueue(new MockResponse().setResponseCode(500));
        JBYPluginInstallAppHelper.getInstance().downloadAndInstallApk(apkUrl, false);
        awaitToast("下载出错，请检查网络重试");
    }
}
