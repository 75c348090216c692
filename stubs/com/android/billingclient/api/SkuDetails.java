// Stand-in for the Play Billing 3.x library, not the real one (see README): the store is in this process.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product of the store, read from its JSON.
 */
public class SkuDetails {
    private final JSONObject m_json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        m_json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return m_json.optString("productId");
    }

    public String getType() {
        return m_json.optString("type");
    }

    public String getTitle() {
        return m_json.optString("title");
    }

    public String getPrice() {
        return m_json.optString("price");
    }

    public String getDescription() {
        return m_json.optString("description");
    }

    public String getPriceCurrencyCode() {
        return m_json.optString("price_currency_code");
    }

    public long getPriceAmountMicros() {
        return m_json.optLong("price_amount_micros");
    }

    public String getSubscriptionPeriod() {
        return m_json.optString("subscriptionPeriod");
    }
}
