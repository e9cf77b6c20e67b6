package ru.pelraro.ui.attachmentsgallery;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import java.io.Serializable;

import ru.pelraro.mailbox.content.AttachInformation;

/**
 * One page of the attachment gallery: the attachment it shows (none while the mail's attachment
 * list is still loading) and the fragment now showing it. Holders are saved with the activity's
 * state; the fragment is not.
 */
public abstract class AbstractAttachHolder implements Serializable {

    private static final long serialVersionUID = 3290154818390615367L;

    @Nullable
    private transient Fragment mFragment;

    @Nullable
    public abstract AttachInformation getAttach();

    @Nullable
    public abstract AttachmentGalleryActivity.PreviewInfo getPreviewInfo();

    /**
     * True for the page the gallery was opened on.
     */
    public abstract boolean isCurrent();

    /**
     * How many real attachments this page stands for: 1, or 0 for a placeholder.
     */
    public abstract int getAttachCount();

    public String getAttachName() {
        AttachInformation attach = getAttach();
        return attach == null ? "" : attach.getFullName();
    }

    @Nullable
    Fragment getFragment() {
        return mFragment;
    }

    void setFragment(@Nullable Fragment fragment) {
        mFragment = fragment;
    }

    public void clearFragment() {
        mFragment = null;
    }
}
