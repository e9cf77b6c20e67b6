package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

/**
 * Params of a request to the rb server (the configuration and the ad buyer's content), which
 * serves the app rather than an account, so they carry no mailbox context.
 */
public class RbParams extends BaseParams {

    protected RbParams() {
        super(null);
    }

    /**
     * Either the slot of the content asked for (the "{slot}" path segment, e.g. the configuration's
     * mobile/10457) or the ad buyer's id.
     */
    public static class Default extends RbParams {

        @Param(method = HttpMethod.URL, name = "slot")
        private final String mSlot;

        @Param(method = HttpMethod.GET, name = "buyer_uid")
        private final String mBuyerUid;

        private Default(String slot, String buyerUid) {
            mSlot = slot;
            mBuyerUid = buyerUid;
        }

        public static Default fromSlot(Context context, String slot) {
            return new Default(slot, null);
        }

        public static Default fromBuyerUid(Context context, String buyerUid) {
            return new Default(null, buyerUid);
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) {
                return false;
            }
            Default that = (Default) o;
            return (mSlot != null ? mSlot.equals(that.mSlot) : that.mSlot == null)
                    && (mBuyerUid != null ? mBuyerUid.equals(that.mBuyerUid) : that.mBuyerUid == null);
        }

        @Override
        public int hashCode() {
            int result = mSlot != null ? mSlot.hashCode() : 0;
            return 31 * result + (mBuyerUid != null ? mBuyerUid.hashCode() : 0);
        }
    }
}
