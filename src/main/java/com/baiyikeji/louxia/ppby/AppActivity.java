/*
 * Main game activity. onCreate shows the launcher screen through JBYSplashHelper, then calls
 * DoInit on JBYPermissionHelper, JBYPluginSdkCallMethod, JBYPluginSdkHelper, JBYPhotoHelper and
 * JBYPluginInstallAppHelper, passing each this activity. Every later lifecycle event, new intent,
 * activity result and permission result goes to the static JBYPluginSdkWrapper, which calls each
 * registered listener in turn. Permission results also go straight to JBYPermissionHelper first.
 */
package com.baiyikeji.louxia.ppby;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.zalleLia.classes.JBYPermissionHelper;
import cn.zalleLia.classes.JBYPhotoHelper;
import cn.zalleLia.classes.JBYSplashHelper;

import com.sollavia.plugin.JBYPluginInstallAppHelper;
import com.sollavia.plugin.JBYPluginSdkCallMethod;
import com.sollavia.plugin.JBYPluginSdkHelper;
import com.sollavia.plugin.JBYPluginSdkWrapper;

/**
 * 游戏主activity：启动各helper并转发生命周期
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate comes first, as Android requires, so the helpers receive an activity
        // whose base setup has run.
        super.onCreate(savedInstanceState);
        // The launcher is shown before any helper starts; AppTestBase hides it with hideLauncher
        // at teardown.
        JBYSplashHelper.getInstance().showLauncher(this);
        JBYPermissionHelper.getInstance().DoInit(this);
        JBYPluginSdkCallMethod.getInstance().DoInit(this);
        JBYPluginSdkHelper.getInstance().DoInit(this);
        JBYPhotoHelper.getInstance().DoInit(this);
        JBYPluginInstallAppHelper.getInstance().DoInit(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each forward runs after the super call, so listeners are told only once the activity has
        // entered that state.
        JBYPluginSdkWrapper.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        JBYPluginSdkWrapper.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        JBYPluginSdkWrapper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        JBYPluginSdkWrapper.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        JBYPluginSdkWrapper.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        JBYPluginSdkWrapper.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        JBYPluginSdkWrapper.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        JBYPluginSdkWrapper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission helper is called before any wrapper listener, so it sees each result
        // first.
        JBYPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        JBYPluginSdkWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
