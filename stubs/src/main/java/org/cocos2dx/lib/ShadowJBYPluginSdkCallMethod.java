/*
 * Stand-in for the engine's native side of JBYPluginSdkCallMethod.notifyCppResult (the engine is not rebuilt here):
 * a Robolectric shadow, registered in src/test/resources/robolectric.properties, that logs key and value
 * under the tag "notifyCppResult".
 */
package org.cocos2dx.lib;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.sollavia.plugin.JBYPluginSdkCallMethod")
public class ShadowJBYPluginSdkCallMethod {

    @Implementation
    protected static void notifyCppResult(String key, String value) {
        Log.i("notifyCppResult", key + " " + value);
    }
}
