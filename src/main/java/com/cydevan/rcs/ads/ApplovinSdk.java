package com.cydevan.rcs.ads;

import com.applovin.sdk.AppLovinSdk;
import com.cydevan.fusion.Globals;

/**
 * The AppLovin SDK instance that the ad classes share.
 */
class ApplovinSdk
{
	static AppLovinSdk getApplovinSdk()
	{
		return AppLovinSdk.getInstance(Globals.getActivity());
	}
}
