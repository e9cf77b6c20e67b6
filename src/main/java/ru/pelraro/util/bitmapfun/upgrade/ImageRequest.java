package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * One image to load, and the row of the image cache that describes it once stored: where its file
 * is, whose avatar it is, and how long it stays fresh (expiry date, max age, etag).
 */
public class ImageRequest {

    public static final Uri CONTENT_URI = Uri.parse("content://com.my.mail.imagecache/images");

    static final String COLUMN_PATH = "_data";
    static final String COLUMN_URL = "url";
    static final String COLUMN_ACCOUNT = "account";
    static final String COLUMN_AVATAR_EMAIL = "avatar_email";
    static final String COLUMN_EXPIRED_DATE = "expired_date";
    static final String COLUMN_ETAG = "etag";
    static final String COLUMN_LOCAL_AVATAR = "is_local_avatar";
    static final String COLUMN_MAX_AGE = "max_age";

    private String mUrl;
    @Nullable
    private String mAccount;
    @Nullable
    private String mAvatarEmail;
    private int mSize;
    @Nullable
    private String mPath;
    @Nullable
    private Date mExpiredDate;
    @Nullable
    private String mEtag;
    private boolean mLocalAvatar;
    private long mMaxAge;

    /**
     * An empty description, as read for a key the cache has no row for.
     */
    public ImageRequest() {
    }

    public ImageRequest(String url) {
        this(url, 0);
    }

    public ImageRequest(String url, int size) {
        mUrl = url;
        mSize = size;
    }

    /**
     * The avatar of {@code avatarEmail} as seen from the mailbox {@code mail}, loaded for the
     * signed-in {@code account}.
     */
    public ImageRequest(String url, String mail, String avatarEmail, int size, String account) {
        this(url, size);
        mAvatarEmail = avatarEmail;
        mAccount = TextUtils.isEmpty(account) ? mail : account;
    }

    public static ImageRequest fromCursor(Cursor cursor, Context context) {
        ImageRequest request = new ImageRequest(getString(cursor, COLUMN_URL));
        request.mAccount = getString(cursor, COLUMN_ACCOUNT);
        request.mAvatarEmail = getString(cursor, COLUMN_AVATAR_EMAIL);
        request.mPath = getString(cursor, COLUMN_PATH);
        request.mEtag = getString(cursor, COLUMN_ETAG);
        int index = cursor.getColumnIndex(COLUMN_EXPIRED_DATE);
        if (index >= 0 && !cursor.isNull(index)) {
            request.mExpiredDate = new Date(cursor.getLong(index));
        }
        index = cursor.getColumnIndex(COLUMN_MAX_AGE);
        if (index >= 0) {
            request.mMaxAge = cursor.getLong(index);
        }
        index = cursor.getColumnIndex(COLUMN_LOCAL_AVATAR);
        request.mLocalAvatar = index >= 0 && cursor.getInt(index) == 1;
        return request;
    }

    @Nullable
    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 ? cursor.getString(index) : null;
    }

    /**
     * A date that is missing or has passed means the image must be fetched again.
     */
    public static boolean isExpired(@Nullable Date date) {
        return date == null || date.getTime() <= System.currentTimeMillis();
    }

    /**
     * The cache key: the URL, the size it is wanted at and the account it is loaded for, so the
     * same URL at another size or for another account is another entry.
     */
    public String getKey() {
        StringBuilder key = new StringBuilder(String.valueOf(mUrl));
        if (mSize > 0) {
            key.append('#').append(mSize);
        }
        if (!TextUtils.isEmpty(mAccount)) {
            key.append('@').append(mAccount);
        }
        return key.toString();
    }

    /**
     * The name of the file the image is saved to on disk: a hash of the key, safe for any file
     * system.
     */
    public String getFileName() {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(getKey().getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return String.valueOf(getKey().hashCode());
        }
    }

    /**
     * Only images fetched over the network are kept on disk and go stale; local content is
     * decoded again whenever it is no longer in memory.
     */
    public boolean isMemoryOnly() {
        return !isNetworkEnabled();
    }

    public boolean isNetworkEnabled() {
        return mUrl != null && (mUrl.startsWith("http://") || mUrl.startsWith("https://"));
    }

    public boolean isExpiryEnabled() {
        return isNetworkEnabled() && !mLocalAvatar;
    }

    /**
     * Forgets the stored copy: its row goes from the cache, so the next load fetches it again.
     */
    public void release(Context context) {
        context.getContentResolver().delete(CONTENT_URI.buildUpon().appendPath(getKey()).build(), null, null);
    }

    public String getUrl() {
        return mUrl;
    }

    @Nullable
    public String getAccount() {
        return mAccount;
    }

    @Nullable
    public String getEmail() {
        return mAvatarEmail;
    }

    @Nullable
    public String getAvatarEmail() {
        return mAvatarEmail;
    }

    public int getWidth() {
        return mSize;
    }

    public int getHeight() {
        return mSize;
    }

    @Nullable
    public String getPath() {
        return mPath;
    }

    @Nullable
    public Date getExpiredDate() {
        return mExpiredDate;
    }

    public void setExpiredDate(@Nullable Date expiredDate) {
        mExpiredDate = expiredDate;
    }

    @Nullable
    public String getEtag() {
        return mEtag;
    }

    public void setEtag(@Nullable String etag) {
        mEtag = etag;
    }

    public long getMaxAge() {
        return mMaxAge;
    }

    public void setMaxAge(long maxAge) {
        mMaxAge = maxAge;
    }

    public boolean isLocalAvatar() {
        return mLocalAvatar;
    }

    public void setLocalAvatar(boolean localAvatar) {
        mLocalAvatar = localAvatar;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ImageRequest && getKey().equals(((ImageRequest) o).getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        return "ImageRequest{" + getKey() + "}";
    }
}
