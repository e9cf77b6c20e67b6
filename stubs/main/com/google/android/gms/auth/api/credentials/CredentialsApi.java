// Stand-in for Play services' CredentialsApi (play-services-auth): the Smart Lock store of the
// device's saved credentials, one per id (login). It holds none until a call saves one; a call
// on a client that is not connected ends with API_NOT_CONNECTED and changes nothing. A request
// answers with the credential saved last with a password.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CredentialsApi {

    private static final int SUCCESS = 0;
    /** No saved credential answers the request: the user signs in by hand. */
    private static final int SIGN_IN_REQUIRED = 4;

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

    /**
     * The saved credential the request asks for: the one saved last with a password when
     * passwords are asked for; none (SIGN_IN_REQUIRED) when no such credential is saved.
     */
    public synchronized PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
        Credential found = null;
        for (Credential credential : saved.values()) {
            if (request.isPasswordLoginSupported() && credential.getPassword() != null) {
                found = credential;
            }
        }
        final Credential credential = found;
        final Status status = new Status(!client.isConnected() ? Status.API_NOT_CONNECTED : credential != null ? SUCCESS : SIGN_IN_REQUIRED);
        return new PendingResult<CredentialRequestResult>(new CredentialRequestResult() {
            @Override
            public Credential getCredential() {
                return status.isSuccess() ? credential : null;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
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
