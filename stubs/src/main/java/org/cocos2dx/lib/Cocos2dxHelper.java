/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper (the engine is not rebuilt here).
 * The engine runs the task on its GL thread; this stand-in runs it on the main looper.
 */
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;

public class Cocos2dxHelper {

    public static void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
