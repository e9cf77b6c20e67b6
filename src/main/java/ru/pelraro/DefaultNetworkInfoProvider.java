package ru.pelraro;

import android.content.Context;

/**
 * The network information a composite connection-class manager reads when it is given none: the
 * system's active network.
 */
public class DefaultNetworkInfoProvider extends NetworkInfoProvider {

    public DefaultNetworkInfoProvider(Context context) {
        super(context);
    }
}
