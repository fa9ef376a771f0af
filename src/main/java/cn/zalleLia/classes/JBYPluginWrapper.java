package cn.zalleLia.classes;

import com.sollavia.plugin.JBYPluginSdkWrapper;

/**
 * 与JBYPluginSdkWrapper是同一个分发，activity只需转发一次
 */
public class JBYPluginWrapper extends JBYPluginSdkWrapper {
}
