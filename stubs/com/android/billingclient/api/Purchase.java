// Stand-in for the Play Billing 3.x library, not the real one (see README): the store is in this process.
package com.android.billingclient.api;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * A purchase the store owns, with its JSON receipt signed by the store's key.
 */
public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1, PENDING = 2;
    }

    public static class PurchasesResult {
        private final BillingResult m_result;
        private final List<Purchase> m_purchases;

        PurchasesResult(BillingResult result, List<Purchase> purchases) {
            m_result = result;
            m_purchases = purchases;
        }

        public int getResponseCode() {
            return m_result.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return m_purchases;
        }
    }

    private static KeyPair s_storeKey;

    final SkuDetails m_details;
    private final int m_state;
    private final String m_token = UUID.randomUUID().toString();
    private final String m_json;
    private final String m_signature;
    boolean m_acknowledged;

    Purchase(SkuDetails details, int state) {
        m_details = details;
        m_state = state;
        m_json = new JSONObject(Map.of("productId", details.getSku(), "purchaseToken", m_token,
            "purchaseState", state)).toString();
        try {
            if (s_storeKey == null) {
                // The store signs with an RSA pair made once per process, so signatures verify
                // only against this process's key, not against an app's Play licensing key as real
                // purchases do.
                s_storeKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            }
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(s_storeKey.getPrivate());
            signer.update(m_json.getBytes("UTF-8"));
            m_signature = Base64.getEncoder().encodeToString(signer.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSku() {
        return m_details.getSku();
    }

    public String getPurchaseToken() {
        return m_token;
    }

    public String getOriginalJson() {
        return m_json;
    }

    public String getSignature() {
        return m_signature;
    }

    public int getPurchaseState() {
        return m_state;
    }

    public boolean isAcknowledged() {
        return m_acknowledged;
    }
}
