package ru.pelraro;

import android.text.TextUtils;

/**
 * Sends the app's HTTP requests (the network commands open them with HttpURLConnection) through
 * the proxy the device's settings name, if one is set.
 */
class ProxySetup implements MailApplication.SetUpStep {

    @Override
    public void setUp(MailApplication application) {
        String host = android.net.Proxy.getDefaultHost();
        int port = android.net.Proxy.getDefaultPort();
        if (!TextUtils.isEmpty(host) && port > 0) {
            System.setProperty("http.proxyHost", host);
            System.setProperty("http.proxyPort", String.valueOf(port));
            System.setProperty("https.proxyHost", host);
            System.setProperty("https.proxyPort", String.valueOf(port));
        }
    }
}
