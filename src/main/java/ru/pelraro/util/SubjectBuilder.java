package ru.pelraro.util;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * The subject of a forwarded mail: the original one, or a placeholder when it is empty, with the
 * "Fwd: " prefix unless it already has one.
 */
public class SubjectBuilder {

    private static final String FORWARD_PREFIX = "Fwd: ";

    @Nullable
    private final String mSubject;
    private String mEmptySubject = "";
    private boolean mForward;

    public SubjectBuilder(@Nullable String subject) {
        mSubject = subject;
    }

    public SubjectBuilder setEmptySubject(String emptySubject) {
        mEmptySubject = emptySubject;
        return this;
    }

    public SubjectBuilder addForwardPrefix() {
        mForward = true;
        return this;
    }

    public String build() {
        String subject = mSubject == null || mSubject.trim().isEmpty() ? mEmptySubject : mSubject.trim();
        String lower = subject.toLowerCase(Locale.ROOT);
        boolean prefixed = lower.startsWith("fwd:") || lower.startsWith("fw:");
        return mForward && !prefixed ? FORWARD_PREFIX + subject : subject;
    }
}
