/*
 * Shows the address-book contacts in a RecyclerView, backed by a static cache shared by all
 * instances. When the activity is created it shows cached contacts at once, or shows a loading
 * dialog. It then requests contacts through a GetContactsEvent when the ADDRESS_BOOK feature is
 * supported. The result arrives in onContactsLoaded, which fills the adapter and replaces the
 * cache. A ResourceObserver registered in onAttach and removed in onDetach reloads on contact
 * changes. On resume and after permission results, once READ_CONTACTS no longer needs requesting,
 * the fragment refreshes the adapter's permission item and asks for an urgent contacts sync.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.Iterator;
import java.util.List;

import ru.pelraro.analytics.DurationFormatter;
import ru.pelraro.fragments.ContactPermissionPlates;
import ru.pelraro.fragments.ShowCounter;
import ru.pelraro.fragments.adapter.ContactsAdapter;
import ru.pelraro.fragments.adapter.ContactsCompositeAdapter;
import ru.pelraro.fragments.mailbox.newmail.ContactClickListener;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.ui.ActivityContract;
import ru.pelraro.uikit.dialog.LoadingDialog;
import ru.pelraro.utils.ActivityUtils;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "AddressBookFragment")
public class AddressBookFragment extends BaseMailboxFragment {

    protected ActivityContract navigator;
    private ContactsCompositeAdapter adapter;
    private RecyclerView recyclerView;
    private ShowCounter permissionHelper;

    private LoadingDialog progressDialog;

    /**
     * Watches both the directory and the single-item contact MIME types; both change and
     * invalidation lead to a fresh request.
     */
    private final ResourceObserver contactsObserver = new ResourceObserver(
            "vnd.android.cursor.dir/vnd.com.my.mailbox.contacts.contact",
            "vnd.android.cursor.item/vnd.com.my.mailbox.contacts.contact") {
        @Override
        public void onChanged() {
            super.onChanged();
            reloadContacts();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            reloadContacts();
        }
    };

    /**
     * Static, so it outlives each fragment; it stays null until the first load.
     */
    private static List<Contact> cachedContacts = null;

    private static final Log LOG = Log.getLog(AddressBookFragment.class);

    private static void setCachedContacts(List<Contact> contacts) {
        AddressBookFragment.cachedContacts = contacts;
    }

    /**
     * Does nothing while the cache is null.
     */
    public static void removeContactsOfAccount(String account) {
        if (cachedContacts != null) {
            final Iterator<Contact> it = cachedContacts.iterator();
            while (it.hasNext()) {
                Contact contact = it.next();
                // Contacts with a null account are never removed.
                if (contact.getAccount() != null && contact.getAccount().equals(account)) {
                    it.remove();
                }
            }
        }
    }

    private static void cropCache() {
        if (cachedContacts != null && cachedContacts.size() > 0) {
            // Keeps at most the first 100 entries as a view of the old list: 250 contacts become
            // 100, and 40 stay 40.
            cachedContacts = cachedContacts.subList(0, Math.min(cachedContacts.size(), 100));
            LOG.v("cropAddressBookCache()");
        }
    }

    public static List<Contact> getCachedContacts() {
        return cachedContacts;
    }

    public static AddressBookFragment newInstance() {
        return new AddressBookFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        navigator = ActivityUtils.cast(activity, ActivityContract.class);
        getDataManager().registerObserver(contactsObserver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionHelper = ContactPermissionPlates.createAddressBookPlate(getActivity());
    }

    @Override
    public void onDetach() {
        getDataManager().unregisterObserver(contactsObserver);
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A cache hit skips the dialog, but requestContacts below still refreshes the list.
        if (getCachedContacts() != null) {
            updateAdapter(getCachedContacts());
        } else if (getDataManager().getMailboxContext().isFeatureSupported(MailFeature.ADDRESS_BOOK)) {
            showProgressDialog();
        }
        // Does nothing when the address book feature is unsupported; no progress dialog is shown
        // above in that case.
        requestContacts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The crop runs only when an instance is destroyed, bounding what the next instance shows
        // at once.
        cropCache();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.address_book, container, false);

        recyclerView = (RecyclerView) root.findViewById(R.id.list);

        // Wraps the list adapter from the overridable createAdapter together with the permission
        // plate and a click listener.
        adapter = new ContactsCompositeAdapter(getActivity(), createAdapter(), new ContactClickListener(this), permissionHelper);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Divider and empty-view drawing, section decoration, and boundary padding are layered as
        // separate decorations.
        recyclerView.addItemDecoration(new ContactsDecoration(getActivity(), adapter));
        recyclerView.addItemDecoration(new ContactsSectionDecoration(adapter));

        int boundPadding = getResources().getDimensionPixelSize(R.dimen.list_boundary_padding);
        recyclerView.addItemDecoration(new BoundaryPaddingDecoration(boundPadding));

        setupToolbar(root);

        return root;
    }

    @NonNull
    protected ContactsAdapter createAdapter() {
        return new ContactsAdapter(getActivity(), navigator);
    }

    @Override
    public void onResume() {
        super.onResume();
        checkPermissionAndSync();
    }

    private void setupToolbar(View root) {
        setHasOptionsMenu(true);
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.contacts);
        // The toolbar's own navigation icon is read before the toolbar becomes the action bar,
        // then reused as the up indicator.
        Drawable navigationIcon = toolbar.getNavigationIcon();

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(navigationIcon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home closes the whole activity rather than going back within it.
                getActivity().finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    void requestContacts() {
        // The same feature guard as in onActivityCreated, so no event is sent when the feature is
        // unsupported.
        if (getDataManager().getMailboxContext().isFeatureSupported(MailFeature.ADDRESS_BOOK)) {
            executeAccessEvent(createGetContactsEvent());
        }
    }

    @NonNull
    protected GetContactsEvent createGetContactsEvent() {
        return new GetContactsEvent(this);
    }

    public static class ContactAnalytics extends DurationFormatter {

        public ContactAnalytics(String key) {
            super(key);
        }

        /**
         * Boxes the int as a Long and delegates to the inherited duration format.
         */
        public String formatInt(int value) {
            return super.format(Long.valueOf(value));
        }
    }

    /**
     * Expects a non-null list, since isEmpty is called on it. The same list reference becomes the
     * cache that removeContactsOfAccount and cropCache later work on.
     */
    public void onContactsLoaded(List<Contact> contacts) {
        hideProgressDialog();
        updateAdapter(contacts);
        setCachedContacts(contacts);
        // isAdded keeps the snackbar from being built once the fragment has left its activity.
        if (contacts.isEmpty() && isAdded()) {
            SnackbarFactory.from(getContext()).builder().message(R.string.contacts_empty_addressbook).longDuration().show();
        }
    }

    public CommonDataManager getDataManager() {
        return CommonDataManager.from(getContext());
    }

    private void showProgressDialog() {
        // A new dialog is made on each call; the field keeps only the latest.
        progressDialog = new LoadingDialog(getActivity());
        progressDialog.setMessageText(getActivity().getString(R.string.mailbox_progress_load_addressbook));
        progressDialog.show();
    }

    private void hideProgressDialog() {
        // The field is null when no dialog was shown, for example on a cache hit or an unsupported
        // feature.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void updateAdapter(List<Contact> contacts) {
        // A null list leaves the adapter's current contents as they are.
        if (contacts != null) {
            adapter.setContacts(contacts);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        checkPermissionAndSync();
    }

    private void checkPermissionAndSync() {
        // Runs only once the permission no longer needs requesting, so the plate can update and
        // the sync can read contacts.
        if (!Permission.READ_CONTACTS.shouldBeRequested(getActivity())) {
            adapter.refreshPermission();
            getDataManager().requestUrgentSync("com.my.mailbox.contacts");
        }
    }

    private void reloadContacts() {
        requestContacts();
    }

    /**
     * Draws a divider under the permission plate when it is the only row, and draws a centred
     * empty-state view when there are no contacts. The empty state is also stored as a tag on the
     * RecyclerView.
     */
    private static class ContactsDecoration extends RecyclerView.ItemDecoration {

        private ContactsCompositeAdapter adapter;
        private Drawable divider;
        private View emptyView;

        public ContactsDecoration(Context context, ContactsCompositeAdapter adapter) {
            this.adapter = adapter;
            divider = context.getResources().getDrawable(R.drawable.contacts_permission_horizontal_divider);
        }

        @Override
        public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            // In this state the single child at index 0 is the permission row, so the divider goes
            // just below its bottom margin.
            if (adapter.hasOnlyPermissionItem()) {
                View child = parent.getChildAt(0);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + divider.getIntrinsicHeight();
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);
            // The list counts as empty with zero items, or with one item that is only the
            // permission plate.
            if ((adapter.getItemCount() == 1 && adapter.hasOnlyPermissionItem()) || (adapter.getItemCount() == 0)) {
                View emptyView = getEmptyView(parent);
                // Centres the empty view vertically: with a parent 1000 px high and a view 400 px
                // high, it is drawn 300 px down.
                int heightDiff = (parent.getHeight() - emptyView.getHeight()) / 2;
                drawCenteredView(c, emptyView, heightDiff);
                // The tag is rewritten on every draw, so it always reflects the last drawn state.
                setEmptyState(parent, true);
            } else {
                setEmptyState(parent, false);
            }
        }

        private View getEmptyView(RecyclerView parent) {
            if (emptyView == null) {
                // Inflated only once, but measured and laid out on every call so that it follows
                // the parent's current width.
                emptyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_contacts_view, parent, false);
            }

            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            // The height is unspecified, so the view takes its natural height, which the centring
            // arithmetic depends on.
            int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
            emptyView.measure(widthSpec, heightSpec);
            emptyView.layout(0, 0, emptyView.getMeasuredWidth(), emptyView.getMeasuredHeight());
            return emptyView;
        }

        private void drawCenteredView(Canvas canvas, View view, int heightDiff) {
            // save and restore keep the translation from affecting later drawing on the same
            // canvas.
            canvas.save();
            canvas.translate(0, heightDiff);
            view.draw(canvas);
            canvas.restore();
        }

        private void setEmptyState(RecyclerView parent, boolean isEmpty) {
            parent.setTag(R.id.address_book_recycler_tag_key, isEmpty);
        }
    }

    /**
     * Fetches the contacts through the data manager and passes the command result, cast unchecked
     * to a contact list, to onContactsLoaded.
     */
    protected static class GetContactsEvent extends FragmentAccessEvent<AddressBookFragment> {

        private static final long serialVersionUID = 3385749601099385444L;

        GetContactsEvent(AddressBookFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManagerOrThrow().getContacts(holder, this);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onComplete(@NonNull AddressBookFragment fragment, ru.pelraro.mailbox.cmd.Command command) {
            fragment.onContactsLoaded((List<Contact>) command.getResult());
        }
    }
}
