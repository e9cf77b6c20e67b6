/*
 * Supplies Direct Share targets to the system share sheet by asking the mail layer for contacts
 * and turning each one into a ChooserTarget that opens SharingActivity with that contact's address
 * filled in. The contacts come from a GetContactsCommand run through the application's
 * RequestArbiter, and the call blocks until they arrive. Each target's icon is an avatar bitmap,
 * loaded one contact at a time before the list is returned.
 */
package ru.pelraro.share;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.service.chooser.ChooserTarget;
import android.service.chooser.ChooserTargetService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.GetContactsCommand;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.ui.writemail.SharingActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.NotificationAvatarLoader;

@LogConfig(logLevel = Level.W, logTag = "DirectShareChooser")
@TargetApi(Build.VERSION_CODES.M)
public class DirectShareChooser extends ChooserTargetService {

    private static final Log LOG = Log.getLog(DirectShareChooser.class);

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public List<ChooserTarget> onGetChooserTargets(ComponentName targetActivityName,
                                                   IntentFilter matchedFilter) {
        // Every target points at SharingActivity in this package, whatever activity or filter the
        // system passed in targetActivityName and matchedFilter.
        ComponentName componentName = new ComponentName(getPackageName(),
                SharingActivity.class.getCanonicalName());
        ArrayList<ChooserTarget> result = new ArrayList<ChooserTarget>();
        RequestArbiter arbiter = RequestArbiter.from(getApplicationContext());
        CommandFuture<List<Contact>> contactsFuture = new GetContactsCommand(this,
                new GetContactsCommand.ContactsParams(8, true)).execute(arbiter);
        // The list starts empty, so an interrupted or failed command gives an empty target list
        // instead of an exception. get() blocks the calling thread until the command completes.
        List<Contact> contacts = new ArrayList<Contact>();
        try {
            contacts = contactsFuture.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            LOG.e("Interrupted ", e);
        } catch (ExecutionException e) {
            LOG.e("CmdError ", e);
        }
        for (Contact contact : contacts) {
            result.add(buildTarget(contact, componentName));
        }
        return result;
    }

    /**
     * The contact's email goes into EXTRA_EMAIL as a one-element array, the key that
     * BaseIntentHandler.getEmailAddresses reads back. Every target gets the same score of 1.0f, so
     * this code ranks no target above another.
     */
    private ChooserTarget buildTarget(Contact contact, ComponentName componentName) {
        Bundle extras = new Bundle();
        extras.putStringArray(Intent.EXTRA_EMAIL, new String[]{contact.getEmail()});
        String name = Contact.getDisplayName(contact.getEmail(), contact.getName(), "", contact.getNick());
        // The avatar loads synchronously, so a list of N contacts means N loads before
        // onGetChooserTargets returns.
        Bitmap avatar = new NotificationAvatarLoader(getApplicationContext(),
                contact.getEmail(),
                name,
                false, contact.getAccount()).load().getAvatar();
        return new ChooserTarget(name,
                Icon.createWithBitmap(avatar),
                1.0f,
                componentName,
                extras);
    }
}
