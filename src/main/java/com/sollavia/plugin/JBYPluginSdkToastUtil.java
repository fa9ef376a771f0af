/*
 * Shows valueListStr as a short toast on the UI thread, using the Activity held by
 * JBYPluginSdkHelper. The key argument is not used. JBYPluginSdkHelper.DoInit must have run,
 * because getGameActivity returns null before that.
 */
package com.sollavia.plugin;

import android.widget.Toast;

/*
 * function：可以直接在java代码中绘制弹窗显示日志，方便查找错误内容
 * 
 * */
public class JBYPluginSdkToastUtil {
	public static void showToast( String key, final String valueListStr ) {  
		
                JBYPluginSdkHelper.getInstance().getGameActivity().runOnUiThread(new Runnable() {  
                    @Override  
                    public void run() { 
                	Toast.makeText(JBYPluginSdkHelper.getInstance().getGameActivity(), valueListStr, Toast.LENGTH_SHORT).show(); 
                    }  
                });  
              } 		
}
