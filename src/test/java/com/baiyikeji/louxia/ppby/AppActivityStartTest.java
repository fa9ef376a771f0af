/*
 * Starts the app through AppTestBase, asks for the platform config as the engine would, and checks
 * the JSON sent back under the config key. It then drives the activity through its full teardown.
 */
package com.baiyikeji.louxia.ppby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollavia.plugin.JBYPluginSdkCallMethod;
import com.sollavia.plugin.JBYPluginSdkConstants;

import org.junit.Test;

public class AppActivityStartTest extends AppTestBase {

    @Test
    public void startsWithEveryHelperAndIsDestroyedCleanly() {
        JBYPluginSdkCallMethod.doSdkFunc("platform", "{\"tag\":\"config\"}");

        JsonObject config = new JsonParser().parse(cppResult(JBYPluginSdkConstants.PLATFORMINFO_CONFIG)).getAsJsonObject();
        assertEquals("1", config.get("byServerId").getAsString());
        assertEquals(activity.getString(R.string.app_name), config.get("appName").getAsString());

        // Destroying here means stopApp skips its own teardown, which runs only for an activity
        // not yet destroyed.
        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }
}
