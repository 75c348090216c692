/*
 * Loads and shows a rewarded video through an incentivized interstitial object and forwards
 * readiness, display, hiding, clicks and errors to the inherited m_listener. Unlike the
 * interstitial class, readiness is never stored here; poke() and show() ask the SDK object through
 * isAdReadyToDisplay(). Both of those calls dereference the object that load() creates, so load()
 * must run before either of them. destroy() releases nothing.
 */
package com.cydevan.rcs.ads;

import android.util.Log;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.cydevan.fusion.Globals;

import java.util.HashMap;

class ApplovinSdkRewardVideo extends AdsSdkBase
{
	private static final String TAG = "ApplovinSdkRewardVideo";

	/**
	 * Null until the first load(); replaced on every load().
	 */
	private AppLovinIncentivizedInterstitial m_incentivizedInterstitial;
	
	@Override
	void destroy()
	{
		// nothing to release here
	}

	@Override
	void hide()
	{
		if (m_incentivizedInterstitial != null)
		{
			// this triggers a callback to the onAdHidden listener.
			m_incentivizedInterstitial.dismiss();
		}
	}

	@Override
	void load(HashMap<String, String> requestParams)
	{
		Log.e(TAG, "Rewarded Video - loading");
		String zoneId = requestParams.get("zoneId");
		if (zoneId!= null && zoneId.equals("testing")) {
			ApplovinSdk.getApplovinSdk().getSettings().setTestAdsEnabled(true);
		}
		// A new object each load, so a video preloaded by an earlier object is no longer reachable
		// from this class.
		m_incentivizedInterstitial = AppLovinIncentivizedInterstitial.create(Globals.getActivity());
		m_incentivizedInterstitial.preload(new AppLovinAdLoadListener()
		{

			@Override
			public void adReceived(AppLovinAd ad)
			{
				if(m_listener != null)
				{
					m_listener.onAdReady(true);
				}

			}

			@Override
			public void failedToReceiveAd(int errorCode)
			{
				Log.e(TAG, "Rewarded video failed to load with error code " + errorCode);
				
				if(m_listener != null)
				{
					m_listener.onAdError(errorCode,AdsSdkConstants.ERROR_LOADING_FAILED.message());
					m_listener.onAdReady(false);
					
				}
				
			}});
		
	}

	@Override
	void poke()
	{
		if(m_listener != null)
		{
			// Reported every time, with a watchdog error added only when the SDK says nothing is
			// ready.
			boolean adReady = m_incentivizedInterstitial.isAdReadyToDisplay();
			if (!adReady)
			{
				m_listener.onAdError(AdsSdkConstants.ERROR_WATCHDOG);
			}
			
			m_listener.onAdReady(adReady);
		}
	}

	@Override
	void show()
	{
		// Readiness is checked again at show time rather than trusting the earlier adReceived
		// callback.
		if (m_incentivizedInterstitial.isAdReadyToDisplay())
		{
			
			AppLovinAdDisplayListener displayListener = new AppLovinAdDisplayListener()
			{

				@Override
				public void adDisplayed(AppLovinAd ad)
				{
					if(m_listener != null)
					{
						m_listener.onAdShown();
					}
				}

				@Override
				public void adHidden(AppLovinAd ad)
				{
					if(m_listener != null)
					{
						m_listener.onAdHidden(true);
					}
				}};
				
			AppLovinAdClickListener clickListener = new AppLovinAdClickListener()
				{

					@Override
					public void adClicked(AppLovinAd ad)
					{
						if(m_listener != null)
						{
							m_listener.onClick();
						}
					}};
					
			// The two middle arguments are null, so only display and click events are wired to
			// m_listener.
			m_incentivizedInterstitial.show(Globals.getActivity(), null, null, displayListener, clickListener);
		}
		else
		{
			if (m_listener != null)
			{
				// Order matters as in the interstitial: the not-shown hide goes out before the
				// show error.
				m_listener.onAdHidden(false);// hide was never called, no communication interlock to unfreeze, unfreeze it ourselves.
				m_listener.onAdError(AdsSdkConstants.ERROR_SHOW_FAILED);
			}
		}
		
	}
}
