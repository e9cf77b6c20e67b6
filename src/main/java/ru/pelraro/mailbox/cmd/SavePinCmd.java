/*
 * Saves a PIN code, then deletes the stored Google Credentials API entries for every account found
 * in the database, on the IPC single-command executor. Deletion connects a GoogleApiClient built
 * in the constructor and waits up to five seconds for a connection callback to release a latch. If
 * no callback arrives in that time, nothing is deleted. The client is disconnected afterwards in
 * every case.
 */
package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.fragments.settings.pin.PinStorage;
import ru.pelraro.mailbox.content.MailboxProfile;

public class SavePinCmd extends Command implements GoogleApiClient.ConnectionCallbacks {
    private MailApplication app;
    private PinStorage pinController;
    /**
     * Released by either connection callback and created once in the constructor.
     */
    private CountDownLatch connectLatch;
    private GoogleApiClient client;

    @Override
    protected Object onExecute(CommandContext context) {
        return runClearCredentials(context);
    }

    public SavePinCmd(MailApplication app, PinStorage pinController, PinCode pinCode) {
        super(pinCode);
        this.pinController = pinController;
        this.app = app;
        connectLatch = new CountDownLatch(1);
        client = new GoogleApiClient.Builder(this.app)
                .addConnectionCallbacks(this)
                .addApi(Auth.CREDENTIALS_API)
                .build();
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("IPC");
    }

    protected Void runClearCredentials(CommandContext context) {
        // The PIN is saved before any credentials are touched, so it persists even if deletion
        // times out or is interrupted.
        pinController.savePinCode((PinCode) getParams());
        deleteAllCredentials();
        return null;
    }

    private void deleteAllCredentials() {
        try {
            client.connect();
            // Blocks the worker thread for at most five seconds; false means no callback came, and
            // the delete loop is skipped.
            boolean isConnected = connectLatch.await(5L, TimeUnit.SECONDS);
            if (isConnected) {
                List<MailboxProfile> accounts = app.getDataManager().getAccountsFromDB();
                // Each delete blocks until its result arrives, so accounts are processed one at a
                // time.
                for(MailboxProfile profile: accounts){
                    Credential credential = buildCredential(profile.getLogin());
                    Auth.CredentialsApi.delete(client, credential).await();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Runs after success, timeout and interruption alike.
            client.disconnect();
        }
    }

    private Credential buildCredential(String login)
    {
        // Uses the same account type as SetTransportTypeCommand to look up the stored password.
        Account account = new Account(login, "com.my.mail");
        String password = app.getAccountManagerWrapper().getPassword(account);
        return new Credential.Builder(login).setPassword(password).build();
    }

    @Override
    public void onConnected(Bundle bundle) {
        connectLatch.countDown();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspension also releases the latch, so the waiting thread proceeds as if connected.
        connectLatch.countDown();

    }
}
