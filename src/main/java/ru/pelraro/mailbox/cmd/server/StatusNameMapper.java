package ru.pelraro.mailbox.cmd.server;

import javax.annotation.Nullable;

/**
 * Gives a status the name it is reported under.
 */
public interface StatusNameMapper {

    /**
     * The name for the status, or null when this mapper does not know it.
     */
    @Nullable
    String getName(@Nullable CommandStatus<?> status);

    /**
     * A status class and its name.
     */
    class Entry {
        private final Class<?> statusClass;
        private final String name;

        public Entry(Class<?> statusClass, String name) {
            this.statusClass = statusClass;
            this.name = name;
        }
    }

    /**
     * Maps statuses by their exact class.
     */
    class ClassMapping implements StatusNameMapper {
        private final Entry[] entries;

        public ClassMapping(Entry[] entries) {
            this.entries = entries.clone();
        }

        @Nullable
        @Override
        public String getName(@Nullable CommandStatus<?> status) {
            if (status != null) {
                for (Entry entry : entries) {
                    if (entry.statusClass == status.getClass()) {
                        return entry.name;
                    }
                }
            }
            return null;
        }
    }
}
