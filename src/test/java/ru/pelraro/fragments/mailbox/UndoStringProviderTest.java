/*
 * Checks the undo text providers against the app's string resources through a Robolectric context.
 * The count given to each provider picks singular or plural wording, and a move of messages names
 * its target folder. A thread provider stored in a Bundle as a Serializable still gives its text
 * after the Bundle is written to a Parcel and read back.
 */
package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UndoStringProviderTest {

    /**
     * Robolectric's application context resolves the providers' string resources; the expected
     * English texts are the ones this context returns.
     */
    private final Context context = RuntimeEnvironment.application;

    @Test
    public void theUndoTextFollowsTheNumberOfEditedThreads() {
        // A count of 1 gives the singular "Thread", 4 the plural, and 2 in the trash case shows
        // the plural already applies at two.
        assertEquals("Thread flagged", new ThreadUndoStringProvider(1).getFlagMessage(context));
        assertEquals("Threads flagged", new ThreadUndoStringProvider(4).getFlagMessage(context));
        assertEquals("Threads moved to trash", new ThreadUndoStringProvider(2).getMoveToTrashMessage(context));
    }

    @Test
    public void aMoveOfMessagesNamesTheTargetFolder() {
        assertEquals("Messages moved to Work", new MailsUndoStringProvider(3).getMoveToFolderMessage(context, "Work"));
        assertEquals("Message moved to Work", new MailsUndoStringProvider(1).getMoveToFolderMessage(context, "Work"));
    }

    /**
     * The dialogs that run an edit keep the provider in their arguments, which are parceled when
     * the activity is recreated.
     */
    @Test
    public void theProviderSurvivesTheDialogArgumentsBeingParceled() {
        Bundle arguments = new Bundle();
        arguments.putSerializable("undo_messages_provider", new ThreadUndoStringProvider(5));
        // Writing the Bundle to a real Parcel and reading it back makes the provider go through
        // serialization instead of staying the same object in the Bundle's map.
        Parcel parcel = Parcel.obtain();
        arguments.writeToParcel(parcel, 0);
        // Rewinds to the start so readBundle reads from where writeToParcel began.
        parcel.setDataPosition(0);
        // The test's class loader is handed to the restored Bundle so the provider's class can be
        // resolved when the value is unparceled.
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();

        // The restored object is used only through the UndoStringProvider interface; its count of
        // 5 gives the plural spam text.
        UndoStringProvider provider = (UndoStringProvider) restored.getSerializable("undo_messages_provider");
        assertEquals("Threads marked as spam", provider.getSpamMessage(context));
    }
}
