// Stand-in for the AppLovin SDK, not the real one (see README): it serves ads made in this process.
package com.applovin.sdk;

import android.content.Context;

/**
 * One shared SDK per process, with its settings and ad service.
 */
public class AppLovinSdk {
    private static AppLovinSdk s_instance;

    private final AppLovinSdkSettings m_settings = new AppLovinSdkSettings();
    private final AppLovinAdService m_adService = new AppLovinAdService();

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (s_instance == null) {
            s_instance = new AppLovinSdk();
        }
        return s_instance;
    }

    public AppLovinSdkSettings getSettings() {
        return m_settings;
    }

    public AppLovinAdService getAdService() {
        return m_adService;
    }
}
