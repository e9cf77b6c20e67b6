// Stand-in for Play services' CredentialsApi (play-services-auth): the Smart Lock store of the
// device's saved credentials, one per id (login). It holds none until a call saves one; a call
// on a client that is not connected ends with API_NOT_CONNECTED and changes nothing.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CredentialsApi {

    private static final int SUCCESS = 0;

    private final Map<String, Credential> saved = new LinkedHashMap<>();
    private boolean autoSignIn = true;

    public synchronized PendingResult<Status> save(GoogleApiClient client, Credential credential) {
        if (!client.isConnected()) {
            return notConnected();
        }
        saved.put(credential.getId(), credential);
        return done();
    }

    public synchronized PendingResult<Status> delete(GoogleApiClient client, Credential credential) {
        if (!client.isConnected()) {
            return notConnected();
        }
        saved.remove(credential.getId());
        return done();
    }

    public synchronized PendingResult<Status> disableAutoSignIn(GoogleApiClient client) {
        if (!client.isConnected()) {
            return notConnected();
        }
        autoSignIn = false;
        return done();
    }

    /** The credential saved for the id, or null. */
    public synchronized Credential saved(String id) {
        return saved.get(id);
    }

    /** False once auto sign-in was turned off. */
    public synchronized boolean isAutoSignInEnabled() {
        return autoSignIn;
    }

    private static PendingResult<Status> done() {
        return new PendingResult<>(new Status(SUCCESS));
    }

    private static PendingResult<Status> notConnected() {
        return new PendingResult<>(new Status(Status.API_NOT_CONNECTED));
    }
}
