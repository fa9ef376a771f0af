/*
 * Declares what a pay SDK must provide: initialization with app id, key, orientation and an init
 * listener, payment of a BYPayInfo order reported to a BYPayListener, and resume and destroy
 * hooks.
 */
package cn.by.bypaylib.bymgr;

import android.app.Activity;

import cn.by.bypaylib.listener.BYInitListener;
import cn.by.bypaylib.listener.BYPayListener;

public abstract class SdkBuilder {
    //sdk初始化
    public abstract void DoInit(Activity _act, String appId, String appKey, Boolean isLandscape, BYInitListener initListener);

    //支付
    public abstract void BYPay(Activity _act, BYPayInfo byPayInfo, BYPayListener bypayListener);

    public abstract void onResume();

    public abstract void onDestroy();
}
