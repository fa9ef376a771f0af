/*
 * Routes string-keyed commands from native code to login, logout, share, payment and platform-info
 * handlers. It sends results back to native code through JBYPluginSdkCallMethod.notifyCppResult,
 * or to JavaScript through the Cocos2dx bridge. DoInit must run first: it stores the Activity in a
 * static field, registers the lifecycle listener, then initialises platform info, the WeChat
 * helper and the payment SdkDirector that later payment and lifecycle calls use. A payment request
 * is parsed on the UI thread into a BYPayInfo, and its result is evaluated on the GL thread as a
 * PaymentCallback script call. On destroy, the listener tears down the SdkDirector, clears the
 * singleton and unregisters itself.
 */
package com.sollavia.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import cn.by.bypaylib.bymgr.BYPayInfo;
import cn.by.bypaylib.bymgr.SdkDirector;
import cn.by.bypaylib.bymgr.SdkImplBuilder;
import cn.by.bypaylib.listener.BYInitListener;
import cn.by.bypaylib.listener.BYPayListener;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * sdk 帮助类
 *
 * */
public class JBYPluginSdkHelper {
	private static JBYPluginSdkHelper mInstance = null;
	private static Activity gameActivity = null; // 本类的activity

	/**
	 * Passed, together with by_appkey, to SdkDirector.DoInit in DoInitThirdPay.
	 */
	private static String by_appid = "YOUR_APP_ID";//分配的appid
	private static String by_appkey = "YOUR_APP_KEY";//分配的app key，即appid对应的app key

	/**
	 * Null until DoInitThirdPay runs; payment, onResume and onDestroy all dereference it, so they
	 * depend on DoInit having completed.
	 */
	private SdkDirector sdkDirector;

	private static String SDKLOGTAG = "JBYSDKHelper";

	public JBYPluginSdkHelper(){

	}
	public void recevieCppNotifyPair(String key, String value) {
		Log.d(SDKLOGTAG, "recevieCppNotifyPair...");
		Log.d(SDKLOGTAG, "recevieCppNotifyPair...key:" + key);
		Log.d(SDKLOGTAG, "recevieCppNotifyPair...value:" + value);
		// Keys match case-insensitively, so "PAY" and "pay" behave the same; an unrecognised key
		// falls through every branch and does nothing.
		if (key.equalsIgnoreCase("login")) {
			doThirdSdkLogin(value);
		} else if (key.equalsIgnoreCase("logout")) {
			doThirdSdkLogout(value);
		} else if (key.equalsIgnoreCase("exit")) {
			doThirdSdkExit(value);
		} else if (key.equalsIgnoreCase("pay")) {
			doThirdSdkPay(value);
		} else if (key.equalsIgnoreCase("createrole")) {
			doThirdSdkCreateRoleInfo(value);
		} else if (key.equalsIgnoreCase("updaterole")) {
			doThirdSdkUpdateRoleInfo(value);
		} else if (key.equalsIgnoreCase("share")) {
			doThirdSdkShare(value);
		} else if (key.equalsIgnoreCase("platform")) {
			doThirdSdkPlatformInfo(value);
		}
	}

	public void notifyCppCallback(String key, String value) {
		JBYPluginSdkCallMethod.notifyCppResult(key, value);
	}

	public void loginCallBackWithUid(String uid) {
		Log.d(SDKLOGTAG, "loginCallBackWithUid...");
		// An empty uid is reported with status "0" and "VIVO" prefixes, and any other uid with
		// status "1" and "BD" prefixes. For example, uid "123" sends
		// {"accountPrefix":"BD","nickNamePrefix":"BD","user_uid":"123","status":"1"} under the key
		// loginSns_other.
		if (uid.isEmpty()) {
			JSONObject json = new JSONObject();
			try {
				json.put("accountPrefix", "VIVO");
				json.put("nickNamePrefix", "VIVO");
				json.put("user_uid", uid);
				json.put("status", "0");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			notifyCppCallback("loginSns_other", json.toString());
		} else {
			JSONObject json = new JSONObject();
			try {
				json.put("accountPrefix", "BD");
				json.put("nickNamePrefix", "BD");
				json.put("user_uid", uid);
				json.put("status", "1");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			notifyCppCallback("loginSns_other", json.toString());
		}
	}

	/**
	 * The code and userInfo are passed through unchanged, with fixed "WX" prefixes, under the
	 * WeChat login key.
	 */
	public void wxLoginResult(int code, String userInfo) {
		Log.d(SDKLOGTAG, "code:" + code + ",userInfo:" + userInfo);
		JSONObject json = new JSONObject();
		try {
			json.put("code", code);
			json.put("userInfo", userInfo);
			json.put("accountPrefix", "WX");
			json.put("nickNamePrefix", "WX");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notifyCppCallback(JBYPluginSdkConstants.LOGINSNS_WX, json.toString());
	}

	public void guestLoginResult(int code, String userInfo) {
		Log.d(SDKLOGTAG, "code:" + code + ",userInfo:" + userInfo);
		JSONObject json = new JSONObject();
		try {
			json.put("code", code);
			json.put("userInfo", userInfo);
			json.put("accountPrefix", "BY");
			json.put("nickNamePrefix", "BY");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notifyCppCallback(JBYPluginSdkConstants.LOGINSNS_GUEST, json.toString());
	}

	public void wxShareResult(int code, String shareInfo) {
		Log.d(SDKLOGTAG, "code:" + code + ",shareInfo:" + shareInfo);
		JSONObject json = new JSONObject();
		try {
			json.put("code", code);
			json.put("shareInfo", shareInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notifyCppCallback(JBYPluginSdkConstants.SHARESNS_WX, json.toString());
	}

	/**
	 * Platform info is initialised first because it loads the config that doThirdSdkPlatformInfo
	 * later returns; payment is initialised last.
	 */
	public void InitThirdSdkInfo() {
		JBYPluginSdkPlatformInfo.getInstance().DoInit(gameActivity);
		JBYPluginSdkWXHelper.getInstance().DoInit(gameActivity);
		DoInitThirdPay();
		Log.d(SDKLOGTAG, "InitThirdSdkInfo...");

		JBYPluginSdkWrapper.runOnMainThread(new Runnable()
				{
					public void run() {

					}
				});
	}

	private void DoInitThirdPay() {
		// The director is kept in a field because payment and the lifecycle callbacks reuse this
		// same instance.
		sdkDirector = SdkDirector.getInstance(new SdkImplBuilder());
		sdkDirector.DoInit(gameActivity, by_appid, by_appkey,true, new BYInitListener() {
			@Override
			public void onInitSuccess(int code, String msg) {
			}
			@Override
			public void onInitFail(int code, String msg) {
			}
		});
	}

	// 支付
	public void thirdSdkPay_gw(final String payParam) {
		Log.d("thirdSdkPay", payParam);

		gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				/** ->获取付款人信息 */
				String user_id = "";
				String price = "";
				String goods_name = "";
				String order_id = "";

				JsonParser jsonparer = new JsonParser();
				// The payload must be a JSON object containing userId, price, goodName,
				// otherOrderParams and orderId; if any key is missing, get returns null and the
				// getAsString call throws.
				JsonObject jsonObj = (JsonObject) jsonparer.parse(payParam);
				user_id = jsonObj.get("userId").getAsString();
				price = jsonObj.get("price").getAsString();
				goods_name = jsonObj.get("goodName").getAsString();
				jsonObj.get("otherOrderParams").getAsString();
				order_id = jsonObj.get("orderId").getAsString();
				BYPayInfo byPayInfo = new BYPayInfo();
				// The same orderId fills both the extra-data field and the merchant order number.
				byPayInfo.setByextra(order_id);//设置额外数据byextra
				byPayInfo.setBygoodcpOrder(order_id);//设置商户订单号
				byPayInfo.setBygooddes(goods_name);//设置商品描述
				byPayInfo.setBygoodprices(price);//设置商品价格
				byPayInfo.setByuserID(user_id);//用户id
				sdkDirector.BYPay(gameActivity, byPayInfo, new BYPayListener() {
					@Override
					public void onPayResult(int code, String msg) {
						// The payment SDK's result is forwarded to getPayResult, which delivers it
						// to JavaScript.
						getPayResult(code,msg);
					}
				});
			}
		});

	}

	// 支付回调函数
	public void getPayResult(int code ,String msg ) {
		try {
			final JSONObject object = new JSONObject();
			// Code 65535 is reported as status -1, and every other code passes through unchanged;
			// for example, 0 stays 0.
			object.put("status", code ==65535 ?-1: code);
			object.put("msg", msg);
			// The script must be evaluated on the GL thread, so the call is posted there instead
			// of running on the payment callback's thread.
			Cocos2dxHelper.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					// 转义后放入单引号的JS字符串
					String escaped = object.toString().replace("\\", "\\\\").replace("'", "\\'");
					String str = "PaymentCallback('"+escaped+"');";
					Cocos2dxJavascriptJavaBridge.evalString(str);
				}
			});

		} catch (Exception e) {
		}
	}

	public void hideFloatButton() {
		Log.d(SDKLOGTAG, "hideFloatButton...");
	}

	public void showFloatButton() {
		 Log.d(SDKLOGTAG, "showFloatButton...");
	}


	// 1.登录
	// 2.支付
	// 3.分享

	public void doThirdSdkPlatformInfo(String params) {
		Log.d(SDKLOGTAG, "doThirdSdkPlatformInfo...params" + params);

		JsonParser jsParser = new JsonParser();
		JsonObject jsObj = (JsonObject) jsParser.parse(params);

		// No reply is sent unless the payload has a tag equal to "config", ignoring case.
		if (!jsObj.has("tag"))
			return;
		if (!jsObj.get("tag").getAsString().equalsIgnoreCase("config"))
			return;
		JBYPluginSdkPlatformInfo pfInfo=JBYPluginSdkPlatformInfo.getInstance();
		String plts = pfInfo.getPlatformInfo();
		// Replies with the JSON string built by JBYPluginSdkPlatformInfo.loadConfig, which
		// includes the added appName.
		notifyCppCallback(JBYPluginSdkConstants.PLATFORMINFO_CONFIG, plts);
	}

	public void doThirdSdkLogin(String params) {
		Log.d(SDKLOGTAG, "doThirdSdkLogin...params" + params);

		JsonParser jsParser = new JsonParser();
		JsonObject jsObj = (JsonObject) jsParser.parse(params);

		if (!jsObj.has("tag"))
			return;

		String tag = jsObj.get("tag").getAsString(); // 获取登录分类
		// WeChat login is started on the main thread, and this method returns without sending a
		// reply itself.
		if (tag.equalsIgnoreCase("wechat")) {
			JBYPluginSdkWrapper.runOnMainThread(new Runnable() {
				public void run() {
					JBYPluginSdkWXHelper.getInstance().wxCheckAndLogin();
				}
			});

		}
		// This check is separate from the wechat check: every tag except guest, wechat included,
		// reaches the else branch, which posts an empty runnable.
		if (tag.equalsIgnoreCase("guest")) {
			String deviceUUID = JBYPluginSdkPlatformInfo.getInstance().getDeviceUID();

			// An empty device id is reported as code 1 with empty info; otherwise code 0 carries
			// the id as userInfo.
			if (deviceUUID.isEmpty()) {
				guestLoginResult(1, "");
			} else {
				guestLoginResult(0, deviceUUID);

			}
		} else {
			JBYPluginSdkWrapper.runOnMainThread(new Runnable() {
				public void run() {

				}
			});
		}

	}

	public void doThirdSdkLogout(String params) {
		Log.d(SDKLOGTAG, "doThirdSdkLogout...params" + params);

		JsonParser jsParser = new JsonParser();
		JsonObject jsObj = (JsonObject) jsParser.parse(params);

		if (!jsObj.has("tag"))
			return;
		// Only a "wechat" tag triggers a logout; any other tag is ignored.
		if (!jsObj.get("tag").getAsString().equalsIgnoreCase("wechat"))
			return;
		JBYPluginSdkWXHelper.getInstance().wxLogout();
	}

	public void doThirdSdkExit(String params) {
		Log.d(SDKLOGTAG, "doThirdSdkExit...params" + params);

		JBYPluginSdkWrapper.runOnMainThread(new Runnable()
		{
			public void run() {

			}
		});
	}

	public void doThirdSdkCreateRoleInfo(String params) {
		Log.d(SDKLOGTAG, "doThirdSdkCreateRoleInfo...");
	}

	public void doThirdSdkUpdateRoleInfo(String params) {
		Log.d(SDKLOGTAG, "doThirdSdkUpdateRoleInfo...");
	}

	public void doThirdSdkShare(String params) {
		Log.d(SDKLOGTAG, "doThirdSdkShare...");

		JsonParser jsParser = new JsonParser();
		JsonObject jsObj = (JsonObject) jsParser.parse(params);

		if (!jsObj.has("tag"))
			return;
		// Only WeChat sharing is handled, and the whole params string, not just the tag, is passed
		// to the WeChat helper.
		if (!jsObj.get("tag").getAsString().equalsIgnoreCase("wechat"))
			return;
		JBYPluginSdkWXHelper.getInstance().shareGame2Wx(params);
	}

	public void doThirdSdkPay(String params) {
		Log.d(SDKLOGTAG, "doThirdSdkPay...");
		System.out.println(params);
		thirdSdkPay_gw(params);
	}

	// ----------------------------------
	// -----------singleton---------------
	// ----------------------------------

	public static JBYPluginSdkHelper getInstance() {
		if (mInstance == null) {
			mInstance = new JBYPluginSdkHelper();
		}
		return mInstance;
	}
	
	public static void purge() {
		mInstance = null;
	}

	/**
	 * The Activity must be stored before the two calls below, because both the listener and the
	 * third-party init read gameActivity.
	 */
	public void DoInit(Activity activity) {
		gameActivity = activity;

		addActivityListener(); // 添加activity监听

		InitThirdSdkInfo();
	}

	public Activity getGameActivity() {
		// Returns null, with an error log, until DoInit has run; callers such as
		// JBYPluginSdkToastUtil dereference the result directly.
		if (gameActivity == null) {
			Log.e("__", "____forget to call JBYSDKHelper.DoInit(..) In onCreate function");
			return null;
		}
		return gameActivity;
	}

	// ----------------------------------
	// -----------生命周期方法---------------
	// ----------------------------------

	private JBYPluginSdkListener loginPayListener = new JBYPluginSdkListener() {
		@Override
		public void onStop() {
			Log.d(SDKLOGTAG, "JBYPluginWrapper onStop");
		}

		@Override
		public void onStart() {
			Log.d(SDKLOGTAG, "JBYPluginWrapper onStart");
		}

		@Override
		public void onResume() {
			Log.d(SDKLOGTAG, "JBYPluginWrapper onResume");
			// showFloatButton only logs; the real resume work is forwarding the event to the
			// payment director.
			getInstance().showFloatButton();
			sdkDirector.onResume();
		}

		@Override
		public void onRestart() {
			Log.d(SDKLOGTAG, "JBYPluginWrapper onRestart");
		}

		@Override
		public void onPause() {
			Log.d(SDKLOGTAG, "JBYPluginWrapper onPause");
			getInstance().hideFloatButton();
		}

		@Override
		public void onNewIntent(Intent intent) {
			Log.d(SDKLOGTAG, "JBYPluginWrapper onNewIntent");
		}

		@Override
		public void onDestroy() {
			Log.d(SDKLOGTAG, "JBYPluginWrapper onDestroy");
			sdkDirector.onDestroy();
			// After purge, the next getInstance builds a fresh helper. The static gameActivity is
			// left in place, and this listener instance is still removed explicitly below.
			purge();
			JBYPluginSdkWrapper.removeListener(JBYPluginSdkHelper.this.loginPayListener);
		}

		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			Log.d(SDKLOGTAG, "JBYPluginWrapper onActivityResult");
			return false;
		}
	};

	private void addActivityListener() {
		JBYPluginSdkWrapper.addListener(loginPayListener);
	}

}
