/*
 * Holds three bandwidth thresholds as an immutable value with value equality, so two instances
 * built from the same three numbers compare equal and hash alike.
 */
package ru.pelraro;

/**
 * The bandwidth limits, in kilobits per second, that divide a measured speed into poor, moderate,
 * good and excellent connection quality; they come from the configuration.
 */
public class BandwidthConstants {

    private final int mPoorBandwidth;
    private final int mModerateBandwidth;
    private final int mGoodBandwidth;

    /**
     * Stored as given; neither sign nor ascending order is checked.
     */
    public BandwidthConstants(int poorBandwidth, int moderateBandwidth, int goodBandwidth) {
        mPoorBandwidth = poorBandwidth;
        mModerateBandwidth = moderateBandwidth;
        mGoodBandwidth = goodBandwidth;
    }

    public int getPoorBandwidth() {
        return mPoorBandwidth;
    }

    public int getModerateBandwidth() {
        return mModerateBandwidth;
    }

    public int getGoodBandwidth() {
        return mGoodBandwidth;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof test also matches subclasses, so a subclass with the same three numbers
        // compares equal.
        if (!(o instanceof BandwidthConstants)) {
            return false;
        }
        BandwidthConstants that = (BandwidthConstants) o;
        return mPoorBandwidth == that.mPoorBandwidth && mModerateBandwidth == that.mModerateBandwidth
                && mGoodBandwidth == that.mGoodBandwidth;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier combination, e.g. poor=100, moderate=500, good=1000 gives
        // 31*(3100+500)+1000 = 112600.
        return 31 * (31 * mPoorBandwidth + mModerateBandwidth) + mGoodBandwidth;
    }

    @Override
    public String toString() {
        return "BandwidthConstants{poor=" + mPoorBandwidth + ", moderate=" + mModerateBandwidth + ", good=" + mGoodBandwidth + '}';
    }
}
