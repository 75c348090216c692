// Stand-in for the AppLovin SDK, not the real one (see README): it serves ads made in this process.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

/**
 * Preloads an ad through the shared ad service, and is ready while it holds one not yet shown.
 */
public class AppLovinIncentivizedInterstitial {
    private final Context m_context;
    private AppLovinAd m_ad;
    private AppLovinInterstitialAdDialog m_dialog;

    private AppLovinIncentivizedInterstitial(Context context) {
        m_context = context;
    }

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial(context);
    }

    public void preload(AppLovinAdLoadListener listener) {
        AppLovinSdk.getInstance(m_context).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL,
            new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd ad) {
                    m_ad = ad;
                    listener.adReceived(ad);
                }

                @Override
                public void failedToReceiveAd(int errorCode) {
                    listener.failedToReceiveAd(errorCode);
                }
            });
    }

    public boolean isAdReadyToDisplay() {
        return m_ad != null;
    }

    /** The reward and playback listeners are not used by this stand-in. */
    public void show(Context context, Object rewardListener, Object playbackListener,
                     AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
        m_dialog = new AppLovinInterstitialAdDialog(context);
        m_dialog.setAdDisplayListener(displayListener);
        m_dialog.setAdClickListener(clickListener);
        m_dialog.showAndRender(m_ad);
        m_ad = null;
    }

    public void dismiss() {
        if (m_dialog != null) {
            m_dialog.dismiss();
        }
    }
}
