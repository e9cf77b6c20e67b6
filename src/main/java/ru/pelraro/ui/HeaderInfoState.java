package ru.pelraro.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the reading screens already did for the mail they show (identified by its message id):
 * whether its view was tracked and its analytics sent, kept across recreation so each is done once.
 */
public class HeaderInfoState implements Parcelable {

    private final String mId;
    private boolean mViewTracked;
    private boolean mAnalyticsSent;

    public HeaderInfoState(String id) {
        mId = id;
    }

    protected HeaderInfoState(Parcel in) {
        mId = in.readString();
        mViewTracked = in.readInt() != 0;
        mAnalyticsSent = in.readInt() != 0;
    }

    public String getId() {
        return mId;
    }

    public String getMailMessageId() {
        return mId;
    }

    public boolean isViewTracked() {
        return mViewTracked;
    }

    public void setViewTracked(boolean viewTracked) {
        mViewTracked = viewTracked;
    }

    public boolean isAnalyticsSent() {
        return mAnalyticsSent;
    }

    public void setAnalyticsSent(boolean analyticsSent) {
        mAnalyticsSent = analyticsSent;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeInt(mViewTracked ? 1 : 0);
        dest.writeInt(mAnalyticsSent ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HeaderInfoState> CREATOR = new Creator<HeaderInfoState>() {
        @Override
        public HeaderInfoState createFromParcel(Parcel in) {
            return new HeaderInfoState(in);
        }

        @Override
        public HeaderInfoState[] newArray(int size) {
            return new HeaderInfoState[size];
        }
    };
}
