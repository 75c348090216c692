// Stand-in for the Play Billing 3.x library, not the real one (see README): the store is in this process.
package com.android.billingclient.api;

public class BillingFlowParams {
    SkuDetails m_details;
    String m_oldToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams m_params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails details) {
            m_params.m_details = details;
            return this;
        }

        public Builder setObfuscatedAccountId(String accountId) {
            return this;
        }

        public Builder setOldSku(String oldSku, String purchaseToken) {
            m_params.m_oldToken = purchaseToken;
            return this;
        }

        public BillingFlowParams build() {
            return m_params;
        }
    }
}
