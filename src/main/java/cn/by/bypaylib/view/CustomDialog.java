/*
 * Dialog that shows a given view at a caller-chosen width and height, centered in the window, with
 * the given theme style.
 */
package cn.by.bypaylib.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public class CustomDialog extends Dialog {

    public CustomDialog(Activity context, int width, int height, View layout, int style) {
        super(context, style);
        setContentView(layout);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = width;
        params.height = height;
        params.gravity = Gravity.CENTER;
        // Edits to the params object take effect only when they are written back with
        // setAttributes.
        getWindow().setAttributes(params);
    }
}
