/*
 * Holds the installer settings read from the bundled config.json. The constructor fills the game,
 * APK, data and size fields from the JSON. The three boolean flags are never read here and stay
 * false until other code assigns them.
 */
package com.gh.gameinstaller;

import org.json.JSONObject;

public class ConfigBean {
    public static final String  JSON_NAME       = "config.json";
    public              int     adapter_version;
    public              String  version_code;
    public              long    totalSize;
    public              String  apk;
    public              String  data;
    public              String  gameName;
    public              String  gamePackageName;
    public              String  cpu_abi;
    public              boolean adapter_flag;
    public              boolean storage_flag;
    public              boolean write_flag;

    /**
     * The opt getters never throw on a missing key: missing numbers become 0 and missing strings
     * become the empty string.
     */
    public ConfigBean(JSONObject jsonObject) {
        adapter_version = jsonObject.optInt("adapter_version");
        version_code = jsonObject.optString("version_code");
        totalSize = jsonObject.optLong("totalSize");
        gameName = jsonObject.optString("gameName");
        apk = jsonObject.optString("apk");
        data = jsonObject.optString("data");
        gamePackageName = jsonObject.optString("gamePackageName");
        cpu_abi = jsonObject.optString("cpu_abi");
    }

    void test1() {
    }
}
