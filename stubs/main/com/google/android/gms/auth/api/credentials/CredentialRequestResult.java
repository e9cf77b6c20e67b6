// Stand-in for Play services' CredentialRequestResult (play-services-auth): the answer to a Smart
// Lock request, the saved credential when there is one.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Result;

public interface CredentialRequestResult extends Result {

    /** The saved credential, or null when the request found none. */
    Credential getCredential();
}
