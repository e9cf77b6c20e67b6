package ru.pelraro.mailbox.cmd.server;

import org.apache.http.message.BasicNameValuePair;

/**
 * A request param; items of a collection param share the name and keep their position.
 */
public class ParamNameValuePair extends BasicNameValuePair {

    private static final long serialVersionUID = 4520431236537436870L;

    private final int mIndex;

    public ParamNameValuePair(String name, String value) {
        this(name, value, 0);
    }

    public ParamNameValuePair(String name, String value, int index) {
        super(name, value);
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }
}
