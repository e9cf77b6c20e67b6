package ru.pelraro;

/**
 * The stores the app is distributed through, by the name the configuration and the preferences
 * use for them ("google" when nothing else is known).
 */
public final class Distributors {

    private Distributors() {
    }

    public static final class Distributor {

        private final String mName;

        private Distributor(String name) {
            mName = name;
        }

        public static Distributor fromName(String name) {
            return new Distributor(name);
        }

        public String getName() {
            return mName;
        }

        @Override
        public String toString() {
            return mName;
        }
    }
}
