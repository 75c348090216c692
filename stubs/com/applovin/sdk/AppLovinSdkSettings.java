// Stand-in for the AppLovin SDK, not the real one (see README): it serves ads made in this process.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private boolean m_testAdsEnabled;

    public void setTestAdsEnabled(boolean enabled) {
        m_testAdsEnabled = enabled;
    }

    public boolean isTestAdsEnabled() {
        return m_testAdsEnabled;
    }
}
