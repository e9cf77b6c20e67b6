package ru.pelraro.util.radar;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One statistics event for the radar log: its name, its parameters and the account it belongs
 * to. Events are stored serialized until they are uploaded per account.
 */
public class RadarEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mAccount;
    private final String mName;
    private final HashMap<String, String> mParams;

    public RadarEvent(String account, String name, Map<String, String> params) {
        mAccount = account;
        mName = name;
        mParams = new HashMap<>(params);
    }

    public String getAccount() {
        return mAccount;
    }

    public String getName() {
        return mName;
    }

    public Map<String, String> getParams() {
        return mParams;
    }

    @Override
    public String toString() {
        return "RadarEvent{account='" + mAccount + "', name='" + mName + "', params=" + mParams + '}';
    }
}
