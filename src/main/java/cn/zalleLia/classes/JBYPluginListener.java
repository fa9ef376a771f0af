/*
 * Redeclares the inherited permission-result method without a body, which makes it abstract, so
 * every implementing class must handle it instead of taking the empty default.
 */
package cn.zalleLia.classes;

import com.sollavia.plugin.JBYPluginSdkListener;

/**
 * activity生命周期监听（含权限申请结果），与JBYPluginSdkListener共用一个分发
 */
public interface JBYPluginListener extends JBYPluginSdkListener {
    @Override
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
