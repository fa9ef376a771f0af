/*
 * Keys naming each result reported to the engine: WeChat and guest login, WeChat share and
 * platform config.
 */
package com.sollavia.plugin;

/*
 * function：回调给cpp的key
 *
 * */
public class JBYPluginSdkConstants {
	public static final String LOGINSNS_WX = "loginSns_wx";
	public static final String LOGINSNS_GUEST = "loginSns_guest";
	public static final String SHARESNS_WX = "shareSns_wx";
	public static final String PLATFORMINFO_CONFIG = "platformInfo_config";
}
