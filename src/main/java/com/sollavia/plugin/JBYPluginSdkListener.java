/*
 * Lifecycle callbacks that JBYPluginSdkWrapper forwards from the activity. Every one must be
 * implemented except the permission result, which does nothing by default.
 */
package com.sollavia.plugin;

import android.content.Intent;

/*
 * function：activity生命周期监听
 *
 * */
public interface JBYPluginSdkListener {
	void onStart();

	void onRestart();

	void onResume();

	void onPause();

	void onStop();

	void onDestroy();

	void onNewIntent(Intent intent);

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	default void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
}
