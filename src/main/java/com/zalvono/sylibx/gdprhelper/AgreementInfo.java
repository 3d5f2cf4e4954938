package com.zalvono.sylibx.gdprhelper;

/**
 * The stored answer to the terms and privacy agreement.
 */
public class AgreementInfo {
    private final boolean mAgreed;

    public AgreementInfo(boolean agreed) {
        mAgreed = agreed;
    }

    public boolean isAgreed() {
        return mAgreed;
    }
}
