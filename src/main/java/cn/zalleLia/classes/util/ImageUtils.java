/*
 * Two helpers: reading the picked image's Uri from a result Intent, and creating a folder path if
 * it does not exist.
 */
package cn.zalleLia.classes.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class ImageUtils {

    /**
     * 相册选中图片的Uri
     */
    public static Uri getImageUri(Activity activity, Intent data) {
        return data.getData();
    }

    /**
     * 目录不存在时创建
     */
    public static void mkdirRootDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            // mkdirs also creates any missing parent folders.
            dir.mkdirs();
        }
    }
}
