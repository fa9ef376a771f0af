/*
 * Robolectric tests run the app's splash, permission and avatar-photo helpers against the activity
 * that AppTestBase provides, and check what those helpers start, show and toast. The photo tests
 * act as the outside apps themselves. They answer the pick or camera intent with a JPEG, then
 * cropApp decodes the picture it was handed and writes a 100-pixel copy where the crop intent
 * asks. assertAvatarSaved then reads the path from the userHeadCallBack script and checks the
 * saved file. Each intent must be taken off the shadow activity's queue of started activities
 * before its result is sent back, because receiveResult needs that exact intent.
 */
package com.baiyikeji.louxia.ppby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.zalleLia.classes.JBYPermissionHelper;
import cn.zalleLia.classes.JBYPhotoHelper;
import cn.zalleLia.classes.JBYSplashHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

public class SplashPermissionPhotoTest extends AppTestBase {
    private static final int DENIED = PackageManager.PERMISSION_DENIED;
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;

    @Test
    public void splashShowsAtStartUntilHidden() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // At start the splash view is the content frame's only child, and hiding it leaves the
        // frame with zero children.
        assertEquals(1, content.getChildCount());
        JBYSplashHelper.getInstance().hideLauncher(activity);
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void asksForStorageAndPhoneStateAtStart() {
        // The first request at start asks for exactly JBYPermissionHelper.params, in that order,
        // and checkPermission stays false until the application grants every one of them.
        assertArrayEquals(JBYPermissionHelper.params, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(JBYPermissionHelper.getInstance().checkPermission());
        shadowOf(activity.getApplication()).grantPermissions(JBYPermissionHelper.params);
        assertTrue(JBYPermissionHelper.getInstance().checkPermission());
    }

    @Test
    public void permanentlyDeniedOpensTheSettingsDialogOnlyThen() throws Exception {
        // A permission with a rationale to show is not treated as permanently denied, so this
        // first result, which denies only the second permission, must start no activity.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        activity.onRequestPermissionsResult(100, JBYPermissionHelper.params, new int[]{GRANTED, DENIED});
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Now the first permission is denied, and it has no rationale set, so the helper counts
        // the denial as permanent and starts EasyPermissions' settings holder activity.
        activity.onRequestPermissionsResult(100, JBYPermissionHelper.params, new int[]{DENIED, GRANTED});
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), settings.getComponent().getClassName());
        // The dialog only appears once the holder activity is built from the started intent,
        // because Robolectric does not launch activities by itself.
        Robolectric.buildActivity(AppSettingsDialogHolderActivity.class, settings).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("必需权限", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("没有该权限，此应用程序可能无法正常工作", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Encodes a blank size-by-size bitmap as JPEG at quality 90. The tests pass 300, so a saved
     * width of 100 proves the cropped file was saved rather than the original.
     */
    private static byte[] jpeg(int size) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    /**
     * Pops the next activity started for result and fails if its action differs. The returned
     * intent is the one receiveResult must be given, so the result reaches the matching request.
     */
    private Intent nextForResult(String action) {
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, intent.getAction());
        return intent;
    }

    /** The crop app: reads the picture it was given and writes the cropped one where it was asked to. */
    private void cropApp() throws Exception {
        Intent crop = nextForResult("com.android.camera.action.CROP");
        Bitmap picture;
        try (InputStream in = activity.getContentResolver().openInputStream(crop.getData())) {
            picture = BitmapFactory.decodeStream(in);
        }
        // The app reads the crop result from the EXTRA_OUTPUT Uri it chose, not from the result
        // intent, so the scaled copy is written there and an empty Intent is returned.
        try (OutputStream out = activity.getContentResolver().openOutputStream(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createScaledBitmap(picture, 100, 100, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    private void assertAvatarSaved() {
        // The callback script may come after the test returns from the crop result, so await polls
        // the script text until a userHeadCallBack call shows up.
        await(() -> evalScripts().contains("userHeadCallBack"));
        // The regex keeps only the quoted argument. For example,
        // "...userHeadCallBack('/data/data/pkg/BYIMG/a.jpg')..." becomes
        // /data/data/pkg/BYIMG/a.jpg.
        String path = evalScripts().replaceAll("(?s).*userHeadCallBack\\('([^']*)'\\).*", "$1");
        assertTrue(path.startsWith("/data/data/" + activity.getPackageName() + "/BYIMG"));
        // A width of 100 rather than 300 shows that the file at the path is the crop output.
        assertEquals(100, BitmapFactory.decodeFile(path).getWidth());
    }

    @Test
    public void selectedPhotoIsCroppedAndSaved() throws Exception {
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        installAppFor(pick, "gallery");
        File picked = new File(activity.getFilesDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(jpeg(300));
        }

        // With "selectPhoto" the helper starts the pick intent, and the picked file's Uri comes
        // back as that result's data.
        JBYPhotoHelper.getInstance().doCustomAvatar("avatar", "1", "selectPhoto");
        shadowOf(activity).receiveResult(nextForResult(Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        cropApp();
        assertAvatarSaved();
    }

    @Test
    public void withoutAGalleryItToasts() {
        // No gallery is installed in this test, so the pick intent resolves to nothing and the
        // helper only shows its toast.
        JBYPhotoHelper.getInstance().doCustomAvatar("avatar", "1", "selectPhoto");
        assertEquals("未找到图片查看器", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void takenPhotoAsksForTheCameraThenIsCroppedAndSaved() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "Pictures").mkdirs(); // as the device has it
        JBYPhotoHelper.getInstance().doCustomAvatar("avatar", "1", "takePhoto");
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // With "takePhoto" the helper requests permissions before opening the camera, and CAMERA
        // comes first. The result below grants all three permissions under request code 1.
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        activity.onRequestPermissionsResult(1, asked, new int[]{GRANTED, GRANTED, GRANTED});

        Intent camera = nextForResult(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera output must be a content Uri, not a file Uri, so the fake photo is written
        // through the content resolver.
        assertEquals("content", output.getScheme());
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(jpeg(300));
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        cropApp();
        assertAvatarSaved();
    }

    @Test
    public void deniedCameraToastsAndOpensNoCamera() {
        JBYPhotoHelper.getInstance().doCustomAvatar("avatar", "1", "takePhoto");
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Only CAMERA is denied here, which must give a toast naming it. The loop then drains
        // every started activity and fails if any of them is a capture intent.
        activity.onRequestPermissionsResult(1, asked, new int[]{DENIED, GRANTED, GRANTED});
        assertEquals("权限android.permission.CAMERA申请失败", ShadowToast.getTextOfLatestToast());
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        }

        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // Once CAMERA has a rationale to show, a second tap must make a new request, shown by a
        // different request object, and toast the rationale text.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        JBYPhotoHelper.getInstance().doCustomAvatar("avatar", "1", "takePhoto"); // tapped again: asked again
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertEquals("拍照需要相机权限", ShadowToast.getTextOfLatestToast());
    }
}
