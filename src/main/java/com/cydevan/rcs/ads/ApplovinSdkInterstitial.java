/*
 * Loads one interstitial through the SDK ad service and reports readiness, display, hiding, clicks
 * and errors to the inherited m_listener. load() stores the received ad, poke() reports whether an
 * ad is held, and show() builds a new dialog, wires its display and click callbacks, renders the
 * ad and then clears it. As a result, each successful load feeds at most one show. destroy()
 * detaches the callbacks from the latest dialog.
 */
package com.cydevan.rcs.ads;

import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.cydevan.fusion.Globals;

import java.util.HashMap;

/**
 * Shows one interstitial fetched through the shared SDK ad service. The received ad is kept in
 * m_currentAd until show() builds a new dialog to render it; a shown ad is not kept.
 */
class ApplovinSdkInterstitial extends AdsSdkBase
{
	private AppLovinAd m_currentAd;
	private static final String TAG = "ApplovinSdkInterstitial";
	/**
	 * Rebuilt on each show() that has an ad; hide() and destroy() act only on the most recent one.
	 */
	private AppLovinInterstitialAdDialog m_interstitialAdDialog;

	@Override
	void destroy()
	{
		if (m_interstitialAdDialog != null)
		{
			// Clearing both callbacks stops the dropped dialog from reaching m_listener after
			// destroy().
			m_interstitialAdDialog.setAdDisplayListener(null);
			m_interstitialAdDialog.setAdClickListener(null);
			m_interstitialAdDialog = null;
		}
	}

	@Override
	void hide()
	{
		if (m_interstitialAdDialog != null && m_interstitialAdDialog.isShowing())
		{
			m_interstitialAdDialog.dismiss();// hide triggers the onAdHidden callback to listener.
		}
		
	}

	@Override
	void load(HashMap<String, String> requestParams)
	{
		String zoneId = requestParams.get("zoneId");
		// Only the exact zone id "testing" enables test ads, and nothing here turns them back off,
		// so later loads keep getting test ads.
		if (zoneId!= null && zoneId.equals("testing")) {
			ApplovinSdk.getApplovinSdk().getSettings().setTestAdsEnabled(true);
		}
		
		// The result arrives later through this callback, so load() returns before any ad is
		// ready.
		ApplovinSdk.getApplovinSdk().getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, 
				new AppLovinAdLoadListener()
		{

			@Override
			public void adReceived(AppLovinAd ad)
			{
				// A newer received ad overwrites one that was never shown.
				m_currentAd = ad;
				if(m_listener != null) m_listener.onAdReady(true);
			}

			@Override
			public void failedToReceiveAd(int errorCode)
			{
				Log.e(TAG, "failed to load Applovin interstitial. code: " + errorCode);
				if(m_listener != null)
				{
					m_listener.onAdError(errorCode, AdsSdkConstants.ERROR_LOADING_FAILED.message());
					m_listener.onAdReady(false);
				}
				
			}
		});
		
	}

	
	@Override
	void poke()
	{
		if(m_listener != null)
		{
			// Ready means an ad was received and not yet consumed by show(); poke() always reports
			// readiness and adds a watchdog error only when no ad is held.
			boolean isReady = m_currentAd != null;
			if (!isReady)
			{
				m_listener.onAdError(AdsSdkConstants.ERROR_WATCHDOG);
			}
			m_listener.onAdReady(isReady);
		}
		
	}

	@Override
	void show()
	{
		// With no ad held, the listener gets a not-shown hide first and then the show error.
		if(m_currentAd == null)
		{
			if(m_listener != null)
			{
				m_listener.onAdHidden(false);// hide was never called, no communication interlock to unfreeze, unfreeze it ourselves.
				m_listener.onAdError(AdsSdkConstants.ERROR_SHOW_FAILED);
			}
		}
		else
		{
			m_interstitialAdDialog = AppLovinInterstitialAd.create(ApplovinSdk.getApplovinSdk(), Globals.getActivity());
			m_interstitialAdDialog.setAdDisplayListener(new AppLovinAdDisplayListener(){

				@Override
				public void adDisplayed(AppLovinAd ad)
				{
					if(m_listener!=null) m_listener.onAdShown();
					
				}

				@Override
				public void adHidden(AppLovinAd ad)
				{
					if(m_listener!=null) m_listener.onAdHidden(true);
					
				}});
			m_interstitialAdDialog.setAdClickListener(new AppLovinAdClickListener(){

				@Override
				public void adClicked(AppLovinAd ad)
				{
					if(m_listener!=null) m_listener.onClick();
				}});
			
			m_interstitialAdDialog.showAndRender(m_currentAd);
			// Cleared after rendering, so a second show() without a new load takes the failure
			// branch.
			m_currentAd = null;
		}
	}
}
