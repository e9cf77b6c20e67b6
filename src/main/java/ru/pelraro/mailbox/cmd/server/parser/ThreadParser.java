package ru.pelraro.mailbox.cmd.server.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailThread;

/**
 * Reads thread objects of the new API ({id, ...}) as threads of one account.
 */
public class ThreadParser {

    private final String mLogin;

    public ThreadParser(String login) {
        mLogin = login;
    }

    public List<MailThread> parse(JSONArray array) throws JSONException {
        List<MailThread> threads = new ArrayList<MailThread>(array.length());
        for (int i = 0; i < array.length(); i++) {
            threads.add(parse(array.getJSONObject(i)));
        }
        return threads;
    }

    public MailThread parse(JSONObject object) throws JSONException {
        MailThread thread = new MailThread();
        thread.setId(object.getString("id"));
        thread.setAccountName(mLogin);
        return thread;
    }
}
