/*
 * A WebView subclass that adds nothing beyond the context constructor.
 */
package cn.by.bypaylib.view;

import android.content.Context;
import android.webkit.WebView;

public class CusWebView extends WebView {

    public CusWebView(Context context) {
        super(context);
    }
}
