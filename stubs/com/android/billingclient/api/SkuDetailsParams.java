// Stand-in for the Play Billing 3.x library, not the real one (see README): the store is in this process.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    List<String> m_skus;
    String m_type;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams m_params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            m_params.m_skus = skus;
            return this;
        }

        public Builder setType(String type) {
            m_params.m_type = type;
            return this;
        }

        public SkuDetailsParams build() {
            return m_params;
        }
    }
}
