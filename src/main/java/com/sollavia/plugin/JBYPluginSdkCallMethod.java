/*
 * Bridges native code and Java: the native side calls doSdkFunc with a key/value pair, which is
 * forwarded to JBYPluginSdkHelper. Results go back through the native notifyCppResult. DoInit
 * stores the Activity and records the application's package name.
 */
package com.sollavia.plugin;

import android.app.Activity;

/*
 * function：提供cpp回调
 * 
 * */
public class JBYPluginSdkCallMethod {
	
	/**
	 * Empty until DoInit runs; it is static, so every caller sees the last value set.
	 */
	public static String LOCAL_PACKAGE_NAME = "";

	private static Activity appActivity; // 应用程序的activity

	public static void doSdkFunc(String key, String value) {
		System.out.println("-----------JBYCppCallMethod--doSdkFunc-------------");
		System.out.println("key:" + key + "--value:" + value);
		// Dispatch is done by JBYPluginSdkHelper.recevieCppNotifyPair, which ignores keys it does
		// not recognise.
		JBYPluginSdkHelper.getInstance().recevieCppNotifyPair(key, value);
	}

	// 调用cpp的回调函数
	public static native void notifyCppResult(String key, String value);

	private static JBYPluginSdkCallMethod mInstance = null;

	public static JBYPluginSdkCallMethod getInstance() {
		if (mInstance == null) {
			mInstance = new JBYPluginSdkCallMethod();
		}
		return mInstance;
	}

	public static void purge() {
		mInstance = null;
	}

	public void DoInit(Activity activity) {
		appActivity = activity;
		LOCAL_PACKAGE_NAME = appActivity.getApplicationContext().getPackageName();
	}
}
