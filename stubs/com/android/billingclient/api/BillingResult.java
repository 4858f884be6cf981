// Stand-in for Play Billing 4 (not served here): a response code and debug message.
package com.android.billingclient.api;

/**
 * The builder fills one instance that build returns; unset, the code is 0 and the message empty.
 */
public final class BillingResult {
    private int mResponseCode;
    private String mDebugMessage = "";

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getDebugMessage() {
        return mDebugMessage;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingResult mResult = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            mResult.mResponseCode = responseCode;
            return this;
        }

        public Builder setDebugMessage(String debugMessage) {
            mResult.mDebugMessage = debugMessage;
            return this;
        }

        public BillingResult build() {
            return mResult;
        }
    }
}
