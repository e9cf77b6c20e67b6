package ru.pelraro.mailbox.cmd.database;

/**
 * Asks for the full-screen ad of a place of the app (the splash, the reading or the sending of a
 * message).
 */
public class InterstitialAdvertisingContentInfo extends AdvertisingContentInfo {

    private static final long serialVersionUID = 1L;

    public InterstitialAdvertisingContentInfo(Location location) {
        super(location);
    }

    @Override
    public Type getType() {
        return Type.INTERSTITIAL;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T acceptVisitor(Visitor<?> visitor) {
        return (T) visitor.visitInterstitial(getLocation());
    }
}
