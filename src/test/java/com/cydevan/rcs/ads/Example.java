/*
 * Walks a caller's path from start to end and prints each recorded line: billing is initialized
 * with two in-app products and one subscription, gem is bought without arming the store, and
 * purchases are restored, then each ad class is loaded, shown and hidden in the testing zone.
 * idle() runs the main-looper tasks that connections and billing flows post.
 */
package com.cydevan.rcs.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.cydevan.beacon.GooglePlayBillingProvider;
import com.cydevan.fusion.Globals;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's and a caller's part: billing through the stand-in store, then both ad classes.
 * Prints every listener callback. Run with: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void run() throws Exception
	{
		Globals.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		BillingClient.addProduct(new SkuDetails("{productId: gem, type: inapp, title: Gem, price: '$0.99',"
			+ " description: 'One gem', price_currency_code: USD, price_amount_micros: 990000}"));
		BillingClient.addProduct(new SkuDetails("{productId: coins, type: inapp, title: Coins, price: '$1.99',"
			+ " description: '100 coins', price_currency_code: USD, price_amount_micros: 1990000}"));
		BillingClient.addProduct(new SkuDetails("{productId: vip, type: subs, title: VIP, price: '$4.99',"
			+ " description: 'VIP pass', price_currency_code: USD, price_amount_micros: 4990000, subscriptionPeriod: P1M}"));

		Recorder recorder = new Recorder();
		GooglePlayBillingProvider billing = new GooglePlayBillingProvider(recorder, "player-1");
		billing.initialize(new String[] { "gem", "coins" }, new String[] { "vip" });
		idle();
		// Nothing sets the next purchase state here, so the store cancels the flow and the gem
		// purchase is reported as canceled.
		billing.startPurchase("gem");
		idle();
		// Nothing is owned, so only the restore's success is expected.
		billing.restorePurchases();
		idle();

		HashMap<String, String> params = new HashMap<>();
		params.put("zoneId", "testing");
		for (AdsSdkBase ad : new AdsSdkBase[] { new ApplovinSdkInterstitial(), new ApplovinSdkRewardVideo() })
		{
			// Marks which ad class the following lines belong to.
			recorder.calls.add("-- " + ad.getClass().getSimpleName());
			ad.setListener(recorder);
			ad.load(params);
			ad.show();
			ad.hide();
			idle();
		}
		for (String call : recorder.calls)
		{
			System.out.println(call);
		}
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
