/*
 * Fetches the address book and turns each entry of body.contacts into a Contact tagged with the
 * current login. The email is required: an entry without one fails the whole parse as a
 * PostExecuteException. Name and last name fall back to empty strings and the weight falls back to
 * zero. The display name is computed once here from those fields.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads the account's address book from the server; a contact's priority is the server's weight
 * of it (how much mail was exchanged with it).
 */
@UrlPath(segments = {"api", "v1", "addressbook", "contacts"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "ServerContactsCommand", logLevel = Level.D)
public class ServerContactsCommand extends BaseServerCommand<ServerCommandEmailParams, ServerContactsCommand.Result> {

    public ServerContactsCommand(Context context, ServerCommandEmailParams params) {
        super(context, params);
    }

    @Override
    protected Result parseStatus(JSONObject response) throws PostExecuteException {
        try {
            JSONArray contacts = response.getJSONObject("body").getJSONArray("contacts");
            List<Contact> result = new ArrayList<>();
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.getJSONObject(i);
                String email = contact.getString("email");
                // optString yields an empty string rather than null for a missing key, so
                // getDisplayName always receives non-null name parts.
                String name = contact.optString("name");
                String lastName = contact.optString("last_name");
                // The weight becomes the contact's priority, and a missing weight gives 0.
                // getLogin ties every contact to the account that made the request.
                result.add(new Contact(email, name, lastName, Contact.getDisplayName(email, name, lastName, null),
                        contact.optInt("weight"), getLogin()));
            }
            // Contacts keep the server's order, and no sorting by weight happens here.
            return new Result(result);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Result {

        private final List<Contact> mContacts;

        public Result(List<Contact> contacts) {
            mContacts = contacts;
        }

        public List<Contact> getContacts() {
            return mContacts;
        }
    }
}
