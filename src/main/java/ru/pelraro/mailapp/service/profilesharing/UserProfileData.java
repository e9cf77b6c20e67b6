package ru.pelraro.mailapp.service.profilesharing;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The owner's profile of one signed-in account as the server reports it (user id, names, avatar,
 * birthday), stored per account login so the profile sharing service can hand it to trusted
 * apps. The avatar URL is replaced by the service with one of its own size before sharing.
 */
@DatabaseTable(tableName = UserProfileData.TABLE_NAME)
public class UserProfileData implements Parcelable {

    public static final String TABLE_NAME = "user_profile_data";
    public static final String COL_NAME_LOGIN = "login";

    @DatabaseField(columnName = COL_NAME_LOGIN, id = true)
    private String mLogin;

    @DatabaseField(columnName = "user_id")
    private String mUserId;

    @DatabaseField(columnName = "first_name")
    private String mFirstName;

    @DatabaseField(columnName = "last_name")
    private String mLastName;

    @DatabaseField(columnName = "avatar_url")
    private String mAvatarUrl;

    @DatabaseField(columnName = "birthday")
    private String mBirthday;

    public UserProfileData() {
    }

    public UserProfileData(String userId, String login, String firstName, String lastName, String avatarUrl,
                           String birthday) {
        mUserId = userId;
        mLogin = login;
        mFirstName = firstName;
        mLastName = lastName;
        mAvatarUrl = avatarUrl;
        mBirthday = birthday;
    }

    protected UserProfileData(Parcel in) {
        mLogin = in.readString();
        mUserId = in.readString();
        mFirstName = in.readString();
        mLastName = in.readString();
        mAvatarUrl = in.readString();
        mBirthday = in.readString();
    }

    public String getLogin() {
        return mLogin;
    }

    /**
     * The account's address, which is its login.
     */
    public String getEmail() {
        return mLogin;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setAvatarUrl(String avatarUrl) {
        mAvatarUrl = avatarUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLogin);
        dest.writeString(mUserId);
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mAvatarUrl);
        dest.writeString(mBirthday);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserProfileData> CREATOR = new Creator<UserProfileData>() {
        @Override
        public UserProfileData createFromParcel(Parcel in) {
            return new UserProfileData(in);
        }

        @Override
        public UserProfileData[] newArray(int size) {
            return new UserProfileData[size];
        }
    };
}
