/*
 * Runs the interstitial and reward-video classes through the same call sequences, with Recorder as
 * the listener, and checks the exact callback order, including the watchdog and show errors from
 * AdsSdkConstants. Each ad takes its zoneId from params, the SDK's ad service can be made to fail
 * the next load, and a shown ad is found in the latest Robolectric dialog.
 */
package com.cydevan.rcs.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.cydevan.fusion.Globals;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ApplovinAdsTest
{
	private final Recorder recorder = new Recorder();
	private final HashMap<String, String> params = new HashMap<>();

	@Before
	public void setUp()
	{
		Globals.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		params.put("zoneId", "main");
	}

	private AdsSdkBase withListener(AdsSdkBase ad)
	{
		ad.setListener(recorder);
		return ad;
	}

	/**
	 * Clicks the first view in the latest dialog's content, where the shown ad is expected.
	 */
	private static void clickShownAd()
	{
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0).performClick();
	}

	private void assertLoadPokeShowClickHide(AdsSdkBase ad)
	{
		ad.load(params);
		ad.poke();
		ad.show();
		clickShownAd();
		ad.hide();
		shadowOf(Looper.getMainLooper()).idle();
		// After hide the ad is spent, so poke reports watchdog error 2 with onAdReady false, and
		// show reports onAdHidden false before error 3.
		ad.poke();
		ad.show();
		assertEquals(Arrays.asList("onAdReady true", "onAdReady true", "onAdShown", "onClick", "onAdHidden true",
			"onAdError 2 Ad not ready when checked", "onAdReady false", "onAdHidden false",
			"onAdError 3 No ad ready to show"), recorder.calls);
	}

	@Test
	public void interstitialLoadsShowsAndHides()
	{
		assertLoadPokeShowClickHide(withListener(new ApplovinSdkInterstitial()));
	}

	@Test
	public void rewardVideoLoadsShowsAndHides()
	{
		assertLoadPokeShowClickHide(withListener(new ApplovinSdkRewardVideo()));
	}

	@Test
	public void failedLoadReportsErrorsOnLoadShowAndPoke()
	{
		for (AdsSdkBase ad : new AdsSdkBase[] { new ApplovinSdkInterstitial(), new ApplovinSdkRewardVideo() })
		{
			recorder.calls.clear();
			// The failure code 204 reaches onAdError in place of ERROR_LOADING_FAILED's code 1,
			// together with that constant's message.
			ApplovinSdk.getApplovinSdk().getAdService().failNextLoad(204);
			withListener(ad).load(params);
			ad.show();
			ad.poke();
			assertEquals(Arrays.asList("onAdError 204 Ad failed to load", "onAdReady false",
				"onAdHidden false", "onAdError 3 No ad ready to show",
				"onAdError 2 Ad not ready when checked", "onAdReady false"), recorder.calls);
		}
	}

	@Test
	public void testingZoneTurnsTestAdsOn()
	{
		params.put("zoneId", "testing");
		for (AdsSdkBase ad : new AdsSdkBase[] { new ApplovinSdkInterstitial(), new ApplovinSdkRewardVideo() })
		{
			// Reset before each class, so that each load must turn test ads on by itself.
			ApplovinSdk.getApplovinSdk().getSettings().setTestAdsEnabled(false);
			ad.load(params);
			assertTrue(ApplovinSdk.getApplovinSdk().getSettings().isTestAdsEnabled());
		}
	}

	@Test
	public void destroyedInterstitialSendsNoMoreCallbacks()
	{
		AdsSdkBase ad = withListener(new ApplovinSdkInterstitial());
		ad.load(params);
		ad.show();
		// After destroy, clicking and dismissing the still-open dialog must record nothing more.
		ad.destroy();
		clickShownAd();
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("onAdReady true", "onAdShown"), recorder.calls);
	}
}
