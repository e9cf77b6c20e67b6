// Stand-in for Play services' GooglePlayServicesRepairableException
// (com.google.android.gms:play-services-basement).
package com.google.android.gms.common;

/**
 * The status code is dropped, unlike the real exception.
 */
public class GooglePlayServicesRepairableException extends Exception {

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
        super(message);
    }
}
