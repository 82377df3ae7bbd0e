/*
 * Read-only holder of the installer config: the client package name, the update server URL and
 * info file name, and the nested licensee Data, exposed through getters alone.
 */
package com.bralevo.installer.app.json;

/**
 * The installer config, read by Gson from config.json.
 */
public class Config {

    private String packageName;
    private String updateURL;
    private String updateConfigFile;
    private Data data;

    public String getPackageName() {
        return packageName;
    }

    public String getUpdateURL() {
        return updateURL;
    }

    public String getUpdateConfigFile() {
        return updateConfigFile;
    }

    public Data getData() {
        return data;
    }
}
