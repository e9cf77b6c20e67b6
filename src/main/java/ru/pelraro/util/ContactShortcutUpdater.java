package ru.pelraro.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.GetContactsCommand;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.ui.writemail.SharingActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Keeps the launcher's app shortcuts to the top contacts: each opens a new mail to the contact.
 */
@LogConfig(logLevel = Level.D, logTag = "ContactShortcutUpdater")
public class ContactShortcutUpdater {

    private static final Log LOG = Log.getLog(ContactShortcutUpdater.class);
    private static final int SHORTCUT_CONTACTS = 3;

    private final Context mContext;

    public ContactShortcutUpdater(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Loads the top contacts, then replaces the shortcuts with theirs.
     */
    public void update() {
        new GetContactsCommand(mContext, new GetContactsCommand.ContactsParams(SHORTCUT_CONTACTS, true))
                .execute(RequestArbiter.from(mContext))
                .observe(MainThreadProvider.getMainThread(), new CommandFuture.CommandCallback() {
                    @Override
                    public void onDone(Object contacts) {
                        update((List<Contact>) contacts);
                    }

                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onError(Exception e) {
                        LOG.e("Cannot load contacts for shortcuts", e);
                    }
                });
    }

    /**
     * Replaces the shortcuts with those of the contacts that have an email, at most as many as
     * the launcher shows.
     */
    public void update(List<Contact> contacts) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        ShortcutManager manager = mContext.getSystemService(ShortcutManager.class);
        List<ShortcutInfo> shortcuts = new ArrayList<>();
        for (Contact contact : contacts) {
            if (!TextUtils.isEmpty(contact.getEmail()) && shortcuts.size() < manager.getMaxShortcutCountPerActivity()) {
                shortcuts.add(createShortcut(contact));
            }
        }
        manager.setDynamicShortcuts(shortcuts);
    }

    private ShortcutInfo createShortcut(Contact contact) {
        String label = TextUtils.isEmpty(contact.getDisplayName()) ? contact.getEmail() : contact.getDisplayName();
        // a new mail to the contact, opened by the share screen as the direct share targets are
        Intent intent = new Intent(Intent.ACTION_SEND).setClass(mContext, SharingActivity.class)
                .putExtra(Intent.EXTRA_EMAIL, new String[]{contact.getEmail()});
        return new ShortcutInfo.Builder(mContext, "contact_" + contact.getEmail())
                .setShortLabel(label)
                .setIntent(intent)
                .build();
    }
}
