/*
 * Supplies address-book suggestions for an auto-complete recipient field. A Filter normalizes the
 * typed text on a worker thread and gathers matches from the app's Contact provider, plus the
 * system contacts when READ_CONTACTS is granted. It drops addresses already entered, orders the
 * rest by match-type group and priority, and caps the list at 20. publishResults then swaps in the
 * FilterData that getCount and getView read. Each suggestion carries a SudggestionType recording
 * how it matched, which selects both the SQL used to find it and the group it is shown in.
 */
package ru.pelraro.mailbox.addressbook;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.my.mail.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import ru.pelraro.fragments.view.RoundedImageView;
import ru.pelraro.ImageLoader;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.SystemContactsProviderHelper;
import ru.pelraro.util.bitmapfun.upgrade.ImageTarget;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.LayoutTranslator;
import ru.pelraro.utils.Translit;

@LogConfig(logTag = "AddressbookAutoCompleteAdapter", logLevel = Level.D)
public class AddressbookAutoCompleteAdapter extends BaseAdapter implements Filterable, AddressBookAdapter {

    private static final Log LOG = Log.getLog(AddressbookAutoCompleteAdapter.class);
    /**
     * Replaced as a whole by publishResults; getCount, getSuggestion and getView all read the
     * current instance, so positions refer to the last published list.
     */
    private FilterData filterData = new FilterData();
    private LayoutInflater inflater;
    private int textViewResourceId = 0;
    /**
     * Lowercased addresses already entered. The copy-on-write set lets performFiltering iterate a
     * snapshot on the filter thread while addAddress and removeAddress change it.
     */
    private Set<String> knownAddresses = new CopyOnWriteArraySet<String>();

    private final Context context;

    private static SuggestionComparator sortComparator = new SuggestionComparator();
    /**
     * Groups in display order: word-start matches in email or name first, then word matches inside
     * the email, then inside the name, then plain substring matches in the email and then in the
     * name.
     */
    private static ArrayList<SudggestionType[]> groupOrder = new ArrayList<SudggestionType[]>();

    static {
        groupOrder.add(new SudggestionType[] { SudggestionType.EMAIL_WORD_START_WITH, SudggestionType.NAME_WORD_START_WITH });
        groupOrder.add(new SudggestionType[] { SudggestionType.EMAIL_WORD_CONTAIN });
        groupOrder.add(new SudggestionType[] { SudggestionType.NAME_WORD_CONTAIN });
        groupOrder.add(new SudggestionType[] { SudggestionType.EMAIL_CONTAIN });
        groupOrder.add(new SudggestionType[] { SudggestionType.NAME_CONTAIN });
    }

    @Override
    public Filter getFilter() {
        return getSuggestionFilter();
    }

    @Override
    public Object getItem(int position) {
        return getSuggestion(position);
    }

    public AddressbookAutoCompleteAdapter(Context context) {
        LOG.d("AddressbookAutoCompleteAdapter created");
        setup(context, R.layout.mailbox_addressbook_autocomplete_list_item, 0);
        this.context = context.getApplicationContext();
    }

    private int dropDownResource;

    private void setup(Context context, int textViewResourceId, int fieldId) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The field receives fieldId, which the constructor passes as 0; with 0, createItemView
        // casts the whole item view to a TextView.
        this.textViewResourceId = fieldId;
    }

    @Override
    public void addAddress(String address) {
        this.knownAddresses.add(address.toLowerCase());
    }

    @Override
    public void removeAddress(String address) {
        String addressToLowerCase = address.toLowerCase();
        this.knownAddresses.remove(addressToLowerCase);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filterData.items.size();
    }

    public AddressBookContact getSuggestion(int position) {
        return filterData.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is offered; this is also when the parent
        // gets its layout animation, if it has none.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.suggest_person, parent, false);
            startLayoutAnimation(parent);
        }

        // The holder is kept in the view's tag, so recycled rows skip the findViewById lookups.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.contact_name);
            holder.avatarView = (RoundedImageView) convertView.findViewById(R.id.contact_avatar);
            holder.avatarView.init();
            holder.emailView = (TextView) convertView.findViewById(R.id.contact_email);
        }
        convertView.setTag(holder);

        AddressBookContact suggestion = filterData.items.get(position);

        holder.nameView.setText(suggestion.name);
        holder.emailView.setText(suggestion.email);

        if (holder.avatarView != null) {
            ImageLoader.from(context).load(suggestion.email)
                    .into(holder.avatarView, suggestion.name, context, new ImageTarget(holder.avatarView));
        }

        // Records which normalized prefix produced the data shown in this row.
        holder.prefix = filterData.prefix;

        LOG.d("avatarLoader position = " + position);
        LOG.d("avatarLoader convertView = " + convertView);
        LOG.d("avatarLoader holder.emailView = " + holder.emailView);
        LOG.d("avatarLoader holder.prefix = " + holder.prefix);

        return convertView;
    }

    private View createItemView(final int position, View convertView, ViewGroup parent, int resource) {
        final View view;
        TextView text;

        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        try {
            if (this.textViewResourceId == 0) {
                text = (TextView) view;
            } else {
                text = (TextView) view.findViewById(this.textViewResourceId);
            }
        } catch (ClassCastException e) {
            LOG.e("You must supply a resource ID for a TextView");
            throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
        }

        final String itemText = getSuggestion(position).toString();
        text.setText(itemText.substring(0, itemText.length() - 2));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AddressbookAutoCompleteAdapter.this.onItemClickListener != null) {
                    // Forwards only the position, passed as both position and id with no
                    // AdapterView or view; this matches getItemId returning the position.
                    AddressbookAutoCompleteAdapter.this.onItemClickListener.onItemClick(null, null, position, position);
                }
            }
        });
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent, dropDownResource);
    }

    private SuggestionFilter suggestionFilter;

    /**
     * Created lazily once and reused, so lastPrefix carries over from one filter run to the next.
     */
    public SuggestionFilter getSuggestionFilter() {
        if (suggestionFilter == null) {
            suggestionFilter = new SuggestionFilter(knownAddresses);
        }
        return suggestionFilter;
    }

    private static class FilterData {

        private List<AddressBookContact> items = new ArrayList<AddressBookContact>();

        private String prefix;

        public FilterData() {
        }

        public FilterData(List<AddressBookContact> items, String prefix) {
            // A null list becomes an empty one, so getCount and getView never see null.
            this.items = items == null ? new ArrayList<AddressBookContact>() : items;
            this.prefix = prefix;
        }

        public void clear() {
            items = new ArrayList<AddressBookContact>();
            prefix = null;
        }
    }

    public class SuggestionFilter extends Filter {

        private final Set<String> addresses;
        /**
         * Normalized text of the latest request; toResults copies it into the published
         * FilterData.
         */
        String lastPrefix = "";

        private SuggestionFilter(Set<String> addresses) {
            this.addresses = addresses;
        }

        @Override
        public FilterResults performFiltering(CharSequence prefix) {
            // The snapshot is taken before any work, so the exclusion check sees one consistent
            // set for the whole run.
            List<String> addresses = unmodifiableCopy(this.addresses);
            if (prefix == null) {
                // A null prefix gives results with no values and a count of 0; publishResults then
                // installs an empty FilterData and invalidates the list.
                return new FilterResults();
            } else {
                LOG.d("perfomingFiltering:prefix = " + prefix);
                lastPrefix = prefix.toString().toLowerCase().replace(String.valueOf('\u200b'), "").trim();
                if (lastPrefix.length() == 0) {
                    return new FilterResults();
                }

                List<AddressBookContact> externalAdresses = new ArrayList<AddressBookContact>(findSuggestions(lastPrefix));
                Iterator<AddressBookContact> iterator = externalAdresses.iterator();
                while (iterator.hasNext()) {
                    // Drops candidates whose email is already a known address; the known set is
                    // lowercase, while the email is compared as stored.
                    if (addresses.contains(iterator.next().email)) {
                        iterator.remove();
                    }
                }

                LOG.d("sortByGroupOrder");
                List<AddressBookContact> autoCompleteAddresses = new ArrayList<AddressBookContact>();
                // Groups are appended in groupOrder order, and the loop stops at the first group
                // that brings the total to 20 or more. For example, 15 word-start matches plus 8
                // email-word matches gives 23, and the name-word and substring groups are never
                // read.
                for (SudggestionType[] types : groupOrder) {
                    autoCompleteAddresses.addAll(filterByTypes(externalAdresses, types, 20));
                    if (autoCompleteAddresses.size() >= 20) {
                        break;
                    }
                }
                LOG.d("sortByGroupOrder end");
                // Each of the six types is in exactly one group, so the collected list never
                // outnumbers the candidates and min(candidates, 20) is a valid end index. For
                // example, 23 collected from 30 candidates keeps the first 20.
                List<AddressBookContact> result = autoCompleteAddresses.subList(0, Math.min(externalAdresses.size(), 20));
                LOG.d("perfomingFiltering finish: prefix = " + prefix);
                return toResults(result);
            }
        }

        private FilterResults toResults(List<AddressBookContact> result) {
            FilterResults filterResults = new FilterResults();
            filterResults.values = new FilterData(result, lastPrefix);
            filterResults.count = result.size();
            return filterResults;
        }

        /**
         * Keeps contacts whose type is one of allowedTypes, then sorts them by priority and email.
         * A contact has one type, so it is added at most once per call.
         */
        private Collection<AddressBookContact> filterByTypes(List<AddressBookContact> types, SudggestionType[] allowedTypes,
                                                             int limit) {

            List<AddressBookContact> result = new ArrayList<AddressBookContact>();
            for (AddressBookContact contact : types) {
                for (SudggestionType type : allowedTypes) {
                    if (contact.type.equals(type)) {
                        result.add(contact);
                        if (result.size() >= limit) {
                            break;
                        }
                    }
                }
            }
            Collections.sort(result, sortComparator);
            return result;
        }

        @Override
        public void publishResults(CharSequence prefix, FilterResults results) {
            if (results == null) {
                filterData.clear();
                notifyDataSetChanged();
            } else {
                filterData = results.values == null ? new FilterData() : (FilterData) results.values;
                // A non-empty list triggers a change notification; an empty one marks the data set
                // invalid instead.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }

    /**
     * Walks the six types in priority order, querying the app's own contact provider for each and
     * stopping once 20 suggestions are gathered. System contacts are fetched at most once, on the
     * first type that leaves room, and only when READ_CONTACTS is granted. After that, the system
     * group for the current type is merged in, which can push the set past 20 before the next
     * check; performFiltering applies the final cap.
     */
    protected HashSet<AddressBookContact> findSuggestions(String prefix) {
        LOG.d("findSudgestions start");
        HashSet<AddressBookContact> suggestions = new HashSet<AddressBookContact>();
        SudggestionType[] types = SudggestionType.getAllTypes();
        Map<SudggestionType, List<AddressBookContact>> groups = null;

        for (int i = 0; i < types.length && suggestions.size() < 20; i++) {

            SudggestionType type = types[i];
            loadSuggestions(type, prefix, 20, suggestions);
            if (suggestions.size() >= 20) {
                break;
            }

            if (groups == null) {
                if (Permission.READ_CONTACTS.isGranted(context)) {
                    groups = groupSuggestionsByType(prefix, 20);
                }
            }
            if (groups != null) {
                List<AddressBookContact> suggestionsInSystime = groups.get(type);
                if (suggestionsInSystime != null) {
                    suggestions.addAll(suggestionsInSystime);
                }
            }
        }
        return suggestions;
    }

    final Map<SudggestionType, List<AddressBookContact>> groupSuggestionsByType(String prefix, int limit) {
        LOG.d("start findSudgestions in system");
        List<AddressBookContact> suggestions = getSystemSuggestions(prefix, limit);
        LOG.d("find match start");

        Map<SudggestionType, List<AddressBookContact>> groups = new HashMap<SudggestionType, List<AddressBookContact>>();
        for (AddressBookContact suggestion : suggestions) {
            if (suggestion.type.equals(SudggestionType.EMAIL_WORD_CONTAIN) || suggestion.type.equals(SudggestionType.EMAIL_WORD_START_WITH)) {

                if (!matchesEmailPrefix(suggestion.email, prefix)) {
                    suggestion.type = SudggestionType.EMAIL_CONTAIN;
                }
                List<AddressBookContact> group = groups.get(suggestion.type);
                if (group == null) {
                    group = new ArrayList<AddressBookContact>();
                    groups.put(suggestion.type, group);
                }
                group.add(suggestion);
            }
        }
        return groups;
    }

    private boolean matchesEmailPrefix(String email, String prefix) {
        int pos = email.indexOf("@");
        // pos > 0 requires a non-empty local part, so an address with no '@' or starting with '@'
        // never matches.
        if (pos > 0) {
            String local = email.substring(0, pos);
            if (local.contains(prefix)) {
                return true;
            }
            String transPrefix = transliterate(prefix);
            if (!TextUtils.isEmpty(transPrefix) && local.contains(transPrefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works in three stages, returning as soon as 20 results exist. First come email words
     * starting with the prefix, or with the transliteration after a dot. Next come email words
     * containing the prefix after a dot, after '@' or anywhere, or the transliteration after a
     * dot. Last, up to 40 raw candidates each are fetched for the prefix and the transliteration
     * and classified locally by matchesType. Each provider query uses the passed limit, while the
     * stop checks use a fixed 20.
     */
    protected List<AddressBookContact> getSystemSuggestions(String prefix, int limit) {
        LOG.d("getSudggestionsInSystem start");
        String translit = transliterate(prefix);
        LOG.d("translit  = " + translit);
        List<AddressBookContact> result = new ArrayList<AddressBookContact>();
        List<AddressBookContact> suggestionsEmailStartsWith = SystemContactsProviderHelper.getEmailStartWithSudggestions(context, new
                String[] { prefix + "%", "%." + translit + "%" }, limit, SudggestionType.EMAIL_WORD_START_WITH);

        result.addAll(suggestionsEmailStartsWith);
        LOG.d("getSudggestionsInSystem getEmailStartWithSudggestions EMAIL_WORD_START_WITH count  = " + result.size());
        // не продолжаем поиск, если уже набрали достаточно контактов
        if (result.size() >= 20) {
            LOG.d("getSudggestionsInSystem end 1 count  = " + result.size());
            return result;
        }
        String[] likeArgs = new String[] { "%." + prefix + "%", "%@" + prefix + "%", "%" + prefix + "%", "%." + translit + "%" };
        List<AddressBookContact> emailList = SystemContactsProviderHelper.getEmailStartWithSudggestions(context, likeArgs, limit,
                SudggestionType.EMAIL_WORD_CONTAIN);
        result.addAll(emailList);
        LOG.d("getSudggestionsInSystem getEmailStartWithSudggestions EMAIL_WORD_CONTAIN count  = " + result.size());
        if (result.size() >= 20) {
            LOG.d("getSudggestionsInSystem end 2 count  = " + result.size());
            return result;
        }

        // теперь получаем потенциальных кандидатов по prefix и translit
        int requestLimit = 40;
        List<Contact> suggestions = SystemContactsProviderHelper.getSudggestions(context, prefix, requestLimit);
        List<Contact> contactsWithTranslitsPrefixes = SystemContactsProviderHelper.getSudggestions(context, translit, requestLimit);
        suggestions.addAll(contactsWithTranslitsPrefixes);

        // теперь у каждого контакта проверяем соответствие тому или иному типу
        // саджеста
        for (Contact contact : suggestions) {
            // Each contact is tagged with the first type, in getAllTypes order, that it satisfies,
            // and the inner loop then breaks. A contact returned by both the prefix and the
            // transliteration query can therefore be added twice.
            for (SudggestionType type : SudggestionType.getAllTypes()) {
                if (matchesType(prefix, translit, contact, type)) {
                    result.add(new AddressBookContact(contact, type));
                    if (result.size() >= 20) {
                        LOG.d("getSudggestionsInSystem end 3 count  = " + result.size());
                        return result;
                    }
                    break;
                }
            }
        }
        LOG.d("getSudggestionsInSystem end count  = " + result.size());
        return result;
    }

    /**
     * Prefers the Translit result; when that is empty, falls back to LayoutTranslator's
     * translation of the same text.
     */
    private String transliterate(String prefix) {
        String transPrefix = Translit.getInstance().transliterate(prefix);
        String problemPrefix = LayoutTranslator.getInstance().translate(prefix);
        return !TextUtils.isEmpty(transPrefix) ? transPrefix : problemPrefix;
    }

    protected void loadSuggestions(SudggestionType type, String prefix, int limit, Set<AddressBookContact> result) {

        // Rows come back by descending priority, with the limit appended to the sort clause.
        // Columns are read by index following the projection: 1 email, 2 name, 3 lastname, 4
        // display_name, 5 priority.
        Cursor cursor = context.getContentResolver().query(
                Contact.CONTENT_URI,
                new String[]{"_id", "email", "name", "lastname", "display_name", "priority", "account"},
                type.getWhere(), type.getArgs(prefix),
                "priority DESC LIMIT " + String.valueOf(limit));
        List<AddressBookContact> addedToResult = new ArrayList<AddressBookContact>();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String email = cursor.getString(1);
                AddressBookContact contact = new AddressBookContact(email, Contact.getDisplayName(email, cursor.getString(2), cursor
                        .getString
                                (3), cursor
                        .getString(4)), cursor.getInt(5), type);
                // Every row goes into the caller's set, which is how findSuggestions accumulates
                // results across types; the local list exists only for the log below.
                result.add(contact);
                addedToResult.add(contact);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {

                cursor.close();
            }
        }
        LOG.d("TYPE=" + type + " count = " + addedToResult.size() + " prefix=" + prefix);
        for (AddressBookContact contact : addedToResult) {
            LOG.d(contact.toString());
        }
    }

    /**
     * Copies the elements one by one into a new list and wraps it read-only, giving
     * performFiltering a fixed snapshot of the live set.
     */
    private static <T> List<T> unmodifiableCopy(Collection<T> list) {
        List<T> result = new ArrayList<T>();
        for (T item : list) {
            result.add(item);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Word-start types look for the text prefixed with the same '*' marker that getArgs puts in
     * front of the typed text for the email_words and name_words columns. Word-contain types look
     * for the bare text in getEmailWords or getNameWords, and the last two types search the whole
     * email or display name. Each type accepts either the prefix or its transliteration.
     */
    protected static boolean matchesType(String prefix, String translit, Contact contact, SudggestionType type) {
        switch (type) {
        case EMAIL_WORD_START_WITH:
            return contact.getEmailWords().contains("*" + prefix) || contact.getEmailWords().contains("*" + translit);
        case NAME_WORD_START_WITH:
            return contact.getNameWords().contains("*" + prefix) || contact.getNameWords().contains("*" + translit);
        case EMAIL_WORD_CONTAIN:
            return contact.getEmailWords().contains(prefix) || contact.getEmailWords().contains(translit);
        case NAME_WORD_CONTAIN:
            return contact.getNameWords().contains(prefix) || contact.getNameWords().contains(translit);
        case EMAIL_CONTAIN:
            return contact.getEmail().contains(prefix) || contact.getEmail().contains(translit);
        case NAME_CONTAIN:
            return contact.getDisplayName().contains(prefix) || contact.getDisplayName().contains(translit);
        default:
            return false;
        }
    }

    public static enum SudggestionType {
        /**
         * The two word-start types share sort priority 0; the other types rise in the order
         * listed.
         */
        EMAIL_WORD_START_WITH(0), NAME_WORD_START_WITH(0), EMAIL_WORD_CONTAIN(1), NAME_WORD_CONTAIN(2), EMAIL_CONTAIN(3), NAME_CONTAIN(4);

        private final int sortPriority;

        SudggestionType(int sortPriority) {
            this.sortPriority = sortPriority;
        }

        public int getSortPriority() {
            return sortPriority;
        }

        /**
         * Each clause has two placeholders, filled by getArgs with the escaped typed text and its
         * layout-translated form.
         */
        public String getWhere() {
            switch (this) {
            case EMAIL_WORD_START_WITH:
                return "email_words LIKE ? OR email_words LIKE ?";
            case NAME_WORD_START_WITH:
                return "name_words LIKE ? OR name_words LIKE ?";
            case EMAIL_WORD_CONTAIN:
                return "email_words LIKE ? OR email_words LIKE ?";
            case NAME_WORD_CONTAIN:
                return "name_words LIKE ? OR name_words LIKE ?";
            case EMAIL_CONTAIN:
                return "email LIKE ? OR email LIKE ?";
            case NAME_CONTAIN:
                return "display_name LIKE  ?  OR display_name LIKE  ?";
            }
            return null;
        }

        public String[] getArgs(String prefix) {
            // '%' and '_' in the typed text get a '/' in front, so "a_b" becomes "a/_b", and the
            // layout translation is made from this escaped form. Word-start types put "%*" before
            // the text; the other types put only "%".
            String prefixStartWithStar = prefix.replaceAll("%", "/%").replaceAll("_", "/_");
            String transPrefix = LayoutTranslator.getInstance().translate(prefixStartWithStar);
            LOG.d("transPrefix  = " + transPrefix);
            switch (this) {
            case EMAIL_WORD_START_WITH:
            case NAME_WORD_START_WITH:
                return new String[] { "%*" + prefixStartWithStar + "%'ESCAPE'/", "%*" + transPrefix + "%" };
            case EMAIL_WORD_CONTAIN:
            case NAME_WORD_CONTAIN:
            case EMAIL_CONTAIN:
            case NAME_CONTAIN:
                return new String[] { "%" + prefixStartWithStar + "%'ESCAPE'/", "%" + transPrefix + "%" };
            }
            return null;
        }

        public static SudggestionType[] getAllTypes() {
            return new SudggestionType[] { EMAIL_WORD_START_WITH, NAME_WORD_START_WITH, EMAIL_WORD_CONTAIN, NAME_WORD_CONTAIN, EMAIL_CONTAIN, NAME_CONTAIN };
        }
    }

    /**
     * Caches a row's subviews and is stored as that row's view tag.
     */
    private static final class ViewHolder {
        @Nullable
        RoundedImageView avatarView;
        TextView nameView;
        TextView emailView;
        String prefix;

    }

    static class SuggestionComparator implements Serializable, Comparator<AddressBookContact> {

        @Override
        public int compare(AddressBookContact object1, AddressBookContact object2) {
            int priority = object2.priority.compareTo(object1.priority);
            if (priority == 0) {
                return object2.email.compareTo(object1.email);
            }
            return priority;
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener;

    /**
     * Installs the slide-in layout animation only on a parent that has none yet, so later
     * inflations do not replace it.
     */
    private void startLayoutAnimation(ViewGroup parent) {
        if (!hasNoLayoutAnimation(parent)) {
            return;
        }
        LayoutAnimationController layoutAnimationController = createLayoutAnimation(parent.getContext());
        parent.setLayoutAnimation(layoutAnimationController);
    }

    private boolean hasNoLayoutAnimation(ViewGroup parent) {
        return parent.getLayoutAnimation() == null;
    }

    private LayoutAnimationController createLayoutAnimation(Context context) {
        return AnimationUtils.loadLayoutAnimation(context, R.anim.vertical_slide_in_layout_anim);
    }

}
