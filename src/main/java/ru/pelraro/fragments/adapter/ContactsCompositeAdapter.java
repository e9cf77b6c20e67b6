/*
 * Shows a contacts list with an optional permission-request row on top, combining two child
 * adapters through the composite base class. The permission child has one row when the show
 * counter allows it and READ_CONTACTS should be requested, and none otherwise. That count is
 * cached and recomputed only by refreshPermission. A private data source maps positions below the
 * permission count to child 0 and the rest to child 1, and registers RecyclerView's observer on
 * both children. Section letters and drawables for the decoration come from the contacts child
 * after subtracting the permission rows.
 */
package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.fragments.RecipientSelectionListener;
import ru.pelraro.fragments.ShowCounter;
import ru.pelraro.fragments.mailbox.ContactsDecoration;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;

public class ContactsCompositeAdapter extends AbstractCompositeAdapter<Void> implements ContactsDecoration.SectionProvider {

    private ContactsAdapter contactsAdapter;
    private ContactsPermissionAdapter permissionAdapter;
    private ShowCounter fragment;

    public ContactsCompositeAdapter(Activity activity, ContactsAdapter contactsAdapter, RecipientSelectionListener listener, ShowCounter fragment) {
        this(activity, contactsAdapter, listener, fragment, new PermissionChecker(activity, Permission.READ_CONTACTS));
    }

    /**
     * The permission child is built with the given checker; fragment is assigned only after the
     * private constructor returns.
     */
    ContactsCompositeAdapter(Activity activity, ContactsAdapter contactsAdapter, RecipientSelectionListener listener, ShowCounter fragment, PermissionChecker permissionCheck) {
        this(new ContactsPermissionAdapter(activity, listener, fragment, permissionCheck), contactsAdapter);
        this.fragment = fragment;
    }

    /**
     * The child order fixes the indices: the permission adapter is 0 and the contacts adapter is
     * 1, matching the data source.
     */
    private ContactsCompositeAdapter(ContactsPermissionAdapter permissionAdapter, ContactsAdapter contactsAdapter) {
        super(new CompositeDataSource(permissionAdapter, contactsAdapter), permissionAdapter, contactsAdapter);
        this.contactsAdapter = contactsAdapter;
        this.permissionAdapter = permissionAdapter;
    }

    public void setContacts(List<Contact> contacts) {
        // Does nothing when the new list equals the current one; otherwise it stores the list and
        // notifies both the contacts child and this adapter.
        if (!contacts.equals(contactsAdapter.getContacts())) {
            contactsAdapter.setContacts(contacts);
            contactsAdapter.notifyDataSetChanged();
            notifyDataSetChanged();
        }
    }

    @Override
    public Drawable getLetterDrawable(int position) {
        // Example: with one permission row, position 0 gets null and position 5 asks the contacts
        // adapter for its position 4.
        return position < permissionAdapter.getItemCount() ? null : contactsAdapter.getLetterDrawable(position - permissionAdapter.getItemCount());
    }

    @Override
    public int getSectionLetter(int position) {
        // -1 marks the permission row as having no section letter.
        return position < permissionAdapter.getItemCount() ? -1 : contactsAdapter.getSectionLetter(position - permissionAdapter.getItemCount());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Marks the prompt as shown the first time row 0 is bound while the permission row exists.
        if (position == 0 && !fragment.isShown() && permissionAdapter.getItemCount() > 0) {
            fragment.markShown();
        }
        super.onBindViewHolder(holder, position);
    }

    public boolean hasOnlyPermissionItem() {
        // True whenever the permission row is present, whatever the number of contacts.
        return permissionAdapter.getItemCount() == 1;
    }

    @Override
    public Drawable getPlaceholderDrawable() {
        return contactsAdapter.getDivider();
    }

    @Override
    public int getTotalCount() {
        // Counts only the permission rows, not the contacts.
        return permissionAdapter.getItemCount();
    }

    public void refreshPermission() {
        permissionAdapter.refreshCount();
    }

    private static class CompositeDataSource implements ItemSource {

        private final RecyclerView.Adapter[] adapters;

        @Override
        public void unregisterObserver(Object observer) {
            // The cast throws ClassCastException for any observer that is not an
            // AdapterDataObserver.
            unregisterObservers(((RecyclerView.AdapterDataObserver) observer));
        }

        @Override
        public void registerObserver(Object observer) {
            registerObservers(((RecyclerView.AdapterDataObserver) observer));
        }

        public CompositeDataSource(RecyclerView.Adapter... adapters) {
            this.adapters = adapters;
        }

        @Override
        public ListItem<Integer> getItem(int position) throws IndexOutOfBoundsException {
            final int firstPartSize = adapters[0].getItemCount();
            // Positions below the first child's count use 0 as the second argument. The rest use
            // 1, with the position shifted by that count. For example, with one permission row,
            // position 3 becomes (2, 1, 2).
            return position < firstPartSize ? new ListItem<>(0, 0, 16777215 + position) :
                    new ListItem<>(position - firstPartSize, 1, position - firstPartSize);
        }

        public void registerObservers(RecyclerView.AdapterDataObserver observer) {
            // The same observer is registered on every child, so notifications from either child
            // reach RecyclerView.
            for (RecyclerView.Adapter adapter : adapters) {
                adapter.registerAdapterDataObserver(observer);
            }
        }

        public void unregisterObservers(RecyclerView.AdapterDataObserver observer) {
            for (RecyclerView.Adapter adapter : adapters) {
                adapter.unregisterAdapterDataObserver(observer);
            }
        }

        @Override
        public void onRefresh() {
        }
    }

    static class ContactsPermissionAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        private final Activity activity;
        private final RecipientSelectionListener listener;
        private final ShowCounter fragment;
        private final PermissionChecker permissionCheck;
        /**
         * Cached row count of 0 or 1; permission or counter changes show only after refreshCount
         * is called.
         */
        private int itemCount;

        public ContactsPermissionAdapter(Activity activity, RecipientSelectionListener listener, ShowCounter showCounter, @NonNull PermissionChecker permissionCheck) {
            this.fragment = showCounter;
            this.listener = listener;
            this.activity = activity;
            this.permissionCheck = permissionCheck;
            this.itemCount = computeItemCount();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.contacts_permission_bigger_list_item, viewGroup, false);
            // The adapter itself handles clicks, so tapping the row asks the listener for
            // READ_CONTACTS.
            view.setOnClickListener(this);
            return new PermissionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        public int computeItemCount() {
            return fragment.canShow() && permissionCheck.shouldRequest(activity) ? 1 : 0;
        }

        @Override
        public void onClick(View v) {
            listener.requestPermission(Permission.READ_CONTACTS);
        }

        public void refreshCount() {
            itemCount = computeItemCount();
            // Notifies after recomputing; observers registered through the data source receive the
            // change.
            notifyDataSetChanged();
        }

        private class PermissionViewHolder extends RecyclerView.ViewHolder implements DataItem {

            private int position;

            public PermissionViewHolder(View view) {
                super(view);
            }

            @Override
            public void bindPosition(int position) {
                this.position = position;
            }

            @Override
            public void setIdOffset(int offset) {
            }
        }
    }
}
