// Stand-in for the Play Billing 3.x library, not the real one (see README): the store is in this process.
package com.android.billingclient.api;

public class ConsumeParams {
    String m_token;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ConsumeParams m_params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            m_params.m_token = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return m_params;
        }
    }
}
