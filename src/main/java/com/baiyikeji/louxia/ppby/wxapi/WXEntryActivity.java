/*
 * Receives WeChat SDK responses. onCreate hands its launching intent to the API object from
 * JBYPluginSdkWXHelper, with this activity as the handler, and finishes at once. A login success
 * passes the auth code to getAccessToken. A login error reports 1 and the error text through
 * wxLoginRes. A share response passes WeChat's errCode and text unchanged to wxShareRes. Requests
 * and other response types are ignored.
 */
package com.baiyikeji.louxia.ppby.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.sollavia.plugin.JBYPluginSdkWXHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信登录、分享的回调
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JBYPluginSdkWXHelper.getInstance().getWXApi().handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        JBYPluginSdkWXHelper wxHelper = JBYPluginSdkWXHelper.getInstance();
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // The cast holds because the type was checked as COMMAND_SENDAUTH just above.
                wxHelper.getAccessToken(((SendAuth.Resp) resp).code);
            } else {
                wxHelper.wxLoginRes(1, resp.errStr);
            }
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            wxHelper.wxShareRes(resp.errCode, resp.errStr);
        }
    }
}
