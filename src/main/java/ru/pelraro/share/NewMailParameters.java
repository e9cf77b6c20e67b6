package ru.pelraro.share;

import android.os.Parcel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.content.MailAttacheEntry;

/**
 * What a compose screen starts from, passed in its arguments under "extra_new_mail_params": the
 * message it answers, forwards or edits, and what an intent shared into the app (attachments,
 * text, subject, recipients).
 * <p>
 * The header info is Parcelable, not Serializable, so it is written into the serialized form as
 * the bytes of a Parcel.
 */
public class NewMailParameters implements Serializable {

    private static final long serialVersionUID = 4426283617203184510L;

    /**
     * Takes what an intent handler reads from a shared intent.
     */
    public interface Listener {

        void setAttachments(ArrayList<MailAttacheEntry> attachments);

        /** The intent could not be read, for example the app may not open a shared uri. */
        void setError(Exception e);
    }

    private transient MailViewFragment.HeaderInfo<?> mHeaderInfo;
    private final ArrayList<MailAttacheEntry> mAttachments;
    private final String mBody;
    private final String mSubject;
    private final String[] mTo;
    private final String[] mCc;
    private final String[] mBcc;

    private NewMailParameters(Builder builder) {
        mHeaderInfo = builder.mHeaderInfo;
        mAttachments = builder.mAttachments;
        mBody = builder.mBody;
        mSubject = builder.mSubject;
        mTo = builder.mTo;
        mCc = builder.mCc;
        mBcc = builder.mBcc;
    }

    public MailViewFragment.HeaderInfo<?> getHeaderInfo() {
        return mHeaderInfo;
    }

    /** Never null. */
    public ArrayList<MailAttacheEntry> getAttachments() {
        return mAttachments;
    }

    /** The shared text, or null. */
    public CharSequence getBody() {
        return mBody;
    }

    /** The shared subject, or null. */
    public String getSubject() {
        return mSubject;
    }

    /** The shared recipients, or null. */
    public String[] getTo() {
        return mTo;
    }

    public String[] getCc() {
        return mCc;
    }

    public String[] getBcc() {
        return mBcc;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(mHeaderInfo, 0);
            out.writeObject(parcel.marshall());
        } finally {
            parcel.recycle();
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        byte[] headerInfo = (byte[]) in.readObject();
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(headerInfo, 0, headerInfo.length);
            parcel.setDataPosition(0);
            mHeaderInfo = parcel.readParcelable(MailViewFragment.HeaderInfo.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }

    public static class Builder {

        private MailViewFragment.HeaderInfo<?> mHeaderInfo;
        private final ArrayList<MailAttacheEntry> mAttachments = new ArrayList<>();
        private String mBody;
        private String mSubject;
        private String[] mTo;
        private String[] mCc;
        private String[] mBcc;

        public Builder setHeaderInfo(MailViewFragment.HeaderInfo<?> headerInfo) {
            mHeaderInfo = headerInfo;
            return this;
        }

        public Builder addAttachments(List<MailAttacheEntry> attachments) {
            mAttachments.addAll(attachments);
            return this;
        }

        public Builder setBody(CharSequence body) {
            mBody = body == null ? null : body.toString();
            return this;
        }

        public Builder setSubject(CharSequence subject) {
            mSubject = subject == null ? null : subject.toString();
            return this;
        }

        public Builder setRecipients(String[] to, String[] cc, String[] bcc) {
            mTo = to;
            mCc = cc;
            mBcc = bcc;
            return this;
        }

        public NewMailParameters build() {
            return new NewMailParameters(this);
        }
    }
}
