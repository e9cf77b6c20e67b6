/*
 * A small immutable set of flags packed into an int and built through a mutable Builder. Bits are
 * read with a one-bit mask; two named bits have their own accessors and setters. Equality and
 * hashing use only the packed value.
 */
package ru.pelraro.mailbox.content;

/**
 * The local changes of a mail item that the server has not taken yet, one bit each: bit 0 read or
 * unread, bit 1 flagged or unflagged, bit 4 moved to another folder.
 */
public final class ChangesBitmask {

    private static final int BIT_READ_UNREAD = 0;
    private static final int BIT_FLAG_UNFLAG = 1;

    private final int mValue;

    private ChangesBitmask(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * The shift distance is taken mod 32, so only bits 0 to 31 are distinct. For example, a value
     * of 3 (binary 11) gives true for bit 0 and bit 1 and false for bit 2.
     */
    public boolean getBit(int bit) {
        return (mValue & (1 << bit)) != 0;
    }

    public boolean isReadUnreadChanged() {
        return getBit(BIT_READ_UNREAD);
    }

    public boolean isFlagUnflagChanged() {
        return getBit(BIT_FLAG_UNFLAG);
    }

    @Override
    public boolean equals(Object o) {
        // Two masks are equal when their packed ints match, whichever builder made them.
        return this == o || (o instanceof ChangesBitmask && ((ChangesBitmask) o).mValue == mValue);
    }

    @Override
    public int hashCode() {
        return mValue;
    }

    @Override
    public String toString() {
        // The binary string drops leading zeros, so 2 prints as "10".
        return "ChangesBitmask{" + Integer.toBinaryString(mValue) + "}";
    }

    public static class Builder {
        private int mValue;

        public Builder() {
            this(0);
        }

        public Builder(int value) {
            mValue = value;
        }

        /**
         * Setting ORs in the bit; clearing ANDs with its complement. For example, 3 with setBit(0,
         * false) becomes 3 & ~1 = 2, and setting an already set bit leaves the value as it was.
         */
        public Builder setBit(int bit, boolean set) {
            if (set) {
                mValue |= 1 << bit;
            } else {
                mValue &= ~(1 << bit);
            }
            return this;
        }

        public Builder setBits(int[] bits, boolean set) {
            for (int bit : bits) {
                setBit(bit, set);
            }
            return this;
        }

        public Builder setReadUnreadChanged(boolean changed) {
            return setBit(BIT_READ_UNREAD, changed);
        }

        public Builder setFlagUnflagChanged(boolean changed) {
            return setBit(BIT_FLAG_UNFLAG, changed);
        }

        /**
         * The built mask copies the current int, so later changes to the builder do not affect it.
         */
        public ChangesBitmask build() {
            return new ChangesBitmask(mValue);
        }
    }
}
