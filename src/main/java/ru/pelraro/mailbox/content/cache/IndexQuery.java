/*
 * A Builder gathers conditions into four lists along with the window and order, and build copies
 * them into an immutable query. Builder calls made after build leave earlier queries unchanged.
 * BaseIndexedCache keeps an item only if it meets every and condition and no andNot condition.
 * When any or or orNot conditions exist, it must also meet one or condition or fail one orNot
 * condition.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A query on a {@link BaseIndexedCache}: conditions on {@link CacheIndexField}s, the order of the
 * answer (the items' own order by default) and the window of it (offset and limit).
 */
public final class IndexQuery implements Query<IndexField<?, ?>> {

    private final List<IndexField<?, ?>> mAnd;
    private final List<IndexField<?, ?>> mAndNot;
    private final List<IndexField<?, ?>> mOr;
    private final List<IndexField<?, ?>> mOrNot;
    /**
     * Items skipped after sorting; an offset past the end gives an empty answer.
     */
    private final int mOffset;
    /**
     * E.g. offset 2 and limit 3 over ten sorted items answer the third to fifth; limit 0 answers
     * nothing.
     */
    private final int mLimit;
    private final Comparator<?> mComparator;

    private IndexQuery(Builder builder) {
        // Copies make the query independent of later changes to the builder.
        mAnd = Collections.unmodifiableList(new ArrayList<>(builder.mAnd));
        mAndNot = Collections.unmodifiableList(new ArrayList<>(builder.mAndNot));
        mOr = Collections.unmodifiableList(new ArrayList<>(builder.mOr));
        mOrNot = Collections.unmodifiableList(new ArrayList<>(builder.mOrNot));
        mOffset = builder.mOffset;
        mLimit = builder.mLimit;
        mComparator = builder.mComparator;
    }

    @Override
    public List<IndexField<?, ?>> getAndParams() {
        return mAnd;
    }

    @Override
    public List<IndexField<?, ?>> getAndNotParams() {
        return mAndNot;
    }

    @Override
    public List<IndexField<?, ?>> getOrParams() {
        return mOr;
    }

    @Override
    public List<IndexField<?, ?>> getOrNotParams() {
        return mOrNot;
    }

    public int getOffset() {
        return mOffset;
    }

    /**
     * @return the most items to answer with, or a negative number for all of them
     */
    public int getLimit() {
        return mLimit;
    }

    /**
     * @return the order of the answer, or {@code null} for the items' own order
     */
    public Comparator<?> getComparator() {
        return mComparator;
    }

    @Override
    public String toString() {
        // The comparator is left out of the text.
        return "IndexQuery{and=" + mAnd + ", andNot=" + mAndNot + ", or=" + mOr + ", orNot=" + mOrNot
                + ", offset=" + mOffset + ", limit=" + mLimit + "}";
    }

    public static class Builder {
        private final List<IndexField<?, ?>> mAnd = new ArrayList<>();
        private final List<IndexField<?, ?>> mAndNot = new ArrayList<>();
        private final List<IndexField<?, ?>> mOr = new ArrayList<>();
        private final List<IndexField<?, ?>> mOrNot = new ArrayList<>();
        private int mOffset;
        /**
         * Negative by default, meaning every matching item.
         */
        private int mLimit = -1;
        private Comparator<?> mComparator;

        public Builder() {
        }

        public Builder(CacheIndexField field, Object value) {
            and(field, value);
        }

        public Builder and(CacheIndexField field, Object value) {
            mAnd.add(IndexField.of(field, value));
            return this;
        }

        /**
         * Both bounds count as inside; a null upper bound makes this a plain equality condition,
         * since only a non-null upper bound selects the range check.
         */
        public <V extends Comparable<? super V>> Builder andBetween(CacheIndexField field, V lower, V upper) {
            mAnd.add(IndexField.between(field, lower, upper));
            return this;
        }

        public Builder andNot(CacheIndexField field, Object value) {
            mAndNot.add(IndexField.of(field, value));
            return this;
        }

        public Builder or(CacheIndexField field, Object value) {
            mOr.add(IndexField.of(field, value));
            return this;
        }

        public Builder orNot(CacheIndexField field, Object value) {
            mOrNot.add(IndexField.of(field, value));
            return this;
        }

        public Builder offset(int offset) {
            mOffset = offset;
            return this;
        }

        public Builder limit(int limit) {
            mLimit = limit;
            return this;
        }

        /**
         * The cache casts this unchecked to a comparator of its items, so it must accept that item
         * type.
         */
        public Builder orderBy(Comparator<?> comparator) {
            mComparator = comparator;
            return this;
        }

        public IndexQuery build() {
            return new IndexQuery(this);
        }
    }
}
