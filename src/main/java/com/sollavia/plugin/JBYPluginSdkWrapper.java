/*
 * Static fan-out of activity events to listeners. addIfAbsent keeps one entry per listener by
 * equals, and each forwarding method calls every listener in the order they were added. The list
 * is copy-on-write, so each loop runs over a snapshot: a listener may remove itself or add another
 * mid-dispatch without breaking the loop, and the change applies from the next event. The list is
 * static, so registrations outlive any single activity until removed.
 */
package com.sollavia.plugin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/*
 * function：把activity的生命周期分发给各监听
 *
 * */
public class JBYPluginSdkWrapper {

	// 分发时监听可以移除自己
	private static final CopyOnWriteArrayList<JBYPluginSdkListener> listeners = new CopyOnWriteArrayList<JBYPluginSdkListener>();

	public static void addListener(JBYPluginSdkListener listener) {
		listeners.addIfAbsent(listener);
	}

	public static void removeListener(JBYPluginSdkListener listener) {
		listeners.remove(listener);
	}

	public static void runOnMainThread(Runnable runnable) {
		// post always queues the runnable, so it runs later on the main thread, even when called
		// from that thread.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static void onStart() {
		for (JBYPluginSdkListener listener : listeners) {
			listener.onStart();
		}
	}

	public static void onRestart() {
		for (JBYPluginSdkListener listener : listeners) {
			listener.onRestart();
		}
	}

	public static void onResume() {
		for (JBYPluginSdkListener listener : listeners) {
			listener.onResume();
		}
	}

	public static void onPause() {
		for (JBYPluginSdkListener listener : listeners) {
			listener.onPause();
		}
	}

	public static void onStop() {
		for (JBYPluginSdkListener listener : listeners) {
			listener.onStop();
		}
	}

	public static void onDestroy() {
		for (JBYPluginSdkListener listener : listeners) {
			listener.onDestroy();
		}
	}

	public static void onNewIntent(Intent intent) {
		for (JBYPluginSdkListener listener : listeners) {
			listener.onNewIntent(intent);
		}
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (JBYPluginSdkListener listener : listeners) {
			// Each boolean answer is discarded, so one listener handling a request code does not
			// stop the rest from seeing it.
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		for (JBYPluginSdkListener listener : listeners) {
			listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
