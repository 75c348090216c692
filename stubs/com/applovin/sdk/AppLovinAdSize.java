// Stand-in for the AppLovin SDK, not the real one (see README): it serves ads made in this process.
package com.applovin.sdk;

public class AppLovinAdSize {
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();
}
