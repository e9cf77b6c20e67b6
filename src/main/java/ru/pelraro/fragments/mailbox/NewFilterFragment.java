/*
 * Lets the user build a mail filter from sender chips, a target folder and two checkboxes. The
 * save menu item is enabled by canSaveFilter, which needs a folder label and at least one chip.
 * Pressing save runs the stricter canSave, which then snapshots the senders into fromEmails;
 * saveFilter shows a CreateFilterDialog built from them. That dialog reports FILTER_ADDED_SUCCESS,
 * and onRequestResult then finishes the activity. Folder id, folder name and chip emails go
 * through the saved-instance bundle, and the contacts autocomplete adapter is rebuilt on each
 * resume and after a permissions result.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.ctrl.dialogs.CreateFilterDialog;
import ru.pelraro.ctrl.dialogs.FolderSelectDialog;
import ru.pelraro.ctrl.dialogs.MessageDialog;
import ru.pelraro.fragments.ContactPermissionPlates;
import ru.pelraro.fragments.ShowCounter;
import ru.pelraro.fragments.adapter.AddressbookPermissionAdapter;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.fragments.mailbox.newmail.ContactClickListener;
import ru.pelraro.fragments.mailbox.newmail.FromEmailChip;
import ru.pelraro.mailbox.addressbook.AddressBookAdapter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.AddressBookActivity;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.view.letterview.EditableLetterView;

public class NewFilterFragment extends BaseMailboxFragment {

    private ShowCounter contactsSource;
    private CompoundLetterView fromView;
    private CheckBox markAsReadBox;
    private CheckBox applyToInboxBox;
    private TextView folderView;
    /**
     * Snapshot of sender addresses used by buildFilterParameters; filled from the arguments by
     * addFromEmails and replaced by validateFromEmails just before saving.
     */
    private List<String> fromEmails;
    /**
     * -1 means no folder chosen, which makes canSave fail; set from the folder dialog result,
     * restoreFolder or setFolderId.
     */
    private long folderId = -1;

    private final CompoundLetterView.OnAddClickListener addressListener = new CompoundLetterView.OnAddClickListener() {
        @Override
        public void onAddClick() {
            Intent intent = new Intent(getActivity(), AddressBookActivity.class);
            // The picked contact comes back through onRequestResult as ADD_ADDRESS and is added as
            // a chip.
            startActivityForResult(intent, RequestCode.ADD_ADDRESS.id());
        }
    };

    private final View.OnClickListener moveToFolderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog is scoped to the account from the arguments, and its choice is delivered
            // to this fragment as MOVE_TO_FOLDER; commitAllowingStateLoss lets it be added even
            // after state has been saved.
            FolderSelectDialog selectDialog = FolderSelectionDialogFactory.create(getArguments().getString("account_name"), R.string.action_move_to_folder, 0);
            selectDialog.setTargetForResult(NewFilterFragment.this, RequestCode.MOVE_TO_FOLDER);
            getFragmentManager().beginTransaction()
                    .add(selectDialog, "FOLDER_SELECTION_DIALOG")
                    .commitAllowingStateLoss();
        }
    };

    private final View.OnClickListener markAsReadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The whole row toggles the checkbox, not only the box itself.
            markAsReadBox.setChecked(!markAsReadBox.isChecked());
        }
    };

    private final View.OnClickListener applyToInboxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            applyToInboxBox.setChecked(!applyToInboxBox.isChecked());
        }
    };

    private final EditableLetterView.ChangeListener fromChangeListener = new EditableLetterView.ChangeListener() {
        @Override
        public void onChange() {
            updateFromHint();
        }
    };

    /**
     * Typing in the sender field only re-evaluates whether the save item is enabled.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            invalidateMenu();
        }
    };
    private EditableLetterView.ActionListener fromActionListener = new EditableLetterView.ActionListener() {
        @Override
        public void onAction() {
            invalidateMenu();
            updateFromHint();
        }
    };

    protected void trySave() {
        // When this is false nothing is saved; validateFromEmails may already have shown a toast
        // naming the bad address.
        boolean canSaveFilter = canSave();
        if (canSaveFilter) {
            saveFilter();
        }
    }

    private void updateFromHint() {
        // Below Jelly Bean the hint is switched by hand: shown with no chips, removed otherwise.
        // On newer versions, with no chips and no typed text, the field is cleared with the view's
        // own watcher detached, so the reset does not reach that watcher.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            if (fromView.getLetterCount() == 0) {
                fromView.getEditText().setHint(getString(R.string.filter_from_hint));
            } else {
                fromView.getEditText().setHint(null);
            }
        } else {
            if (fromView.getLetterCount() == 0 && TextUtils.isEmpty(fromView.getInputText())) {
                fromView.getEditText().removeTextChangedListener(fromView.getTextWatcher());
                fromView.getEditText().setText("");
                fromView.getEditText().addTextChangedListener(fromView.getTextWatcher());
            }
        }
    }

    /**
     * The account_name and from_emails arguments are read later by onCreateView, the folder dialog
     * and saveFilter.
     */
    public static Fragment newInstance(String accountName, String[] fromEmails) {
        Fragment fragment = new NewFilterFragment();
        Bundle args = new Bundle();
        args.putString("account_name", accountName);
        args.putStringArray("from_emails", fromEmails);
        fragment.setArguments(args);
        return fragment;
    }

    private boolean canSave() {
        // Short-circuit order matters: validateFromEmails, which can toast and which refreshes
        // fromEmails, runs only when there are no chip errors and a folder id is set.
        return !fromView.hasErrors() && folderId != -1 && validateFromEmails();
    }

    private boolean validateFromEmails() {
        List<String> emails = fromView.getEmails();
        for (String email : emails) {
            if (!Authenticator.EmailValidator.isValid(email)) {
                Toast.makeText(getActivity(), getString(R.string.invalid_email, email), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        // fromEmails is only replaced once every address has passed.
        fromEmails = new ArrayList<>();
        fromEmails.addAll(emails);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.new_filter, container, false);
        // The host must be a BaseMailActivity; the layout's toolbar becomes its action bar, titled
        // from getTitleRes so subclasses can change it.
        BaseMailActivity activity = (BaseMailActivity) getActivity();
        activity.setSupportActionBar((Toolbar) rootView.findViewById(R.id.toolbar));
        activity.getSupportActionBar().setTitle(getTitleRes());
        fromView = (CompoundLetterView) rootView.findViewById(R.id.from);
        // No suggestions until onResume's reloadContacts installs the contacts adapter.
        fromView.setAdapter(null);
        fromView.setAddListener(addressListener);
        fromView.setActionListener(fromActionListener);
        fromView.setChangeListener(fromChangeListener);
        fromView.setContactClickListener(new ContactClickListener(this));
        rootView.findViewById(R.id.moveTo)
                .setOnClickListener(moveToFolderClickListener);
        folderView = (TextView) rootView.findViewById(R.id.folder);
        markAsReadBox = (CheckBox) rootView.findViewById(R.id.mark_as_read);
        applyToInboxBox = (CheckBox) rootView.findViewById(R.id.apply_to_inbox);
        rootView.findViewById(R.id.mark_as_read_container).setOnClickListener(markAsReadClickListener);
        rootView.findViewById(R.id.apply_to_messages_container).setOnClickListener(applyToInboxClickListener);
        String[] fromEmails = getArguments().getStringArray("from_emails");
        // Argument senders are added as chips first, then restoreState adds any chips saved in the
        // bundle.
        if (fromEmails != null && fromEmails.length > 0) {
            addFromEmails(fromEmails);
        }
        restoreState(savedInstanceState);
        return rootView;
    }

    @StringRes
    protected int getTitleRes() {
        return R.string.add_filter;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The contacts source is built anew on every resume and passed straight to reloadContacts.
        contactsSource = ContactPermissionPlates.createAutocompletePlate(getActivity());
        reloadContacts();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateMenu();
    }

    private void addFromEmails(String[] emails) {
        fromEmails = new ArrayList<>();
        for (String email : emails) {
            if (Authenticator.EmailValidator.isValid(email)) {
                fromEmails.add(email);
                fromView.addChip(new FromEmailChip(email));
            }
        }
    }

    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            restoreFolder(savedInstanceState);
            restoreFromEmails(savedInstanceState);
        }
    }

    private void restoreFolder(Bundle savedInstanceState) {
        // The folder name is resolved from the id first; the label saved by onSaveInstanceState is
        // the fallback when that lookup returns null.
        folderId = savedInstanceState.getLong("folder_id");
        String folderName = MailBoxFolder.getName(getActivity(), folderId);
        if (folderName == null) {
            folderName = savedInstanceState.getString("folder_name");
        }
        folderView.setText(folderName);
    }

    private void restoreFromEmails(Bundle savedInstanceState) {
        ArrayList<String> fromEmails = savedInstanceState.getStringArrayList("from_emails");
        // Expects the list written by onSaveInstanceState; each saved email is added back as a
        // chip without validation.
        for (String fromEmail : fromEmails) {
            fromView.addChip(new FromEmailChip(fromEmail));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("folder_id", folderId);
        // Stores the shown label so restoreFolder can still display it when the id no longer
        // resolves to a name.
        outState.putString("folder_name", folderView.getText().toString());
        outState.putStringArrayList("from_emails", fromView.getEmails());
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        super.onRequestResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; FILTER_ADDED_SUCCESS finishes the activity even when
        // no data intent came back.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (requestCode == RequestCode.MOVE_TO_FOLDER) {
                    // A missing folder_id extra gives -1, which keeps canSave false.
                    folderId = data.getLongExtra("folder_id", -1);
                    folderView.setText(data.getStringExtra("folder_name"));
                    invalidateMenu();
                } else if (requestCode == RequestCode.ADD_ADDRESS) {
                    String contactEmail = data.getStringExtra("contact_email");
                    if (!TextUtils.isEmpty(contactEmail)) {
                        fromView.addChip(new FromEmailChip(contactEmail));
                    }
                }
            }
            if (requestCode == RequestCode.FILTER_ADDED_SUCCESS) {
                getActivity().finish();
            }
        }
    }

    private void reloadContacts() {
        // The current typed text becomes the adapter's filter so suggestions match what is already
        // in the field.
        String filter = fromView.getEditText() != null ? fromView.getEditText().getText().toString() : "";
        AddressBookAdapter contactsAdapter = AddressbookPermissionAdapter.create(getActivity(), contactsSource, filter);
        fromView.setAdapter(contactsAdapter);
        // The watcher is added on every reload, so each reload adds it again.
        fromView.getEditText().addTextChangedListener(textWatcher);
        // Asks for an urgent sync of contacts so the new adapter can receive fresh entries.
        CommonDataManager.from(getContext()).requestUrgentSync("com.my.mailbox.contacts");
    }

    protected void invalidateMenu() {
        // Leads to onPrepareOptionsMenu, which re-evaluates canSaveFilter.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.filter_new, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Uses only the cheap check; address validation and the folder id check wait until save is
        // pressed.
        menu.findItem(R.id.toolbar_action_save_filter)
                .setEnabled(canSaveFilter());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The superclass handles items first; home and save are handled here only when it
        // declines, and other items return false.
        if (!super.onOptionsItemSelected(item)) {
            int itemId = item.getItemId();
            switch (itemId) {
                case android.R.id.home:
                    getActivity().finish();
                    break;
                case R.id.toolbar_action_save_filter:
                    trySave();
                    break;
                default:
                    result = false;
                    break;
            }
        }
        return result;
    }

    protected boolean canSaveFilter() {
        // For example, a chosen folder and one chip enable save even if that chip's address is
        // invalid.
        return !TextUtils.isEmpty(folderView.getText()) && fromView.getEmails().size() != 0;
    }

    @Analytics
    protected void saveFilter() {
        String accountName = getArguments().getString("account_name");
        // The dialog reports back to this fragment with FILTER_ADDED_SUCCESS.
        MessageDialog progressDialog = CreateFilterDialog.newInstance(buildFilterParameters(), accountName);
        progressDialog.setTargetForResult(this, RequestCode.FILTER_ADDED_SUCCESS);
        progressDialog.show(getFragmentManager(), "progress_dialog");

        // When the fragment is detached an AnalyticsExempt stands in for the context, and the
        // instanceof check below then skips logging.
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Add"));
        params.put("MarkAsRead", String.valueOf(isMarkAsRead()));
        params.put("ApplyToAll", String.valueOf(isApplyToInbox()));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).logEvent("Settings_Filters_Action", params);
        }
    }

    protected FilterParameters buildFilterParameters() {
        FilterParameters.Builder builder = new FilterParameters.Builder();
        // Uses the fromEmails snapshot from validateFromEmails, not the live chips.
        builder.setFromEmails(fromEmails).setFolderId(folderId).setMarkAsRead(markAsReadBox.isChecked());
        if (applyToInboxBox.isChecked()) {
            // Applying to existing mail passes the one-element array {0} as the folders to apply;
            // without the box no folders are set.
            Long[] defaultFolder = {0L};
            builder.setFoldersToApply(defaultFolder);
        }
        return builder.build();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Contacts are reloaded only once the read-contacts permission no longer needs to be
        // requested.
        if (!Permission.READ_CONTACTS.shouldBeRequested(getActivity())) {
            reloadContacts();
        }
    }

    /**
     * The getters and setFolderId below let subclasses reuse the form's widgets and folder
     * selection.
     */
    protected CompoundLetterView getFromView() {
        return fromView;
    }

    protected CheckBox getMarkAsReadBox() {
        return markAsReadBox;
    }

    protected TextView getFolderView() {
        return folderView;
    }

    protected void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    @Keep
    protected boolean isApplyToInbox() {
        return applyToInboxBox.isChecked();
    }

    @Keep
    protected boolean isMarkAsRead() {
        return markAsReadBox.isChecked();
    }
}
