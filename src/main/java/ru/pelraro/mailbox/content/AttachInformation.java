package ru.pelraro.mailbox.content;

import ru.pelraro.fragments.adapter.AdapterItem;
import android.net.Uri;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import ru.pelraro.fragments.adapter.AdapterItem;

/**
 * What the screens and commands need to know of an attachment, wherever it lives (in the message,
 * in the cloud).
 */
public interface AttachInformation extends Serializable, AdapterItem {

    String getFullName();

    long getFileSizeInBytes();

    String getContentType();

    boolean hasThumbnail();

    /**
     * Where the attachment can be downloaded from.
     */
    String getUri();

    Uri buildUri(Uri.Builder uriBuilder) throws UnsupportedEncodingException;

    /**
     * Drops what need not be serialized along with the attachment (its parent message).
     */
    void trimForSerialization();

    UploadType getUploadType();
}
