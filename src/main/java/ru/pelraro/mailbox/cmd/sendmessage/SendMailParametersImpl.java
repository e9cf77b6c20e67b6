/*
 * Holds the values of one send request and maps them to HTTP parameters through @Param
 * annotations, each naming a POST or GET field. The unannotated fields carry values that have no
 * request name here. The body setters derive the posted Body and HTMLMessage values. edit(context)
 * and copy(context) build a new instance by replaying the getters through the matching setters.
 * equals and hashCode cover the same twelve fields, leaving out the listener, inline flag, raw
 * bodies and account.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.text.TextUtils;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

public class SendMailParametersImpl extends SendMailEditableParameters {
    /**
     * Posted as "message"; the alias names getMessageId, which returns this id or, when it is
     * null, the unique message id.
     */
    @Param(method = HttpMethod.POST, name = "message", alias = "getMessageId", required = true)
    private String mBundleMessageId;

    /**
     * A constant with no setter; its alias names getSendingMode, which returns
     * URI_PARAMETER_AJAX_CALL rather than this field.
     */
    @Param(method = HttpMethod.POST, name = "send", alias = "getSendingMode", required = true)
    private static final String mSendingMode = "";

    /**
     * Posted as Body and written only by the two body setters: the HTML body when it is non-empty,
     * otherwise the plain body.
     */
    @Param(method = HttpMethod.POST, name = "Body")
    private String mMessageBody;

    @Param(method = HttpMethod.POST, name = "Subject")
    private String mSubject;

    @Param(method = HttpMethod.POST, name = "CC")
    private String mCc;

    @Param(method = HttpMethod.POST, name = "BCC")
    private String mBcc;

    @Param(method = HttpMethod.POST, name = "To")
    private String mTo;

    @Param(method = HttpMethod.POST, name = "func_name")
    private String mFuncFiledValue;

    /**
     * Set to URI_PARAMETER when a non-empty HTML body is stored, and to null when that body is
     * empty or null.
     */
    @Param(method = HttpMethod.POST, name = "HTMLMessage")
    private String mHtml;

    /**
     * This and the next constant are fixed GET parameters, ajax_call and ajaxmode, each holding
     * "1".
     */
    @Param(method = HttpMethod.GET, name = "ajax_call")
    private static final String URI_PARAMETER_AJAX_CALL = "1";

    @Param(method = HttpMethod.GET, name = "ajaxmode")
    private static final String URI_PARAMETER = "1";

    private String mSendingModeMessageId;

    private ProgressObserver<AttachmentsUploader.ProgressData> mProgressListener;

    private AttachmentsEditor mAttachmentsEditor;

    private String mUniqueMessageId;

    private boolean mHasInlineAttaches;

    private String mMessageBodyHtml;

    private String mMessageBodyPlain;

    private String mFrom;

    private String mAccount;

    /**
     * A fresh instance posts func_name "send" until setFuncFiledValue replaces it.
     */
    public SendMailParametersImpl(MailboxContext context) {
        super(context);
        setFuncFiledValue("send");
    }

    /**
     * Copies through the setters rather than field by field. As a result mHtml and mMessageBody
     * are recomputed from the copied bodies, and the attachments editor is rewrapped with no
     * change listener. The account is taken from getLogin.
     */
    protected SendMailParametersImpl(MailboxContext context, SendMailParametersImpl copy) {
        super(context);
        setFuncFiledValue(copy.getFuncFiledValue());
        setBundleMessageId(copy.getBundleMessageId());
        setSendingModeMessageId(copy.getSendingModeMessageId());
        setUniqueMessageId(copy.getUniqueMessageId());
        setMessageBodyHtml(copy.getMessageBodyHtml());
        setMessageBodyPlain(copy.getMessageBodyPlain());
        setSubject(copy.getSubject());
        setCc(copy.getCc());
        setBcc(copy.getBcc());
        setTo(copy.getTo());
        setFrom(copy.getFrom());
        setAccount(copy.getLogin());
        setAttachmentsEditor(copy.getAttachmentsEditor());
        setHasInlineAttaches(copy.hasInlineAttaches());
        setProgressListener(copy.getProgressListener());
    }

    /**
     * copy and edit build the same new instance; copy returns the concrete type while edit returns
     * the editable base type.
     */
    public SendMailParametersImpl copy(MailboxContext context) {
        return new SendMailParametersImpl(context, this);
    }

    @Override
    public SendMailEditableParameters edit(MailboxContext context) {
        return new SendMailParametersImpl(context, this);
    }

    @Override
    public String getSendingModeMessageId() {
        return mSendingModeMessageId;
    }

    @Override
    public ProgressObserver<AttachmentsUploader.ProgressData> getProgressListener() {
        return mProgressListener;
    }

    @Override
    public String getSubject() {
        return mSubject;
    }

    @Override
    public String getCc() {
        return mCc;
    }

    @Override
    public String getBcc() {
        return mBcc;
    }

    @Override
    public String getTo() {
        return mTo;
    }


    /**
     * Returns "1" through URI_PARAMETER_AJAX_CALL, whatever mSendingMode holds.
     */
    public String getSendingMode() {
        return URI_PARAMETER_AJAX_CALL;
    }


    @Override
    public String getHtml() {
        return mHtml;
    }


    @Override
    public AttachmentsEditor getAttachmentsEditor() {
        return mAttachmentsEditor;
    }

    /**
     * Prefers the bundle id: bundle "b1" with unique "u7" gives "b1", and a null bundle with
     * unique "u7" gives "u7". Only null falls through, so an empty bundle string is returned as
     * is.
     */
    @Override
    public String getMessageId() {
        return mBundleMessageId != null ? mBundleMessageId : mUniqueMessageId;
    }

    @Override
    public String getBundleMessageId() {
        return mBundleMessageId;
    }

    @Override
    public String getMessageBodyHtml() {
        return mMessageBodyHtml;
    }

    @Override
    public String getMessageBodyPlain() {
        return mMessageBodyPlain;
    }

    @Override
    public boolean hasInlineAttaches() {
        return mHasInlineAttaches;
    }

    @Override
    public String getFrom() {
        return mFrom;
    }

    @Override
    public String getFuncFiledValue() {
        return mFuncFiledValue;
    }

    @Override
    public String getUniqueMessageId() {
        return mUniqueMessageId;
    }

    @Override
    public String getLogin() {
        return mAccount;
    }

    /**
     * Example: "<p>hi</p>" sets mHtml to "1" and mMessageBody to "<p>hi</p>". Null or "" clears
     * mHtml but leaves mMessageBody as it was.
     */
    @Override
    public void setMessageBodyHtml(String strBody) {
        mMessageBodyHtml = strBody;
        if (TextUtils.isEmpty(mMessageBodyHtml)) {
            mHtml = null;
        } else {
            mHtml = URI_PARAMETER;
            mMessageBody = strBody;
        }
    }

    /**
     * Writes mMessageBody only while no HTML body is stored. So with "<p>hi</p>" already set, a
     * plain "hi" is kept in mMessageBodyPlain but the posted body stays the HTML.
     */
    @Override
    public void setMessageBodyPlain(String strBody) {
        mMessageBodyPlain = strBody;
        if (TextUtils.isEmpty(mMessageBodyHtml)) {
            mMessageBody = strBody;
        }
    }

    @Override
    public void setBundleMessageId(String strMessageId) {
        mBundleMessageId = strMessageId;
    }

    @Override
    public void setSendingModeMessageId(String strReadMessageId) {
        mSendingModeMessageId = strReadMessageId;
    }

    @Override
    public void setSubject(String strMessageSubject) {
        mSubject = strMessageSubject;
    }

    @Override
    public void setCc(String strCc) {
        mCc = strCc;
    }

    @Override
    public void setBcc(String strBcc) {
        mBcc = strBcc;
    }

    @Override
    public void setTo(String strTo) {
        mTo = strTo;
    }

    @Override
    public void setFuncFiledValue(String value) {
        mFuncFiledValue = value;
    }

    @Override
    public void setUniqueMessageId(String strUniqueMessageId) {
        mUniqueMessageId = strUniqueMessageId;
    }

    @Override
    public void setProgressListener(ProgressObserver<AttachmentsUploader.ProgressData> progressListener) {
        mProgressListener = progressListener;
    }

    @Override
    public void setFrom(String senderEmail) {
        mFrom = senderEmail;
    }

    @Override
    public void setAccount(String from) {
        mAccount = from;
    }

    /**
     * Stores a new AttachmentsEditor built from the argument, not the argument itself, and clears
     * that new instance's change listener.
     */
    @Override
    public void setAttachmentsEditor(AttachmentsEditor attachmentsEditor) {
        mAttachmentsEditor = new AttachmentsEditor(attachmentsEditor);
        mAttachmentsEditor.setChangeListener(null);
    }

    @Override
    public void setHasInlineAttaches(boolean hasInlineAttaches) {
        mHasInlineAttaches = hasInlineAttaches;
    }

    /**
     * The same-class check means a subclass instance never equals this one. Twelve fields are
     * compared: the posted ones plus sending-mode id, sender, unique id and attachments editor.
     * Progress listener, inline flag, raw bodies and account are ignored, so two instances
     * differing only there are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SendMailParametersImpl that = (SendMailParametersImpl) o;
        if (mHtml != null ? !mHtml.equals(that.mHtml) : that.mHtml != null) {
            return false;
        }

        if (mAttachmentsEditor != null ? !mAttachmentsEditor.equals(that.mAttachmentsEditor)
                : that.mAttachmentsEditor != null) {
            return false;
        }

        if (mBcc != null ? !mBcc.equals(that.mBcc) : that.mBcc != null) {
            return false;
        }

        if (mBundleMessageId != null ? !mBundleMessageId.equals(
                that.mBundleMessageId) : that.mBundleMessageId != null) {
            return false;
        }

        if (mCc != null ? !mCc.equals(that.mCc) : that.mCc != null) {
            return false;
        }

        if (mFuncFiledValue != null ? !mFuncFiledValue.equals(
                that.mFuncFiledValue) : that.mFuncFiledValue != null) {
            return false;
        }

        if (mMessageBody != null ? !mMessageBody.equals(that.mMessageBody)
                : that.mMessageBody != null) {
            return false;
        }

        if (mSendingModeMessageId != null ? !mSendingModeMessageId.equals(that.mSendingModeMessageId)
                : that.mSendingModeMessageId != null) {
            return false;
        }

        if (mSubject != null ? !mSubject.equals(that.mSubject) : that.mSubject != null) {
            return false;
        }

        if (mTo != null ? !mTo.equals(that.mTo) : that.mTo != null) {
            return false;
        }

        if (mFrom != null ? !mFrom.equals(that.mFrom) : that.mFrom != null) {
            return false;
        }

        return !(mUniqueMessageId != null ? !mUniqueMessageId.equals(
                that.mUniqueMessageId) : that.mUniqueMessageId != null);
    }

    /**
     * Combines exactly the fields equals compares, using the 31 multiplier and 0 for null, so
     * equal instances hash alike.
     */
    @Override
    public int hashCode() {
        int result = mBundleMessageId != null ? mBundleMessageId.hashCode() : 0;
        result = 31 * result + (mSendingModeMessageId != null ? mSendingModeMessageId.hashCode() : 0);
        result = 31 * result + (mMessageBody != null ? mMessageBody.hashCode()
                : 0);
        result = 31 * result + (mSubject != null ? mSubject.hashCode() : 0);
        result = 31 * result + (mCc != null ? mCc.hashCode() : 0);
        result = 31 * result + (mBcc != null ? mBcc.hashCode() : 0);
        result = 31 * result + (mTo != null ? mTo.hashCode() : 0);
        result = 31 * result + (mFrom != null ? mFrom.hashCode() : 0);
        result = 31 * result + (mHtml != null ? mHtml.hashCode() : 0);
        result = 31 * result + (mAttachmentsEditor != null ? mAttachmentsEditor.hashCode() : 0);
        result = 31 * result + (mUniqueMessageId != null ? mUniqueMessageId.hashCode() : 0);
        result = 31 * result + (mFuncFiledValue != null ? mFuncFiledValue.hashCode() : 0);
        return result;
    }

    /**
     * Lists every instance field except mAccount, including full bodies and recipient addresses.
     */
    @Override
    public String toString() {
        return "SendMailParameters{" +
                "mBundleMessageId='" + mBundleMessageId + '\'' +
                ", mMessageBody='" + mMessageBody + '\'' +
                ", mSubject='" + mSubject + '\'' +
                ", mCc='" + mCc + '\'' +
                ", mBcc='" + mBcc + '\'' +
                ", mTo='" + mTo + '\'' +
                ", mFuncFiledValue='" + mFuncFiledValue + '\'' +
                ", mHtml='" + mHtml + '\'' +
                ", mUniqueMessageId='" + mUniqueMessageId + '\'' +
                ", mSendingModeMessageId='" + mSendingModeMessageId + '\'' +
                ", mProgressListener=" + mProgressListener +
                ", mAttachmentsEditor=" + mAttachmentsEditor +
                ", mHasInlineAttaches=" + mHasInlineAttaches +
                ", mMessageBodyHtml='" + mMessageBodyHtml + '\'' +
                ", mMessageBodyPlain='" + mMessageBodyPlain + '\'' +
                ", mFrom='" + mFrom + '\'' +
                '}';
    }
}
