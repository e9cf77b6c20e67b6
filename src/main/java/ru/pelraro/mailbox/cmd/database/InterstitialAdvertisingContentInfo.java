/*
 * Describes an interstitial ad slot by its location alone, and its type is always INTERSTITIAL.
 * acceptVisitor hands only the location to the visitor's interstitial case and returns what the
 * visitor builds as a command.
 */
package ru.pelraro.mailbox.cmd.database;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.Advertising;

/**
 * The interstitial of a location.
 */
public class InterstitialAdvertisingContentInfo implements AdvertisingContentInfo {

    /**
     * Fixes the version of the serialized form.
     */
    private static final long serialVersionUID = 1L;

    private final Advertising.Location location;

    public InterstitialAdvertisingContentInfo(Advertising.Location location) {
        this.location = location;
    }

    @Override
    public Advertising.Location getLocation() {
        return location;
    }

    @Override
    public Advertising.Type getType() {
        return Advertising.Type.INTERSTITIAL;
    }

    @Override
    public Command<?, ?> acceptVisitor(Visitor visitor) {
        return (Command<?, ?>) visitor.visitInterstitial(location);
    }

    @Override
    public String toString() {
        return "InterstitialAdvertisingContentInfo{" + location + "}";
    }
}
