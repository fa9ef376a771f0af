/*
 * Stand-in for the Cocos2d-x engine's JS bridge (the engine is not rebuilt here).
 * The engine evaluates the script in the game's JS; this stand-in logs it under the tag "evalString".
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String value) {
        Log.i("evalString", value);
    }
}
