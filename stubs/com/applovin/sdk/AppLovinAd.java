// Stand-in for the AppLovin SDK, not the real one (see README): it serves ads made in this process.
package com.applovin.sdk;

public class AppLovinAd {
    final AppLovinAdSize m_size;

    AppLovinAd(AppLovinAdSize size) {
        m_size = size;
    }
}
