/*
 * Implements the builder that SdkDirector drives. DoInit stores the app id, key and orientation;
 * BYPay passes those with the order to BaseMgr.checkToken; onResume and onDestroy forward to the
 * ByPayView singleton. DoInit must run before BYPay, because BYPay reads the stored id and key.
 */
package cn.by.bypaylib.bymgr;

import android.app.Activity;

import cn.by.bypaylib.listener.BYInitListener;
import cn.by.bypaylib.listener.BYPayListener;
import cn.by.bypaylib.utils.BtnClickUtils;
import cn.by.bypaylib.view.BaseMgr;
import cn.by.bypaylib.view.ByPayView;

public class SdkImplBuilder extends SdkBuilder {
    private String mAppID;
    private String mAppKey;
    /**
     * Static so that BYUtils.setScreenStatus and ByPayView can read the orientation chosen at init
     * without holding this builder.
     */
    public static Boolean _isLandscape = false;

    // sdk初始化
    @Override
    public void DoInit(Activity _act, String appId, String appKey, Boolean isLandscape, BYInitListener initListener) {
        // If either string is empty, the listener gets code -1 and any values stored earlier stay
        // untouched.
        if (appId.equals("") | appKey.equals("")) {
            initListener.onInitFail(-1, "初始化失败");
            return;
        }

        // With a null activity nothing is stored and the listener gets no callback at all.
        if (_act != null) {
            _isLandscape = isLandscape;
            mAppID = appId;
            mAppKey = appKey;
            initListener.onInitSuccess(0, "初始化成功");
        }
    }

    // 支付
    @Override
    public void BYPay(Activity _act, BYPayInfo byPayInfo, BYPayListener bypayListener) {
        // The token request is sent only when BtnClickUtils.isFastClick() returns true; otherwise
        // the call does nothing and the listener is not called.
        boolean fastClick = BtnClickUtils.isFastClick();
        if (fastClick) {
            try {
                BaseMgr mgr = BaseMgr.getInstance();
                mgr.checkToken(_act, mAppID, mAppKey,byPayInfo, bypayListener);
            } catch (Exception e) {
                // Only exceptions thrown synchronously by checkToken reach here; network results
                // come back later through the listener from BaseMgr's callbacks.
                e.printStackTrace();
                bypayListener.onPayResult(-1, "支付失败");
            }
        }
    }

    @Override
    public void onResume() {
        ByPayView.getInstance().onResume();
    }

    @Override
    public void onDestroy(){
        ByPayView.getInstance().onDestroy();
    }

}
