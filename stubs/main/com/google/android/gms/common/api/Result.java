// Stand-in for Play services' Result (play-services-basement).
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
