package ru.pelraro.mailbox.content.update;

/**
 * How a transfer ended: complete, or stopped by its termination condition, and how many rows it
 * copied until then.
 */
public class TransferResult {

    private final boolean mComplete;
    private final long mCopiedRows;

    public TransferResult(boolean complete, long copiedRows) {
        mComplete = complete;
        mCopiedRows = copiedRows;
    }

    public boolean isComplete() {
        return mComplete;
    }

    public long getCopiedRows() {
        return mCopiedRows;
    }

    @Override
    public String toString() {
        return "TransferResult{complete=" + mComplete + ", rows=" + mCopiedRows + '}';
    }
}
