// Stand-in for Play services' CredentialsApi (play-services-auth). Without Play services the
// client is never connected, so every call ends with API_NOT_CONNECTED and nothing is stored.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class CredentialsApi {

    public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
        return notConnected();
    }

    public PendingResult<Status> delete(GoogleApiClient client, Credential credential) {
        return notConnected();
    }

    public PendingResult<Status> disableAutoSignIn(GoogleApiClient client) {
        return notConnected();
    }

    private static PendingResult<Status> notConnected() {
        return new PendingResult<>(new Status(Status.API_NOT_CONNECTED));
    }
}
