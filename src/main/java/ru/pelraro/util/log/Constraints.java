package ru.pelraro.util.log;

import java.util.Arrays;

/**
 * Factory of the {@link FilteringStrategy.Constraint}s that the app registers with {@link Log}.
 */
public final class Constraints {

    private Constraints() {
    }

    /**
     * A value may appear only in one of the allowed formats: every raw occurrence is replaced by
     * the first format's output, unless one of the formats leaves the value unchanged. At least
     * one format must be given.
     */
    public static FilteringStrategy.Constraint newFormatViolationConstraint(String value, Formats.ParamFormat... allowedFormats) {
        return new FormatViolationConstraint(value, allowedFormats);
    }

    private static final class FormatViolationConstraint implements FilteringStrategy.Constraint {
        private final String value;
        private final Formats.ParamFormat[] allowedFormats;
        private final String replacement;
        private final boolean rawAllowed;

        FormatViolationConstraint(String value, Formats.ParamFormat[] allowedFormats) {
            this.value = value;
            this.allowedFormats = allowedFormats.clone();
            this.replacement = allowedFormats[0].getFormattedMsg(value);
            boolean raw = false;
            for (Formats.ParamFormat format : allowedFormats) {
                raw |= value.equals(format.getFormattedMsg(value));
            }
            this.rawAllowed = raw;
        }

        @Override
        public String apply(String text) {
            // An empty value would match between every character, so it is left alone.
            if (rawAllowed || value.isEmpty() || text == null) {
                return text;
            }
            return text.replace(value, replacement);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof FormatViolationConstraint)) {
                return false;
            }
            FormatViolationConstraint that = (FormatViolationConstraint) o;
            return value.equals(that.value) && Arrays.equals(allowedFormats, that.allowedFormats);
        }

        @Override
        public int hashCode() {
            return 31 * value.hashCode() + Arrays.hashCode(allowedFormats);
        }
    }
}
