// Stand-in for myTarget's CustomParams (mytarget-sdk): targeting parameters of an ad request,
// kept but sent nowhere.
package com.my.target.ads;

import java.util.HashMap;
import java.util.Map;

public class CustomParams {

    private String[] emails = new String[0];
    private final Map<String, String> params = new HashMap<>();

    public void setEmails(String[] emails) {
        this.emails = emails;
    }

    public String[] getEmails() {
        return emails;
    }

    public void setCustomParam(String key, String value) {
        params.put(key, value);
    }

    public String getCustomParam(String key) {
        return params.get(key);
    }
}
