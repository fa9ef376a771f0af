/*
 * Requests storage-write and phone-state permissions through EasyPermissions for one Activity,
 * held in a lazily created shared instance. DoInit must run first, because it stores the Activity
 * that every later EasyPermissions call uses, and it then asks for the pair when both are not
 * already held. The Activity's permission results must be forwarded to onRequestPermissionsResult,
 * which lets EasyPermissions dispatch them to the granted and denied callbacks.
 */
package cn.zalleLia.classes;

import android.Manifest;
import android.app.Activity;
import android.support.annotation.NonNull;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 权限申请授权
 */

public class JBYPermissionHelper implements EasyPermissions.PermissionCallbacks {

    private static JBYPermissionHelper mInstance = null;
    private static final int PERMISSIONS = 100;

    private Activity _activity;

    /**
     * Both permissions are checked and requested together, and hasPermissions is false unless
     * every entry is granted.
     */
    public static String params[] = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    public static JBYPermissionHelper getInstance() {
        if (mInstance == null) {
            mInstance = new JBYPermissionHelper();
        }
        return mInstance;
    }

    public void DoInit(Activity activity) {
        this._activity = activity;
        requestPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

        // The settings dialog appears only when at least one denied permission was marked
        // never-ask-again; a plain denial shows nothing.
        if (EasyPermissions.somePermissionPermanentlyDenied(_activity, perms)) {
            new AppSettingsDialog.Builder(_activity)
                    .setRationale("没有该权限，此应用程序可能无法正常工作")
                    .setTitle("必需权限")
                    .build()
                    .show();
        }
    }

    /**
     * The annotation ties this method to request code 100, so EasyPermissions calls it again once
     * all requested permissions are granted; when both are already held it does nothing.
     */
    @AfterPermissionGranted(PERMISSIONS)
    public void requestPermission() {
        if (!EasyPermissions.hasPermissions(_activity, params)) {
            EasyPermissions.requestPermissions(_activity, "为了您更好的体验游戏,请点击确定", PERMISSIONS, params);
        }
    }

    public boolean checkPermission() {
        Boolean hasPermission = EasyPermissions.hasPermissions(_activity, params);
        if (hasPermission) {
            return true;
        } else {
            return false;
        }
    }
}
