/*
 * A command that copies the phone contact photo matching an avatar email into an output stream.
 * loadAvatar checks contacts permission, looks up the contact id for the email, opens that
 * contact's photo and copies it byte by byte, closing both streams. Success returns OK carrying an
 * expiry one day ahead. Missing permission, an invalid email, an unknown contact, a missing photo
 * or an IO error each return ERROR.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.utils.PermissionUtils;
import ru.pelraro.utils.safeutils.SafeQuery;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "LoadAvatarFromLocalAdressbookCommand")
public class LoadAvatarFromLocalAdressbookCommand extends Command {

    private final static Log log = Log.getLog(LoadAvatarFromLocalAdressbookCommand.class);
    private final Context context;
    /**
     * Closed by copyStream after the copy, so one command instance writes one photo.
     */
    private OutputStream output;

    @Override
    protected Object onExecute(CommandContext contextExecutor) {
        return loadAvatar(contextExecutor);
    }

    public LoadAvatarFromLocalAdressbookCommand(OutputStream output, Context context, ImageRequest params) {
        super(params);
        this.context = context;
        this.output = output;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext contextExecutor) {
        // Runs on the single command executor named "IPC" from the command context.
        return contextExecutor.getSingleCommandExecutor("IPC");
    }

    protected CommandStatus<?> loadAvatar(CommandContext contextExecutor) {

        try {
            // Without permission nothing is queried and the method falls through to ERROR.
            if (PermissionUtils.hasContactsPermission(context)) {
                InputStream photoInputStream = openContactPhoto(getContactId());
                // A contact without a photo gives null here and also ends as ERROR.
                if (photoInputStream != null) {
                    copyStream(photoInputStream);
                    return new CommandStatus.OK<>(new ExpiryDate(getExpiryDate()));                }
            }
        } catch (ContactNotFoundException e) {
            log.d(e.getMessage());
        } catch (IOException e) {
            log.d(e.getMessage());
        } catch (IllegalArgumentException e ) {
            log.d(e.getMessage());
        }
        return new CommandStatus.ERROR<>();
    }

    /**
     * An empty or null email is invalid without calling Authenticator; otherwise the answer comes
     * from isValidCredentials with a fixed password string.
     */
    private boolean isEmailValid(String email) {
        if(TextUtils.isEmpty(email)) {
            return  false;
        }
        return Authenticator.isValidCredentials(email, "noempty_password");
    }

    /**
     * Looks the email up through the Email CONTENT_LOOKUP_URI, asking only for CONTACT_ID, and
     * returns column 0 of the first row. When several contacts share the email, the first row
     * wins. A null cursor or no rows ends in ContactNotFoundException, and the cursor is closed in
     * all cases.
     */
    protected long getContactId() throws ContactNotFoundException , IllegalArgumentException{
        if(!isEmailValid(((ImageRequest) getParams()).getAvatarEmail())) {
            throw new IllegalArgumentException("invalid email:" + (((ImageRequest) getParams()).getAvatarEmail()));
        }

        Uri emailUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(((ImageRequest) getParams()).getAvatarEmail()));
        Cursor emailCur = queryContact(emailUri);
        try {
            if(emailCur != null) {
                if (emailCur.moveToFirst()) {
                    Long id = emailCur.getLong(0);
                    log.d( "CONTACT ID =" + id + "   >" + ((ImageRequest) getParams()).getAvatarEmail());
                    return id;
                }
            }
        } finally {
            if (emailCur != null) {
                emailCur.close();
            }
        }
        throw new ContactNotFoundException("not find id for this email:" + (((ImageRequest) getParams()).getAvatarEmail()));
    }

    /**
     * getContactId treats a null cursor from this query as contact not found.
     */
    private Cursor queryContact(final Uri uri) {
        return new SafeQuery<Cursor, ContentResolver>(context.getContentResolver()) {
            @Override
            protected Cursor run(final ContentResolver resolver) {
                return resolver.query(uri, new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID}, null, null, null);
            }
        }.withDefault(null).execute();
    }

    /**
     * openContactPhotoInputStream returns null when the contact has no photo.
     */
    private InputStream openContactPhoto(long contactID) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID);
        return ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
    }

    /**
     * Copies one byte at a time until read returns -1, then closes output and input even when a
     * read or write throws. Close failures are printed, while a copy failure propagates as an
     * IOException.
     */
    private void copyStream(InputStream input) throws IOException {
       try {
           int byteIn;
           while ((byteIn = input.read()) != -1) {
               output.write(byteIn);
           }
       } finally {
           try {
               if (output != null) {
                   output.close();
               }
           } catch (
                   IOException e
                   )

           {
               e.printStackTrace();
           }
           if (
                   input != null)

           {
               try {
                   input.close();
               } catch (IOException e) {
                   e.printStackTrace();
               }
           }
       }
    }

    /**
     * Now plus one calendar day; a photo loaded at 10:00 expires at 10:00 the next day.
     */
    private Date getExpiryDate() {
        Calendar calendar = Calendar.getInstance();
        Date dateToday = new Date();
        calendar.setTime(dateToday);
        calendar.add(Calendar.DATE, 1);
        return calendar.getTime();
    }

    public static class ContactNotFoundException extends Exception {
        public ContactNotFoundException(String detailMessage) {
            super(detailMessage);
        }
    }
    /**
     * Copies the date both on construction and in getDate, so no caller can change the stored
     * value.
     */
    public static class ExpiryDate {
        private final Date date;

        public ExpiryDate(Date date) {
            this.date = new Date(date.getTime());
        }

        public Date getDate() {
            return new Date(date.getTime());
        }
    }
}
