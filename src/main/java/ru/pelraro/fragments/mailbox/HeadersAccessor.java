package ru.pelraro.fragments.mailbox;

import android.os.Bundle;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailItem;

/**
 * Loads the headers of one folder (or of another container, such as a thread) into a list screen. Showing the stored headers the first time
 * also syncs the folder with the server once; a refresh syncs again, and a sync that brought news
 * shows the stored headers again. Reaching the end of the loaded rows loads the next page.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class HeadersAccessor<T extends MailItem<?>> implements RefreshableHeadersAccessor {

    static final int PAGE_SIZE = 60;
    /**
     * The next page is asked for this many rows before the end of the loaded ones.
     */
    static final int PRELOAD_DISTANCE = 10;

    private final HeadersFragment fragment;
    private final EntityManagerFactory<T, Serializable> factory;
    private final Serializable folderId;
    private int limit = PAGE_SIZE;
    private boolean started;

    public <ID extends Serializable> HeadersAccessor(HeadersFragment fragment, EntityManagerFactory<T, ID> factory, ID folderId) {
        this.fragment = fragment;
        this.factory = (EntityManagerFactory) factory;
        this.folderId = folderId;
    }

    /**
     * The stored headers of the loaded pages; shown the first time, they are synced too.
     */
    @Override
    public void reloadHeaders() {
        fragment.executeAccessEvent(new UpdateHeadersEvent<T, Serializable>(fragment, factory, folderId, limit));
        start();
    }

    /**
     * The stored headers of the loaded pages, so a change made here (a move, spam, removal) shows
     * at once, and their sync with the server.
     */
    @Override
    public void refresh() {
        fragment.executeAccessEvent(new UpdateHeadersEvent<T, Serializable>(fragment, factory, folderId, limit));
        sync();
    }

    private void sync() {
        fragment.executeAccessEvent(new RefreshMailHeadersEvent<T, Serializable>(fragment, factory, 0, folderId,
                RequestInitiator.STANDARD, limit));
    }

    /**
     * Stored headers are being shown: the first time, the folder is synced too.
     */
    @Override
    public void start() {
        if (!started) {
            started = true;
            sync();
        }
    }

    @Override
    public void onLoadStarted() {
    }

    @Override
    public void onLoadFinished() {
    }

    @Override
    public void onPageChanged(int position) {
        if (position >= limit - PRELOAD_DISTANCE) {
            int from = limit;
            limit += PAGE_SIZE;
            fragment.executeAccessEvent(new GetMoreHeadersEvent<T, Serializable>(fragment, factory, from, folderId,
                    RequestInitiator.STANDARD, PAGE_SIZE));
        }
    }

    @Override
    public void onSelectAll() {
    }

    @Override
    public void onClearSelection() {
    }

    @Override
    public void onCreate(Bundle bundle) {
        if (bundle != null) {
            limit = Math.max(PAGE_SIZE, bundle.getInt("headers_accessor_limit", PAGE_SIZE));
            started = bundle.getBoolean("headers_accessor_started");
        }
    }

    @Override
    public void onSave(Bundle bundle) {
        bundle.putInt("headers_accessor_limit", limit);
        bundle.putBoolean("headers_accessor_started", started);
    }
}
