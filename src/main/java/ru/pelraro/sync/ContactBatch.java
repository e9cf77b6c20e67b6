package ru.pelraro.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;

import java.util.ArrayList;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Collects the contacts provider operations of a sync and applies them together. Operations of
 * one contact refer to its raw contact by its index in the batch, so the batch is applied only
 * between contacts: when its status is asked for.
 */
@LogConfig(logLevel = Level.D, logTag = "ContactBatch")
public class ContactBatch {

    private static final Log LOG = Log.getLog(ContactBatch.class);

    /**
     * Whether the contacts provider took the operations applied so far.
     */
    public static class Status {

        private final boolean full;

        Status(boolean full) {
            this.full = full;
        }

        /**
         * True when the provider refused a batch: the sync stops writing for this run.
         */
        public boolean isFull() {
            return full;
        }
    }

    private final ContentResolver resolver;
    private final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    private boolean refused;

    public ContactBatch(ContentResolver resolver) {
        this.resolver = resolver;
    }

    public void add(ContentProviderOperation operation) {
        operations.add(operation);
    }

    /**
     * The number of operations not applied yet; the next operation added gets this index.
     */
    public int getCount() {
        return operations.size();
    }

    /**
     * Applies the collected operations and tells whether the provider took them.
     */
    public Status getStatus() {
        if (!refused && !operations.isEmpty()) {
            try {
                resolver.applyBatch(ContactsContract.AUTHORITY, operations);
            } catch (OperationApplicationException | RemoteException | RuntimeException e) {
                LOG.e("Contacts batch of " + operations.size() + " operations refused", e);
                refused = true;
            }
            operations.clear();
        }
        return new Status(refused);
    }
}
