/*
 * Forwards SDK calls to one SdkBuilder, the one passed on the first getInstance call. Init, pay,
 * resume and destroy each pass straight through to that builder. Later getInstance calls return
 * the same director and ignore their builder argument.
 */
package cn.by.bypaylib.bymgr;

import android.app.Activity;

import cn.by.bypaylib.listener.BYInitListener;
import cn.by.bypaylib.listener.BYPayListener;

public class SdkDirector {
    //用于指挥构建流程
    private SdkBuilder sdkBuilder = null;

    //构造
    private SdkDirector(SdkBuilder _sdkBuilder) {
        sdkBuilder = _sdkBuilder;
    }

    private static SdkDirector sdkDirector;

    public static SdkDirector getInstance(SdkBuilder _sdkBuilder) {
        if (null == sdkDirector) {
            sdkDirector = new SdkDirector(_sdkBuilder);
        }
        return sdkDirector;
    }

    public void DoInit(final Activity _act, String appId, String appKey,Boolean _isLandscape, BYInitListener initListener) {
        //sdkBuilder来指挥
        sdkBuilder.DoInit(_act, appId, appKey,_isLandscape, initListener);
    }

    public void BYPay(Activity _act, BYPayInfo byPayInfo, BYPayListener bypayListener) {
        // In SdkImplBuilder this needs DoInit to have stored the app id and key first, since BYPay
        // reads them.
        sdkBuilder.BYPay(_act, byPayInfo, bypayListener);
    }

    public void onResume() {
        sdkBuilder.onResume();
    }

    public void onDestroy() {
        sdkBuilder.onDestroy();
    }

}
