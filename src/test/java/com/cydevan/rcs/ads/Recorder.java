/*
 * Serves as the single listener for both billing and ad callbacks, appending the method name and
 * its arguments joined by single spaces, so tests can compare whole lines or their first words.
 */
package com.cydevan.rcs.ads;

import com.cydevan.beacon.GooglePlayBillingProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A caller's listener for billing and ads: records every callback with its arguments, one line each.
 */
public class Recorder implements GooglePlayBillingProvider.Listener, AdsSdkListener
{
	/**
	 * Both kinds of callback share this list, so the order across billing and ads is kept; tests
	 * clear it between steps.
	 */
	public final List<String> calls = new ArrayList<>();

	@Override
	public void onInitializeSuccess(String catalog) { calls.add("onInitializeSuccess " + catalog); }

	@Override
	public void onInitializeError(String message) { calls.add("onInitializeError " + message); }

	@Override
	public void onPurchase(int status, String skuId, String token, String receipt, String signature)
	{
		// Empty arguments leave doubled spaces, as in "onPurchase 2 gem   " for a cancel.
		calls.add("onPurchase " + status + " " + skuId + " " + token + " " + receipt + " " + signature);
	}

	@Override
	public void onRestoreSuccess() { calls.add("onRestoreSuccess"); }

	@Override
	public void onRestoreError() { calls.add("onRestoreError"); }

	@Override
	public void onAdReady(boolean ready) { calls.add("onAdReady " + ready); }

	@Override
	public void onAdError(int code, String message) { calls.add("onAdError " + code + " " + message); }

	@Override
	public void onAdShown() { calls.add("onAdShown"); }

	@Override
	public void onAdHidden(boolean wasShown) { calls.add("onAdHidden " + wasShown); }

	@Override
	public void onClick() { calls.add("onClick"); }
}
