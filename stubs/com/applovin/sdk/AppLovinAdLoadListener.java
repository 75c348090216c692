// Stand-in for the AppLovin SDK, not the real one (see README): it serves ads made in this process.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
