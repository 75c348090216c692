package com.cydevan.rcs.ads;

/**
 * What an ad class reports to its caller.
 */
public interface AdsSdkListener
{
	void onAdReady(boolean ready);

	void onAdError(int code, String message);

	default void onAdError(AdsSdkConstants error)
	{
		onAdError(error.code(), error.message());
	}

	void onAdShown();

	void onAdHidden(boolean wasShown);

	void onClick();
}
