/*
 * Holds platform configuration and a persistent device identifier. DoInit stores the Activity and
 * loads the byconfig.json asset, adding the appName string resource, into a static JSON string.
 * getDeviceUID relies on LOCAL_PACKAGE_NAME, which loadConfig sets. It looks for the identifier in
 * order: the cached field, an external-storage file named after GLOBAL_PACKAGE_NAME, an external
 * file named after the app's own package, then a file in the app's data directory. If none yields
 * text, it generates a new identifier and writes it to the data-directory file and the global
 * external file.
 */
package com.sollavia.plugin;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.example.bypaylib.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.UUID;

/**
 * 存储游戏平台相关信息及设备uuid
 */
public class JBYPluginSdkPlatformInfo {

    private static Activity gameActivity = null;
    private static JBYPluginSdkPlatformInfo mInstance = null;
    /**
     * Static and empty until loadConfig succeeds, so getPlatformInfo can be read without an
     * instance.
     */
    private static String platformInfo = "";
    /**
     * A fixed prefix for the external-storage id file, so any app using the same prefix reads and
     * writes the same identifier file.
     */
    private String GLOBAL_PACKAGE_NAME = "com.example.plugin.game";
    private String LOCAL_PACKAGE_NAME = "";
    private String static_uuid = "";
    private String machineID = "";

    public static String getPlatformInfo() {
        return platformInfo;
    }

    public void loadConfig(String file) {

        // Set here, not in DoInit, so getDeviceUID only builds correct local file names after the
        // config has been loaded.
        LOCAL_PACKAGE_NAME = gameActivity.getApplicationContext().getPackageName();
        String configInfo = getJson(file);
        Log.d("PlatformInfo", "read configInfo:" + configInfo);
        // The asset's top-level value must be a JSON object for this cast; appName is then added
        // and overwrites any appName already in the file.
        JsonObject obJ = (JsonObject) new JsonParser().parse(configInfo);
        obJ.addProperty("appName", gameActivity.getResources().getString(R.string.app_name));
        platformInfo = obJ.toString();
        Log.d("PlatformInfo", "change configInfo:" + platformInfo);

    }

    /**
     * With global set, name is resolved under the external storage root; otherwise it is used as a
     * path as given. Any IOException, including a missing file, yields an empty string, which
     * callers treat as "not found".
     */
    public String txtContent(String name, boolean global) {
        String ss = "";
        try {
            File f = null;
            if (global)
                f = new File(Environment.getExternalStorageDirectory(), name);
            else {
                f = new File(name);
            }
            BufferedReader read = new BufferedReader(new FileReader(f));
            String strTemp = "";
            // Line breaks are dropped, so a file holding "ab" and "cd" on two lines reads as
            // "abcd".
            while ((strTemp = read.readLine()) != null) {
                ss += strTemp;
            }
            read.close();
        } catch (IOException e) {
            ss = "";
        }
        return ss;

    }

    /**
     * Replaces any existing file content; returns false instead of throwing when the write fails.
     */
    public boolean writeTxtContent(String name, String value, boolean global) {
        boolean result = false;
        try {
            File f = null;
            if (global)
                f = new File(Environment.getExternalStorageDirectory(), name);
            else {
                f = new File(name);
            }
            BufferedWriter output = new BufferedWriter(new FileWriter(f));
            output.write(value);
            output.close();
            result = true;
        } catch (IOException e) {

        }
        return result;
    }

    public String getDeviceUID() {
        // After the first successful lookup or generation, the cached value is returned without
        // touching any file.
        if (static_uuid.length() > 0)
            return static_uuid;
        String globalFileName = GLOBAL_PACKAGE_NAME + "_uuid" + ".txt";
        static_uuid = txtContent(globalFileName, true);
        if (static_uuid.length() > 0)
            return static_uuid;

        String localGlobalFileName = LOCAL_PACKAGE_NAME + "_uuid" + ".txt";
        static_uuid = txtContent(localGlobalFileName, true);
        if (static_uuid.length() > 0)
            return static_uuid;

        // A path inside the app's private data directory; unlike the two names above, it is read
        // with global false, so it is not placed under external storage.
        String localFileName = "/data/data/" + LOCAL_PACKAGE_NAME + "/" + "uuid" + ".txt";
        static_uuid = txtContent(localFileName, false);
        if (static_uuid.length() > 0)
            return static_uuid;

        // 都获取不到，先生成一个machine id
        machineID = UUID.randomUUID().toString();
        if (machineID.isEmpty()) {
            Random rand = new Random();
            machineID = "";
            machineID = machineID + (System.currentTimeMillis() + rand.nextInt());
            if (machineID.length() > 32)
                machineID = machineID.substring(0, 32);
        }
        // The identifier is the random UUID, a dash and a five-digit number, for example
        // "<uuid>-13427".
        static_uuid = machineID + "-" + getRandomString();
        // Written to the private file and the global external file, but not to the package-named
        // external file; write failures are not checked.
        writeTxtContent(localFileName, static_uuid, false);
        writeTxtContent(globalFileName, static_uuid, true);

        return static_uuid;
    }

    private String getRandomString() {
        Random random = new Random();
        String ss = "";
        // nextInt(10000) gives 0 to 9999, so the result runs from 10000 to 19999 and always has
        // five digits.
        ss = ss + (10000 + random.nextInt(10000));
        return ss;
    }

    private String getJson(String fileName) {

        StringBuilder stringBuilder = new StringBuilder();
        try {
            AssetManager assetManager = gameActivity.getAssets();
            // Reads from the APK's assets, not the file system. On IOException the stack trace is
            // printed and whatever was read so far is returned, which may be empty.
            BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assetManager.open(fileName)));
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
            bf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }


    // ----------------------------------
    // -----------singleton---------------
    // ----------------------------------

    public static JBYPluginSdkPlatformInfo getInstance() {
        if (mInstance == null) {
            mInstance = new JBYPluginSdkPlatformInfo();
        }
        return mInstance;
    }


    public static void purge() {
        mInstance = null;
    }

    public void DoInit(Activity activity) {
        gameActivity = activity;

        loadConfig("byconfig.json");
    }

    public Activity getGameActivity() {
        // Returns null, with an error log, when DoInit has not been called yet.
        if (gameActivity == null) {
            Log.e("__", "____forget to call JBYPluginSdkPlatformInfo.DoInit(..) In onCreate function");
            return null;
        }
        return gameActivity;
    }


}
