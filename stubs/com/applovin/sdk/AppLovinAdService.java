// Stand-in for the AppLovin SDK, not the real one (see README): it serves ads made in this process.
package com.applovin.sdk;

/**
 * Answers each load with a new ad, unless a test's call to failNextLoad makes the next one fail.
 */
public class AppLovinAdService {
    private Integer m_nextErrorCode;

    public void failNextLoad(int errorCode) {
        m_nextErrorCode = errorCode;
    }

    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
        Integer errorCode = m_nextErrorCode;
        m_nextErrorCode = null;
        if (errorCode != null) {
            listener.failedToReceiveAd(errorCode);
        } else {
            listener.adReceived(new AppLovinAd(size));
        }
    }
}
