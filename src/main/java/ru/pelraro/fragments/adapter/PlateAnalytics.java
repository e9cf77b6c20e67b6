package ru.pelraro.fragments.adapter;

/**
 * The name under which a plate (a panel in the mail list) is reported to analytics; it is the
 * plate's {@link #toString()}.
 */
public class PlateAnalytics {

    private final String label;

    protected PlateAnalytics(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

    public static class Label extends PlateAnalytics {
        public Label(String label) {
            super(label);
        }
    }

    /**
     * The "rate the app" plate after the user said they enjoy the app.
     */
    public static class LikeAnalytics extends PlateAnalytics {
        public LikeAnalytics() {
            super("rate_app_like");
        }
    }

    /**
     * The "rate the app" plate after the user said they do not enjoy the app.
     */
    public static class DislikeAnalytics extends PlateAnalytics {
        public DislikeAnalytics() {
            super("rate_app_dislike");
        }
    }

    /**
     * The first step of the "rate the app" plate, asking whether the user enjoys the app.
     */
    public static class EnjoyingAnalytics extends PlateAnalytics {
        public EnjoyingAnalytics() {
            super("rate_app_enjoying");
        }
    }
}
