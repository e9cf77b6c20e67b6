package ru.pelraro.mailbox.cmd.server;

import java.util.ArrayList;
import java.util.Collection;

import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingParameters;

/**
 * The advertising an ad server answer holds: the contents for their locations and the
 * parameters that say how long they stay valid.
 */
public class AdsServerResponse {

    private final Collection<AdvertisingContent> mContents;
    private final AdvertisingParameters mParameters;

    public AdsServerResponse(Collection<? extends AdvertisingContent> contents, AdvertisingParameters parameters) {
        mContents = new ArrayList<AdvertisingContent>(contents);
        mParameters = parameters;
    }

    public Collection<AdvertisingContent> getContents() {
        return mContents;
    }

    public Collection<AdvertisingContent> getAdvertisingContents() {
        return getContents();
    }

    public AdvertisingParameters getParameters() {
        return mParameters;
    }

    @Override
    public String toString() {
        return "AdsServerResponse{" + mContents + " " + mParameters + "}";
    }
}
