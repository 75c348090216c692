// Stand-in for the AppLovin SDK, not the real one (see README): it serves ads made in this process.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
