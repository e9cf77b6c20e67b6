/*
 * Builds a plate entirely from a CustomPlateInfo: the text, image URL and button titles all come
 * from that info. The left action maps to button index 0 (disagree), the right action to index 1
 * (agree), and close records an ads-tracker action. Equality and hashing use only mId.
 * setCustomPlateInfo must be called before any getter that reads the info, because only getLabel
 * checks it for null.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.fragments.adapter.PlateAction;
import ru.pelraro.fragments.adapter.PlateAnalytics;
import ru.pelraro.util.log.Log;

public class CustomPlate extends BasePlate {

    public static final Log LOG = Log.getLog(CustomPlate.class);

    protected CustomPlateInfo mCustomPlateInfo;
    private boolean mAppendGet;

    @NonNull
    @Override
    public String getLabel() {
        // With info of type "promo", the label text is the type id followed by "_promo"; without
        // info it is the type id alone, and info with a null type adds "_null".
        String customAdditionalPart = getCustomPlateInfo() == null ? "" : "_" + getCustomPlateInfo().getType();
        return new PlateAnalytics.Label(getTypeId() + customAdditionalPart).toString();
    }

    @Nullable
    @Override
    public String getImageUrl() {
        // Reads the info without a null check, so this throws NullPointerException until
        // setCustomPlateInfo has been called.
        return getCustomPlateInfo().getImageUrl();
    }

    @Nullable
    @Override
    public String getTrackingUrl() {
        return null;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Plate{");
        sb.append("mId=").append(mId);
        sb.append(", mTypeId=").append(mTypeId);
        sb.append(", mCustomPlateInfo=").append(mCustomPlateInfo);
        sb.append(", mRules=").append(mShowRules);
        sb.append(", mAppendGet=").append(mAppendGet);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CustomPlate)) {
            return false;
        }

        CustomPlate plate = (CustomPlate) o;

        // Plates with the same mId are equal whatever their info or flags, and two plates that
        // both have a null mId are equal too.
        return !(mId == null ? plate.mId != null : !mId.equals(plate.mId));

    }

    @Override
    public int hashCode() {
        int result = 0;
        // Matches equals: starting from 0, the result is just mId.hashCode(), or 0 when mId is
        // null.
        result = 31 * result + (mId != null ? mId.hashCode() : 0);
        return result;
    }

    @Override
    public CustomPlateInfo getCustomPlateInfo() {
        return mCustomPlateInfo;
    }

    @Override
    public boolean shouldAppendGetParams() {
        return mAppendGet;
    }


    @Override
    public boolean moveToRightChild() {
        return false;
    }

    @Override
    public boolean moveToLeftChild() {
        return false;
    }

    @Override
    public PlateAction getLeftAction() {
        // The indices match CustomPlateInfo.getDisagreeButton and getAgreeButton, so the left and
        // right actions refer to the buttons whose titles the postpone and confirm texts show.
        return new PlateAction.PlateButtonAction(CustomPlateInfo.BUTTON_DISAGREE_INDEX);
    }

    @Override
    public PlateAction getRightAction() {
        return new PlateAction.PlateButtonAction(CustomPlateInfo.BUTTON_AGREE_INDEX);
    }

    @Override
    public PlateAction getCloseAction() {
        return new PlateAction.AdsTrackerAction();
    }

    @Override
    public void clearState() {
        // nothing to clear
    }

    @NonNull
    @Override
    public String getPlateText(Context context) {
        // Throws NullPointerException when the info has no texts, because getText then returns
        // null.
        return getCustomPlateInfo().getText().getText();
    }

    @Override
    public int getPlateImgResId() {
        // 0 is never a valid Android resource id, so this plate supplies no drawable resource and
        // shows its image only through getImageUrl.
        return 0;
    }

    @NonNull
    @Override
    public String getConfirmBtnText(Context context) {
        // getAgreeButton is null when fewer than two buttons exist, so this line then throws
        // NullPointerException; the postpone text below fails the same way when there are no
        // buttons.
        return getCustomPlateInfo().getAgreeButton().getTitle();
    }

    @NonNull
    @Override
    public String getPostponeBtnText(Context context) {
        return getCustomPlateInfo().getDisagreeButton().getTitle();
    }

    public void setCustomPlateInfo(CustomPlateInfo customPlateInfo) {
        this.mCustomPlateInfo = customPlateInfo;
    }

    public void setAppendGet(boolean appendGet) {
        this.mAppendGet = appendGet;
    }
}
