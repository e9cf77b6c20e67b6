/*
 * Lists the account's mail folders for management: the toolbar creates a folder, and each row
 * opens a rename or delete dialog. Every dialog targets this fragment with a RequestCode, and
 * onRequestResult turns an OK result into a tracker method that reloads the folders and logs an
 * analytics action. Result code 101 with data saves the returned folder through a batched database
 * command, then reloads. Loading runs through LoadFoldersEvent, and setFolders, the
 * FoldersReceiver callback, replaces the adapter's list and redraws it.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ctrl.dialogs.CreateFolderDialog;
import ru.pelraro.ctrl.dialogs.DeleteFolderDialog;
import ru.pelraro.ctrl.dialogs.RenameFolderDialog;
import ru.pelraro.fragments.adapter.FolderSettingsAdapter;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.database.DatabaseBatchCommand;
import ru.pelraro.mailbox.cmd.database.UpdateFolderCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.GetFoldersEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.ui.RequestCode;

public class FoldersFragment2 extends BaseMailboxFragment implements FoldersReceiver {
    private FolderSettingsAdapter adapter;
    protected Toolbar toolbar;
    private String accountName;

    /**
     * Passes the rename dialog a copy of the row's folder along with the adapter's full folder
     * list. Edits made in the dialog therefore do not change the object the adapter holds.
     */
    private View.OnClickListener folderInfoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MailBoxFolder folder = copyFolder((MailBoxFolder) v.getTag());
            showRenameDialog(folder, adapter.getFolders());
        }
    };

    /**
     * Copies twelve properties one by one. A property added to MailBoxFolder but not copied here
     * reaches the rename dialog with its default value.
     */
    private static MailBoxFolder copyFolder(MailBoxFolder folder) {
        MailBoxFolder copy = new MailBoxFolder();
        copy.setAccountName(folder.getAccountName());
        copy.setName(folder.getName());
        copy.setIndex(folder.getIndex());
        copy.setId(folder.getId());
        copy.setAccessType(folder.getAccessType());
        copy.setCollectorId(folder.getCollectorId());
        copy.setGeneratedId(folder.getGeneratedId());
        copy.setMessagesCount(folder.getMessagesCount());
        copy.setParentId(folder.getParentId());
        copy.setSubFolder(folder.isSubFolder());
        copy.setUnreadCount(folder.getUnreadMessagesCount());
        copy.setIsSystem(folder.isSystem());
        return copy;
    }

    /**
     * Opens the delete dialog for the row's folder, passing the adapter's object without copying
     * it.
     */
    private View.OnClickListener folderEditClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MailBoxFolder folder = (MailBoxFolder) v.getTag();
            showDeleteDialog(folder);
        }
    };

    private void showDeleteDialog(MailBoxFolder folder) {
        DeleteFolderDialog fragment = DeleteFolderDialog.newInstance(folder);
        fragment.setTarget(this, RequestCode.DELETE_FOLDER);
        // The delete and rename dialogs are added under the same tag, "FolderNameDialog".
        getFragmentManager().beginTransaction().add(fragment, "FolderNameDialog").commitAllowingStateLoss();
    }

    public static FoldersFragment2 newInstance(String accountName) {
        FoldersFragment2 fragment = new FoldersFragment2();
        Bundle arguments = new Bundle();
        arguments.putString("account_name", accountName);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountName = getArguments().getString("account_name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied.
        View view = inflater.inflate(R.layout.folders_settings, null);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.folders);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = false;

                if (item.getItemId() == R.id.toolbar_action_add_folder) {
                    // The create dialog receives the folder list the adapter currently holds,
                    // which is empty until the first load has delivered.
                    showCreateDialog(adapter.getFolders());
                    handled = true;
                }

                return handled;
            }
        });
        toolbar.inflateMenu(R.menu.folders);

        ListView listView = (ListView) view.findViewById(R.id.listView);
        adapter = new FolderSettingsAdapter(getActivity(), folderInfoClickListener, folderEditClickListener);
        listView.setAdapter(adapter);

        // No cache is used: every view creation starts a new folder load.
        reloadFolders();
        return view;
    }

    private void showCreateDialog(List<MailBoxFolder> folders) {
        CreateFolderDialog fragment = CreateFolderDialog.newInstance(accountName, folders);
        fragment.setTarget(this, RequestCode.CREATE_FOLDER);
        getFragmentManager().beginTransaction().add(fragment, "create_folder_dialog_name").commitAllowingStateLoss();
    }

    private void showRenameDialog(MailBoxFolder folder, List<MailBoxFolder> folders) {
        RenameFolderDialog dialog = RenameFolderDialog.newInstance(folder, folders);
        dialog.setTarget(this, RequestCode.RENAME_FOLDER);
        getFragmentManager().beginTransaction().add(dialog, "FolderNameDialog").commitAllowingStateLoss();
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // Inside the OK branch, only the three folder request codes lead to a tracker, and each
        // tracker reloads the list.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case DELETE_FOLDER:
                    trackDelete();
                    break;
                case CREATE_FOLDER:
                    trackAdd();
                    break;
                case RENAME_FOLDER:
                    trackRename();
                    break;
            }
        }
        // result code 101 carries an updated folder to be saved
        if (resultCode == 101 && data != null) {
            // This check is independent of the OK branch. The folder comes from the Serializable
            // extra "extra_folder", and the save is queued as an event before the reload is
            // started.
            updateFolder((MailBoxFolder) data.getSerializableExtra("extra_folder"));
            reloadFolders();
        }
    }

    private void updateFolder(MailBoxFolder folder) {
        executeAccessEvent(new UpdateFolderEvent(this, folder));
    }

    /**
     * Carries the folder to save. access builds an UpdateFolderCommand with the fragment's
     * context, wraps it in a database batch, runs it against the app context's RequestArbiter,
     * then reports completion. If the fragment or app context cannot be reached,
     * AccessibilityException is thrown before any command runs.
     */
    private static class UpdateFolderEvent extends FragmentAccessEvent<FoldersFragment2> {
        private static final long serialVersionUID = -1392874882129691025L;
        private final MailBoxFolder mFolder;

        protected UpdateFolderEvent(FoldersFragment2 fragment, MailBoxFolder folder) {
            super(fragment);
            mFolder = folder;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            UpdateFolderCommand updateFolderCommand =
                    new UpdateFolderCommand(getFragmentOrThrow().getContext(), mFolder);
            DatabaseBatchCommand command = DatabaseBatchCommand.createBatch(updateFolderCommand);
            command.execute(RequestArbiter.from(getAppContextOrThrow()));
            onEventComplete();
        }
    }

    /**
     * Reloads first, then logs "Rename" under Settings_Folders_Action if attached. The detached
     * case uses the AnalyticsExempt placeholder, which the instanceof check skips. trackAdd and
     * trackDelete have the same shape and differ only in the Action value.
     */
    @Analytics
    private void trackRename() {
        reloadFolders();
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsExempt();
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Action", String.valueOf("Rename"));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).trackEvent("Settings_Folders_Action", params);
        }
    }

    /**
     * Same steps as trackRename, with "Add" as the Action value.
     */
    @Analytics
    private void trackAdd() {
        reloadFolders();
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsExempt();
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Action", String.valueOf("Add"));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).trackEvent("Settings_Folders_Action", params);
        }
    }

    /**
     * Same steps as trackRename, with "Delete" as the Action value.
     */
    @Analytics
    private void trackDelete() {
        reloadFolders();
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsExempt();
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Action", String.valueOf("Delete"));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).trackEvent("Settings_Folders_Action", params);
        }
    }

    /**
     * Each call creates a new LoadFoldersEvent. Calls come from view creation, every tracked OK
     * result and every 101 update.
     */
    private void reloadFolders() {
        executeAccessEvent(new LoadFoldersEvent(this, accountName));
    }

    /**
     * Replaces the adapter's list and notifies it, so the ListView redraws with the new folders.
     */
    @Override
    public void setFolders(List<MailBoxFolder> folders) {
        adapter.setFolders(folders);
        adapter.notifyDataSetChanged();
    }

    /**
     * On completion it only removes itself from the fragment's detachables, via the Detachable
     * cast. getFragmentOrThrow throws if the fragment can no longer be reached.
     */
    private static final class LoadFoldersEvent extends GetFoldersEvent<FoldersFragment2> {
        private static final long serialVersionUID = -4173138958811933024L;

        protected LoadFoldersEvent(FoldersFragment2 fragment, String accountName) {
            super(fragment, accountName);
        }

        @Override
        public void onEventComplete() {
            getFragmentOrThrow().removeDetachable((Detachable) this);
        }
    }
}
