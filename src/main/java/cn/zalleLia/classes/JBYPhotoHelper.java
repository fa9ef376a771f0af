/*
 * Lets the game take or pick a photo, crop it to a 100 by 100 square, and hand the saved file's
 * path to the JavaScript side. doCustomAvatar starts either the camera path, which first checks
 * the camera permission at runtime, or the gallery picker. Both results return through the
 * listener registered with JBYPluginWrapper in DoInit. That listener sends the image to the system
 * crop activity, and after cropping it re-saves the output as JPEG under the app data directory
 * and calls userHeadCallBack on the GL thread. The camera file and the crop output both derive
 * from IMAGE_FILE_NAME, so DoInit must run before any request.
 */
package cn.zalleLia.classes;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import cn.zalleLia.classes.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * 拍照功能
 */

public class JBYPhotoHelper {


    /**
     * This is static, so it outlives purge(); each DoInit replaces it.
     */
    private static Activity gameActivity;
    /**
     * These request codes tell the three activity results apart in the listener, while the camera
     * permission request uses code 1.
     */
    private final int REQUEST_CODE_PICK_IMAGE = 3023; //选择图片
    private final int REQUEST_IMAGE_CAPTURE = 3024; //拍照

    /**
     * This is set by DoInit. The crop output uses this name in PHOTO_DIR, and the camera shot uses
     * the same name prefixed with camera.
     */
    private String IMAGE_FILE_NAME = "";//头像名称
    private final int REQUEST_SMALL_IMAGE_CUTTING = 3025; //裁剪
    private final String PHOTO_DIR = Environment.getExternalStorageDirectory() + "/Pictures";

    /**
     * 存放的目录
     */
    private String ossPicPath = "";
    private static JBYPhotoHelper mInstance = null;

    public static JBYPhotoHelper getInstance() {
        if (mInstance == null) {
            mInstance = new JBYPhotoHelper();
        }
        return mInstance;
    }

    /**
     * 清除实例
     */
    public static void purge() {
        mInstance = null;
    }

    public void DoInit(Activity activity) {
        // The name is fixed here, so every capture and crop until the next DoInit reuses the same
        // files.
        IMAGE_FILE_NAME = getPhotoFileName();
        // Activity and permission results reach this class through this listener, so it must be
        // registered before any request starts.
        addActivityListener();
        gameActivity = activity;
    }


    private void addActivityListener() {
        JBYPluginWrapper.addListener(photoLifecircleListener);
    }

    private JBYPluginListener photoLifecircleListener = new JBYPluginListener() {

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

            // Cancelled or failed results are ignored, and the flow stops at that step.
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case REQUEST_CODE_PICK_IMAGE: //选择图片
                        // The picked image's URI is read from the result Intent and goes straight
                        // to cropping.
                        Uri uri = ImageUtils.getImageUri(gameActivity, data);
                        startPhotoZoom(uri);
                        break;
                    case REQUEST_IMAGE_CAPTURE: //拍照
                        File compressFile = new File(PHOTO_DIR, "camera" + IMAGE_FILE_NAME); //拍照文件不能与裁剪输出同名，裁剪前会删除输出文件
                        Uri cameraUri = null;
                        // From Android N, other apps need a FileProvider content URI under the
                        // package name plus .fileprovider, while older versions take a file URI.
                        // This rebuilds the URI that openSysCamera passed as EXTRA_OUTPUT.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            cameraUri = FileProvider.getUriForFile(gameActivity, gameActivity.getPackageName() + ".fileprovider", compressFile);
                        } else {
                            cameraUri = Uri.fromFile(compressFile);
                        }
                        startPhotoZoom(cameraUri);
                        break;
                    case REQUEST_SMALL_IMAGE_CUTTING: //裁剪
                        // The crop activity wrote this file because startPhotoZoom passed its URI
                        // as EXTRA_OUTPUT, so the result Intent's data is not read.
                        File outPutFile = new File(PHOTO_DIR, IMAGE_FILE_NAME);
                        Uri croppedUri = Uri.fromFile(outPutFile);
                        setPicToView(croppedUri);
                        break;
                    default:
                        break;
                }
            }
            // Returns false for every request code, including the ones handled here.
            return false;
        }

        @Override
        public void onNewIntent(Intent intent) {

        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Code 1 is the permission request made by showTakePicture.
            if (requestCode == 1) {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {//选择了"始终允许"
                        // Only the first entry, CAMERA, opens the camera when granted. For
                        // example, if CAMERA is granted, WRITE denied and READ granted, the camera
                        // opens and a toast reports the write failure.
                        if (i == 0) {
                            openSysCamera();
                        }
                    } else {
                        Toast.makeText(gameActivity, "权限" + permissions[i] + "申请失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onRestart() {

        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onDestroy() {

        }
    };


    /**
     * 获取自定义头像
     */
    public void doCustomAvatar(String ossPicPath, String cityID, String photoType) {
        this.ossPicPath = ossPicPath;
        // Any other photoType value does nothing.
        switch (photoType) {
            case "takePhoto":
                showTakePicture();
                break;
            case "selectPhoto":
                getImageFromAlbum();
                break;
            default:
                break;
        }
    }


    /**
     * 使用系统相机拍摄照片
     */
    private void showTakePicture() {
        // Below Android M, permissions are granted at install time, so the camera opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //检查权限
            if (ContextCompat.checkSelfPermission(gameActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // 第一次请求权限时，用户如果拒绝，下一次请求shouldShowRequestPermissionRationale()返回true
                // 当第一次申请， 或者選择不再询问选项是，shouldShowRequestPermissionRationale()返回false
                if (ActivityCompat.shouldShowRequestPermissionRationale(gameActivity, Manifest.permission.CAMERA)) {
                    Toast.makeText(gameActivity, "拍照需要相机权限", Toast.LENGTH_SHORT).show(); //拒绝过一次：说明后再次申请
                }
                // Asks for the camera and both storage permissions under code 1. The answer
                // arrives in the listener's onRequestPermissionsResult, which opens the camera if
                // CAMERA was granted.
                ActivityCompat.requestPermissions(gameActivity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            } else {
                openSysCamera();
            }
        } else {
            openSysCamera();
        }
    }

    /**
     * 打开系统相机
     */
    private void openSysCamera() {
        File compressFile = new File(PHOTO_DIR, "camera" + IMAGE_FILE_NAME); //拍照文件不能与裁剪输出同名，裁剪前会删除输出文件

        Uri uri = null;
        Intent intent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // On N and later, this grants URI read access to the camera app that receives the
            // content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(gameActivity, gameActivity.getPackageName() + ".fileprovider", compressFile);
        } else {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            uri = Uri.fromFile(compressFile);
        }
        // The camera writes the full photo to this URI instead of returning it, which is why the
        // capture result handler rebuilds the same path.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        gameActivity.startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }

    /**
     * 裁剪
     */
    private void startPhotoZoom(Uri uri) {
        // The previous crop output is deleted before each crop, which is why the camera file needs
        // a different name. A thrown exception is only printed.
        File tempFile = new File(PHOTO_DIR, IMAGE_FILE_NAME);
        try {
            if (tempFile.exists()) {
                tempFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Uri outputUri = Uri.fromFile(tempFile);

        //隐式调用裁剪意图
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
        //开启裁剪功能
        intent.putExtra("crop", "true");

        // 裁剪框的比例，1：1
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        //裁剪输出大小
        intent.putExtra("outputX", 100);
        intent.putExtra("outputY", 100);

        //Uri输出地址
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        intent.putExtra("scale", true); //黑边
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);//头像识别
        gameActivity.startActivityForResult(intent, REQUEST_SMALL_IMAGE_CUTTING);
    }


    /**
     * 从本地相册获取图片
     */
    private void getImageFromAlbum() {
        //获取适应安卓系统存放路径：
        ImageUtils.mkdirRootDirectory(PHOTO_DIR);
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("image/*");
        // Starts the picker only if some activity can handle the Intent; otherwise a toast says no
        // image viewer was found.
        if (pickIntent.resolveActivity(gameActivity.getPackageManager()) != null) {
            gameActivity.startActivityForResult(pickIntent, REQUEST_CODE_PICK_IMAGE);
        } else {
            Toast.makeText(gameActivity, "未找到图片查看器", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 保存裁剪之后的图片数据
     */
    private void setPicToView(final Uri uri) {
        if (uri != null) {
            Bitmap bitmap = null;
            // Decodes the cropped file through the content resolver, and try-with-resources closes
            // the stream even if decoding throws.
            try (InputStream in = gameActivity.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A fresh timestamped name is made, so this copy is separate from the crop file. It is
            // written under /data/data/ plus the package name.
            final File file = new File(getphotozidingpath(), getPhotoFileName());
            try {
                FileOutputStream outputStream = new FileOutputStream(file);
                // The image is written as JPEG at quality 100 even though the name ends in .png.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
                outputStream.close();

                // The script call runs on the Cocos2d-x GL thread and passes the saved file's path
                // as the only string argument of userHeadCallBack.
                Cocos2dxHelper.runOnGLThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                String returnString = "userHeadCallBack" + "('" + Uri.fromFile(file).getPath() + "');";
                                Cocos2dxJavascriptJavaBridge.evalString(returnString);
                            }
                        }
                );
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * 文件名称 :png 结尾
     */
    private String getPhotoFileName() {
        // The 14-digit timestamp has one-second resolution, so names made within the same second
        // are identical.
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        return "BYIMG" + timestamp + ".png";
    }

    /**
     * 获取保存的路径
     */
    private String getphotozidingpath() {
        // Builds the app data directory path from the package name; the directory is not created
        // here.
        String filePath = "/data/data/" + gameActivity.getPackageName();
        return filePath;
    }
}
